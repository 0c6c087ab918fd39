/*
 * Posts a fixed reminder notification with sound, vibration and lights each time its broadcast
 * arrives; tapping the notification opens MainActivity.
 */
package com.torvitro.hitmeup.reciever;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.torvitro.hitmeup.MainActivity;
import com.torvitro.hitmeup.R;

import java.util.Date;

public class LocalNotificationBroadcastReceiver extends BroadcastReceiver {
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(final Context context, Intent intent) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and closes any activities stacked
        // above it, instead of opening a second copy.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this pending intent be sent only once, so the notification's tap
        // action works a single time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).
                setSmallIcon(R.drawable.ic_notification_small).
                setContentTitle("Hit Me Up").
                setContentText("Now Or Never. Hit Me Up!").
                setTicker("Now Or Never. Hit Me Up!").
                setContentIntent(pendingIntent).
                setWhen(new Date().getTime()).
                setAutoCancel(true).
                setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        // VISIBILITY_PUBLIC exists only from API 21, so older devices skip it; when set, the full
        // text shows on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag (package name) and id 0 are fixed, so each new post replaces the previous
        // reminder rather than adding another.
        notificationManager.notify(context.getPackageName(), 0, notification);
    }
}
