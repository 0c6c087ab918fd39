/*
 * Handles push messaging. registerGcm fetches an InstanceID token in the background and posts it,
 * with the stored auth token, to the server's register endpoint. handleIncomingMessage turns a
 * received push into either a lock-screen activity or a system notification built by
 * showNotification. All of them read the shared hitmeup_prefs file: the auth token, blocked users,
 * notification style, and the sound and vibration switches.
 */
package com.torvitro.hitmeup.util2;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.torvitro.hitmeup.LockNotificationActivity;
import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.api.ApiEndpoint;
import com.torvitro.hitmeup.api.RequestParam;
import com.torvitro.hitmeup.chat.ChatActivity;
import com.torvitro.hitmeup.model.UserProfile;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifications {

    public static void registerGcm(final Context context) {
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                String regId = "";
                try {
                    InstanceID instanceId = InstanceID.getInstance(context);
                    // The token is requested for the sender id in R.string.project_number with
                    // scope "GCM"; getToken must not run on the main thread, hence doInBackground.
                    regId = instanceId.getToken(context.getString(R.string.project_number), "GCM");

                    SharedPreferences sharedPreferences = context.getSharedPreferences("hitmeup_prefs",
                            Context.MODE_PRIVATE);
                    JSONObject jRegObject = new JSONObject();
                    jRegObject.put(RequestParam.AUTH_PARAM.toString(), sharedPreferences.getString("auth_token", ""));
                    jRegObject.put(RequestParam.REGISTER_ID.toString(), regId);
                    // A missing auth token is sent as an empty string, alongside APP_TYPE set to
                    // 2.
                    jRegObject.put(RequestParam.APP_TYPE.toString(), 2);
                    String ret = ApiClient
                            .postJson(ApiEndpoint.EndpointType.TYPE_ADD_REGISTER.toString(), jRegObject, context);

                    if (ret != null) {
                        System.out.println(ret);
                    }
                } catch (JSONException je) {
                        Log.i("JSON Error", je.getMessage());
                } catch (IOException ie) {
                    Log.i("Registration Error", ie.getMessage());
                }
                return true;
            }
        };

        task.execute(null, null, null);
    }

    public static void handleIncomingMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        int userId = 0;
        String message = "";

        // Only the extra named default, in any letter case, is read. A value like
        // "hello&sender=42" yields message "hello" and user id 42. A value without the separator
        // makes data[1] throw, and a non-numeric id throws NumberFormatException.
        for (String key: extras.keySet()) {
            if ((key.equalsIgnoreCase("default"))) {
                String[] data = extras.getString(key).split("&sender=");
                message = data[0];
                userId = Integer.parseInt(data[1]);
            }
        }

        // With no default extra the message stays empty and the push is dropped.
        if (!message.isEmpty()) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("hitmeup_prefs",
                    Context.MODE_MULTI_PROCESS);

            Set<String> usersSet = sharedPreferences.getStringSet("blocked_users",
                    new HashSet<String>());

            // Blocked ids are stored as strings, so the numeric id is converted before the lookup.
            if (!usersSet.contains(String.valueOf(userId))) {
                UserProfile user = new UserProfile();
                user.setId(userId);

                Intent resultIntent = new Intent(context, ChatActivity.class);
                resultIntent.putExtra("target_user", user);
                resultIntent.putExtra("require_history", true);

                // A message containing the localized yo text is tagged "d" for ChatActivity, and
                // any other message "m".
                if (message.indexOf(context.getString(R.string.yo)) != -1) {
                    resultIntent.putExtra("notification", "d");
                } else {
                    resultIntent.putExtra("notification", "m");
                }

                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                // Since Android 5 the list holds only this app's own tasks, even while another app
                // is in front, so the top activity counts only while this process is in front.
                ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(process);
                // The name stays empty when no task is listed or the process is not in the
                // foreground; the package check below then fails, so the notification is shown.
                String currentActivityName = taskInfo.isEmpty()
                        || process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        ? "" : taskInfo.get(0).topActivity.getClassName();

                KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

                // With the screen off and notification_style 1, LockNotificationActivity opens as
                // a new task, which a non-activity context needs in order to start an activity.
                // Otherwise a notification is posted only when the top activity is not one of this
                // app's, so an open screen of the app suppresses it.
                if (!powerManager.isScreenOn() &&
                		(sharedPreferences.getInt("notification_style", 0) == 1)) {
                	Intent lockIntent = new Intent(context, LockNotificationActivity.class);
                	lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	lockIntent.putExtra("title", context.getString(R.string.app_name));
                	lockIntent.putExtra("message", message);
                	lockIntent.putExtra("target_user", user);

                	context.startActivity(lockIntent);
                } else if (!currentActivityName.startsWith("com.torvitro.hitmeup")) {
                	showNotification(resultIntent, context, message, R.string.app_name);
                }
            }
        }
    }

    public static void showNotification(Intent intent, Context context, String message, int notificationId) {
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification id doubles as the PendingIntent request code, and FLAG_UPDATE_CURRENT
        // swaps in the new intent's extras, so the pending intent points at the latest sender.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | 0x14);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_notification_small)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(message)
            .setTicker(message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);

        SharedPreferences sharedPreferences = context.getSharedPreferences("hitmeup_prefs",
                Context.MODE_MULTI_PROCESS);
        boolean vibrate = sharedPreferences.getBoolean("vibration_toggle", true);
        boolean sound = sharedPreferences.getBoolean("sound_toggle", true);
        // Both switches default to on; when both are off no defaults are set and the notification
        // is silent.
        if (vibrate && sound) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        } else if (sound) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        } else if (vibrate) {
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        // Posting with the same id replaces the notification on screen; handleIncomingMessage
        // passes R.string.app_name, so only the latest message stays visible.
        notificationManager.notify(notificationId, mBuilder.build());
    }
}
