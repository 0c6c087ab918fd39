/*
 * Keeps a short toast on screen for a chosen time. For delays up to two seconds, schedule runs the
 * AsyncTask, which shows the toast, sleeps off the delay on a background thread and cancels it.
 * For longer delays it re-posts run() through the Handler to show the toast again.
 */
package com.torvitro.hitmeup.util2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

public class DelayedToast extends AsyncTask<String, Integer, Integer> implements Runnable {
    private Toast toast = null;
    private long delayMillis = 0;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the object, so create
     * must be called on a thread that has one.
     */
    private Handler handler = new Handler();

    public static DelayedToast create(Context context, CharSequence text, long delayMillis) {
        DelayedToast delayedToast = new DelayedToast();
        delayedToast.toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        delayedToast.delayMillis = delayMillis;
        return delayedToast;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            Thread.sleep(delayMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    protected void onPreExecute() {
        toast.show();
    }

    @Override
    protected void onPostExecute(Integer integer) {
        dismissToast(integer);
    }

    protected void dismissToast(Integer integer) {
        toast.cancel();
    }

    // Re-shows the toast every 2 seconds to keep it visible for longer durations
    public void schedule() {
        if (delayMillis > 2000) {
            long delay = 0;
            // For 5000 ms, posts land at 0 and 2000, then the final one at 3000, so the last show
            // starts 2000 ms before the end.
            while (delay < delayMillis - 2000) {
                handler.postDelayed(this, delay);
                delay += 2000;
            }
            handler.postDelayed(this, delayMillis - 2000);
        }
        else {
            this.execute();
        }
    }

    @Override
    public void run() {
        toast.show();
    }
}
