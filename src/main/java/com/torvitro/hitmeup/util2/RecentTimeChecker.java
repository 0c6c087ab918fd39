/*
 * Reads the chat database through ChatDao and applies a one-hour window to the latest yo timestamp
 * with a user.
 */
package com.torvitro.hitmeup.util2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;

import java.util.Calendar;
import java.util.Date;

public class RecentTimeChecker {

    // Returns the time of the last "yo" with this user if it was within the past hour, otherwise 0
    public static long getRecentTimestamp(Context context, int id) {
        long timestamp;

        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
        ChatDao chatDao = new ChatDao(database);

        try {
            // The stored time is in seconds and is converted here, so the result is in
            // milliseconds; any exception from the query counts as no yo.
            timestamp = chatDao.getLastCreatedAt(id, context.getString(R.string.yo)) * 1000L;
        } catch (Exception e) {
            timestamp = 0;
            e.printStackTrace();
        }

        long yoTime = 0;

        if (timestamp != 0) {
            Date yoDate = new Date(timestamp);
            Calendar yoCal = Calendar.getInstance();
            yoCal.setTime(yoDate);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.HOUR_OF_DAY, -1);

            // The comparison is strict: at 10:00 a yo from 9:30 is returned, while one at exactly
            // 9:00 or earlier gives 0.
            if (cal.getTimeInMillis() < yoCal.getTimeInMillis())
                yoTime = timestamp;
        }

        return yoTime;
    }

}
