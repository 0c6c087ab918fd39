/*
 * Maps a points total to a level from 0 to 11, to the points still needed for the next level, and
 * to a daily limit. levelForPoints and pointsToNextLevel use the same thresholds (3, 8, 15, 30,
 * 55, 90, 145, 230, 355, 530, 777), which must change together. getDailyLimit also reads shared
 * preferences and the chat database.
 */
package com.torvitro.hitmeup.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;

public class LevelUtils {
    public static int levelForPoints(int points) {
        int level;

        // Each bound is exclusive, so 20 points is below 30 and gives level 3; negative points
        // give level 0.
        if (points < 3) {
            level = 0;
        } else if (points < 8) {
            level = 1;
        } else if (points < 15) {
            level = 2;
        } else if (points < 30) {
            level = 3;
        } else if (points < 55) {
            level = 4;
        } else if (points < 90) {
            level = 5;
        } else if (points < 145) {
            level = 6;
        } else if (points < 230) {
            level = 7;
        } else if (points < 355) {
            level = 8;
        } else if (points < 530) {
            level = 9;
        } else if (points < 777) {
            level = 10;
        } else {
            level = 11;
        }

        return level;
    }

    public static int getDailyLimit(int level, Context context) {
        int limit;

        // Levels 0 and 1 share 50, and each level up to 10 adds 5; level 11, and any value outside
        // 0 to 10, gets 100.
        if (level == 0 || level == 1)
            limit = 50;
        else if (level == 2)
            limit = 55;
        else if (level == 3)
            limit = 60;
        else if (level == 4)
            limit = 65;
        else if (level == 5)
            limit = 70;
        else if (level == 6)
            limit = 75;
        else if (level == 7)
            limit = 80;
        else if (level == 8)
            limit = 85;
        else if (level == 9)
            limit = 90;
        else if (level == 10)
            limit = 95;
        else
            limit = 100;

        SharedPreferences sharedPreferences = context.getSharedPreferences("hitmeup_prefs",
                Context.MODE_MULTI_PROCESS);
        if (sharedPreferences.getBoolean("did_review", false)) {
            limit += 5;
        }

        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
        // The value from ChatDao.getTodayCharCount is added on top, so level 3 with the review
        // flag and a count of 12 gives 60 + 5 + 12 = 77. Each call opens a readable database
        // through DatabaseHelper.
        limit += new ChatDao(database).getTodayCharCount();

        return limit;
    }

    public static int pointsToNextLevel(int points) {
        int pointsToNextLevel;

        if (points < 3) {
            pointsToNextLevel = 3 - points;
        } else if (points < 8) {
            pointsToNextLevel = 8 - points;
        } else if (points < 15) {
            pointsToNextLevel = 15 - points;
        } else if (points < 30) {
            pointsToNextLevel = 30 - points;
        } else if (points < 55) {
            pointsToNextLevel = 55 - points;
        } else if (points < 90) {
            pointsToNextLevel = 90 - points;
        } else if (points < 145) {
            pointsToNextLevel = 145 - points;
        } else if (points < 230) {
            pointsToNextLevel = 230 - points;
        } else if (points < 355) {
            pointsToNextLevel = 355 - points;
        } else if (points < 530) {
            pointsToNextLevel = 530 - points;
        } else if (points < 777) {
            pointsToNextLevel = 777 - points;
        } else {
            // At 777 points or more nothing remains to earn, so 0 is returned; for 20 points the
            // result is 30 - 20 = 10.
            pointsToNextLevel = 0;
        }

        return pointsToNextLevel;
    }
}
