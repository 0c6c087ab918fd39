/* Stand-in for the user tracking SDK, which can't be had here: it keeps the attributes it is given. */
package com.tracking.client;

import java.util.HashMap;
import java.util.Map;

public class UserTracker {

    private static final Map<String, Object> attributes = new HashMap<String, Object>();

    public static synchronized void setAttribute(String key, int value) {
        attributes.put(key, value);
    }
}
