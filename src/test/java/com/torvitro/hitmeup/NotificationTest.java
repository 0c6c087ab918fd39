/*
 * Covers how incoming chats reach the user: pushes while the app runs, external pushes shown as
 * notifications or as a lock-screen activity, and scheduled reminders. Tests use users Ann and Ben
 * from ChatTestBase, with Ann as the signed-in user. External pushes are fed straight into
 * ExternalReciever.onReceive. Whether a notification is posted or the lock screen starts depends
 * on the faked running tasks and processes, the screen state, and the notification_style
 * preference.
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.widget.TextView;

import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.chat.ChatActivity;
import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.reciever.ExternalReciever;
import com.torvitro.hitmeup.reciever.LocalNotificationBroadcastReceiver;
import com.torvitro.hitmeup.util2.AlarmScheduler;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class NotificationTest extends ChatTestBase {

    @Test
    public void pushReloadsTheOpenChatOrToastsForAnotherUser() throws Exception {
        signUpAnnAndBen();
        JSONObject cid = signUpElsewhere("Cid");
        // Waits until the server sees exactly one push subscriber on Ann's id channel, so messages
        // sent next are not missed.
        app.connectPusher();
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return server.getPush().subscribers(String.valueOf(ann.getInt("i"))) == 1;
            }
        });
        final ChatActivity chat = openChat(false);
        ApiClient.postJson("/chats/send", new JSONObject().put("auth_token", ben.getString("a"))
                .put("reciever_id", ann.getInt("i")).put("message", "Ping"), app);
        waitFor(new Condition() {
            public boolean holds() {
                // The test expects three rows in the open chat list after Ben's message arrives.
                return ((android.widget.ListView) chat.findViewById(android.R.id.list)).getAdapter().getCount() == 3;
            }
        });
        // The chat's SoundPool is read by reflection to check that the incoming-chat sound played.
        SoundPool sounds = ReflectionHelpers.getField(chat, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.getchat));

        // A message from a user whose chat is not open gives a toast and a 50 ms vibration instead
        // of a reload.
        ApiClient.postJson("/chats/send", new JSONObject().put("auth_token", cid.getString("a"))
                .put("reciever_id", ann.getInt("i")).put("message", "Psst"), app);
        waitFor(new Condition() {
            public boolean holds() {
                return app.getString(R.string.got_chat_message).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    /**
     * Fakes the running task list so its top activity has the given class name, under a package
     * other than the app's.
     */
    private void setTopActivity(String className) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("other.app", className);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
    }

    /**
     * Builds a C2DM receive intent whose "default" text carries the sender id after "&sender=",
     * and delivers it straight to the receiver.
     */
    private void receivePush(int sender) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("default", app.getString(R.string.yo) + " from Ben&sender=" + sender);
        new ExternalReciever().onReceive(app, push);
    }

    @Test
    public void externalPushNotifiesOrShowsTheLockScreen() throws Exception {
        signUpAnnAndBen();
        setTopActivity("other.app.Home");
        // While another app is on top, the push posts a notification with the app_name string id
        // as its id, using default sound and vibration.
        receivePush(ben.getInt("i"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE,
                shadowOf(notifications).getNotification(R.string.app_name).defaults);

        // since Android 5 the list holds only the app's own tasks: none, or one left behind another app
        ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activities).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        // The notifications are cleared before each push, so each assertion checks only the
        // notification posted by that push.
        notifications.cancelAll();
        receivePush(ben.getInt("i"));
        assertNotNull(shadowOf(notifications).getNotification(R.string.app_name));
        setTopActivity(MainActivity.class.getName());
        // Here the app's own MainActivity is on top, but its process is cached, which still counts
        // as in the background.
        ActivityManager.RunningAppProcessInfo behind = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        behind.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activities).setProcesses(Collections.singletonList(behind));
        notifications.cancelAll();
        receivePush(ben.getInt("i"));
        assertNotNull(shadowOf(notifications).getNotification(R.string.app_name));

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        // When the screen is off and notification_style is 1, the push starts
        // LockNotificationActivity instead of posting a notification.
        app.getSharedPreferences("hitmeup_prefs", 0).edit().putInt("notification_style", 1).commit();
        receivePush(ben.getInt("i"));
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockNotificationActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(ben.getInt("i"), ((UserProfile) lock.getSerializableExtra("target_user")).getId());

        final LockNotificationActivity screen = Robolectric.buildActivity(LockNotificationActivity.class, lock).setup().get();
        waitFor(new Condition() {
            public boolean holds() {
                TextView name = (TextView) screen.findViewById(R.id.text_name);
                return name != null && "Ben".equals(name.getText().toString());
            }
        });
        // Loading the lock screen also stores Ben's fetched name in the local database.
        assertEquals("Ben", dao().getUserInfo(ben.getInt("i")).getName());
        screen.findViewById(R.id.view_notification).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Opening the chat from the lock screen asks it to load the history.
        assertTrue(chat.getBooleanExtra("require_history", false));

        // a sender the server no longer knows: the screen stays, the name still loading
        receivePush(ben.getInt("i") + 100);
        final LockNotificationActivity unknown = Robolectric.buildActivity(LockNotificationActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The test waits until the loaders finish and the main looper settles, so the placeholder
        // text is checked after the failed lookup.
        waitFor(new Condition() {
            public boolean holds() {
                return !unknown.getSupportLoaderManager().hasRunningLoaders();
            }
        });
        settle();
        assertEquals("Loading..", ((TextView) unknown.findViewById(R.id.text_name)).getText().toString());
    }

    @Test
    public void reminderIsScheduledAndPosted() throws Exception {
        AlarmScheduler.scheduleReminders(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Takes the intent saved in the next alarm's PendingIntent and delivers it by hand, as the
        // alarm would.
        Intent reminder = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(LocalNotificationBroadcastReceiver.class.getName(), reminder.getComponent().getClassName());
        new LocalNotificationBroadcastReceiver().onReceive(app, reminder);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder notification is posted with the package name as tag and id 0.
        assertNotNull(shadowOf(notifications).getNotification(app.getPackageName(), 0));
    }
}
