/*
 * Provides a static check that returns true on every call.
 */
package com.torvitro.hitmeup.util2;

public class TrueChecker {

    public static boolean isTrue() {
        return true;
    }
}
