/*
 * Maps a server response code string to user feedback and reports whether the code was recognised.
 * Each recognised case posts its action to a Handler on the app's main looper, so the method can
 * be called from any thread. The boolean is returned before the posted toast or broadcast has run.
 */
package com.torvitro.hitmeup.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.torvitro.hitmeup.App;
import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.util2.DelayedToast;

public class ErrorHandler {
    /**
     * Returns true for null, "500", "503", "401" and any other string of exactly three digits,
     * such as "200" or "404". It returns false for anything else, such as "12" or "4040", because
     * matches requires the whole string to fit the pattern.
     */
    public static boolean handleResponseCode(final Context context, String responseCode) {
        boolean handled = true;
        if (responseCode == null) {
            // No response code: show the network error toast
            new Handler(App.getAppContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DelayedToast.create(context, context.getString(R.string.network_error), 500L).schedule();
                }
            });
        } else if (responseCode.equals("500") || responseCode.equals("503")) {
            // Parse 500 or 503 errors as server error
            new Handler(App.getAppContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DelayedToast.create(context, context.getString(R.string.network_error_server), 500L).schedule();
                }
            });
        } else if (responseCode.equals("401")) {
            // parse 401 errors as banned
            new Handler(App.getAppContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The action is "banned" followed by the package name and is sent through
                    // LocalBroadcastManager, so only receivers registered in this process for that
                    // action receive it.
                    Intent intent = new Intent("banned" + App.getAppContext().getPackageName());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });
        } else if (responseCode.matches("[0-9]{3}")) {
            // Any other three-digit response code
            new Handler(App.getAppContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DelayedToast.create(context, context.getString(R.string.network_error), 500L).schedule();
                }
            });
        } else {
            handled = false;
        }
        return handled;
    }
}
