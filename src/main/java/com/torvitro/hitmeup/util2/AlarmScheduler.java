/*
 * Schedules a repeating broadcast to LocalNotificationBroadcastReceiver, first due two days from
 * now and then about once a day.
 */
package com.torvitro.hitmeup.util2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torvitro.hitmeup.reciever.LocalNotificationBroadcastReceiver;

public class AlarmScheduler {
    public static void scheduleReminders(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context,
                LocalNotificationBroadcastReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        long twoDays = 1000 * 60 * 60 * 48L;
        long day = 1000 * 60 * 60 * 24L;
        long currTime = System.currentTimeMillis();

        // Setting an alarm with an equal PendingIntent replaces the earlier one, so calling this
        // again moves the first firing forward instead of adding a second alarm.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, currTime + twoDays, day, pi);
    }
}
