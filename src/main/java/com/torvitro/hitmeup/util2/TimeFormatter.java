/*
 * Formats Unix times in seconds as relative text from string resources, tests whether one is under
 * a day old, and formats one as month/day/year in the default time zone.
 */
package com.torvitro.hitmeup.util2;

import android.content.Context;

import com.torvitro.hitmeup.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter {
    public static String formatElapsed(Context context, long date) {
        long elapsedSeconds = (System.currentTimeMillis() / 1000L) - date;
        String text;

        // Zero or negative elapsed time, meaning a time in the future, shows as now.
        if (elapsedSeconds <= 0) {
            text = context.getString(R.string.time_now);
        } else if (elapsedSeconds < 60) {
            text = context.getString(R.string.time_seconds, elapsedSeconds);
        } else {
            // 93784 seconds splits into 1 day, 2 hours and 3 minutes; only the largest nonzero
            // unit is shown, so it reads as one day. Three days or more use a single fixed text.
            int days = (int) (elapsedSeconds / 24 / 60 / 60);
            int hours = (int) ((elapsedSeconds - days * 24 * 60 * 60) / 3600);
            int minutes = (int) ((elapsedSeconds - (days * 24 * 60 * 60) - hours * 3600) / 60);

            if (days >= 3) {
                text = context.getString(R.string.time_overdays);
            } else if (days > 0) {
                if (days == 1) {
                    text = context.getString(R.string.time_day, days);
                } else {
                    text = context.getString(R.string.time_days, days);
                }
            } else if (hours > 0) {
                text = context.getString(R.string.time_hours, hours);
            } else if (minutes > 0) {
                text = context.getString(R.string.time_minutes, minutes);
            } else {
                text = context.getString(R.string.time_now);
            }
        }

        return text;
    }

    public static boolean isWithinDay(long date) {
        long elapsedSeconds = (System.currentTimeMillis() / 1000L) - date;

        // Future times also count as within a day, since their elapsed value is negative.
        return elapsedSeconds < 24 * 60 * 60;
    }

    public static String formatDate(Context context, long date) {
        Date mDate = new Date(date * 1000);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");

        return simpleDateFormat.format(mDate);
    }
}
