/*
 * Static wrappers over android.util.Log that do nothing unless the package-level enabled flag is
 * set. Error and warning messages can be prefixed with the calling class and method.
 */
package com.imagepicker.util;

import android.util.Log;

import java.util.Stack;

public class Logger {

    /**
     * Package-private and off by default, so only classes in this package can switch logging on.
     */
    static boolean enabled = false;
    private static final String DEFAULT_TAG = "music_more_fun";

    private static final Stack<Long> timestamps = new Stack<>();

    public static void logException(final Exception exception) {
        if (!enabled) return;
        exception.printStackTrace();
    }

    public static void logError(String message) {
        if(!enabled) return;
        Log.e(DEFAULT_TAG, withCallerInfo(message));
    }

    public static void logDebug(final String tag, final String message) {
        if(!enabled) return;
        Log.d(tag, message);
    }

    protected static String withCallerInfo(final String message) {
        final StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
        // Index 0 is this method and index 1 is logError or logWarning, so index 2 is the code
        // that called them; calling withCallerInfo directly would report the wrong frame.
        final StackTraceElement caller = trace[2];
        return caller.getClassName() + '.' + caller.getMethodName() + "(): \n" + message;
    }

    public static void logInfo(String tag, String message) {
        if(enabled)
            Log.i(tag, message);
    }

    public static void logErrorWithTag(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (enabled) {
            Log.w(tag, withCallerInfo(message));
        }
    }
}
