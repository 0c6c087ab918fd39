/*
 * Checks the chat rules without opening a chat screen. It covers room ids and turn counts in the
 * local store, unread state once a sender is blocked, the one-hour greeting window, level points
 * and daily limits, the merge of a history JSON by MessageSyncer, and how ImagePicker routes
 * permission and activity results. Each test seeds its own rows and hitmeup_prefs values, then
 * reads the outcome back through the same classes the app uses. store is called with the sender id
 * first and the receiver id second, and its times are in seconds.
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.imagepicker.util.ImagePicker;
import com.torvitro.hitmeup.chat.sync.MessageSyncer;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.util2.LevelUtils;
import com.torvitro.hitmeup.util2.RecentTimeChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChatRulesTest extends AppTest {

    @Test
    public void roomsCountTurnsAndUnreadIgnoresBlockedUsers() {
        long now = System.currentTimeMillis() / 1000;
        // Two rows from 1 to 2, one from 2 to 1, and one from 3 to 1, all stamped now.
        store(1, 2, "talk", "text", now, false);
        store(1, 2, "talk", "text", now, false);
        store(2, 1, "talk", "text", now, false);
        store(3, 1, "talk", "text", now, false);
        // Users 1 and 2 get the same room whichever order the ids are given in, and user 3 gets a
        // different room. The test expects id 3 for the pair 4 and 1, which has no rows yet.
        int room12 = dao().findRoomId(2, 1);
        assertNotEquals(room12, dao().findRoomId(3, 1));
        assertEquals(3, dao().findRoomId(4, 1));
        // Three rows, two in a row from 1 and then one from 2, are expected to count as 2.
        assertEquals(2, dao().getConversationCount(room12));
        assertEquals(1, dao().getConversationCount(dao().findRoomId(1, 3)));

        assertTrue(dao().hasUnreadMessages());
        // Rows are marked read by the other user's id. Only after both 2 and 3 are marked does
        // nothing count as unread.
        dao().markConversationRead(2);
        dao().markConversationRead(3);
        assertFalse(dao().hasUnreadMessages());
        store(4, 1, "talk", "text", now, false);
        // Blocked ids are kept as strings in a string set, and commit writes them before the next
        // check. The unread row from user 4 then stops counting.
        app.getSharedPreferences("hitmeup_prefs", 0).edit()
                .putStringSet("blocked_users", Collections.singleton("4")).commit();
        assertFalse(dao().hasUnreadMessages());
    }

    @Test
    public void greetingIsRecentForOneHour() {
        long now = System.currentTimeMillis() / 1000;
        // Greetings stored 30 minutes ago and 2 hours ago, plus a plain talk row stamped now.
        store(1, 5, "greeting", app.getString(R.string.yo), now - 30 * 60, false);
        store(1, 6, "greeting", app.getString(R.string.yo), now - 2 * 60 * 60, false);
        store(1, 7, "talk", "text", now, false);
        // Only the greeting inside one hour counts, and it comes back in milliseconds: (now -
        // 1800) * 1000. The old greeting and the talk row both give 0.
        assertEquals((now - 30 * 60) * 1000L, RecentTimeChecker.getRecentTimestamp(app, 5));
        assertEquals(0, RecentTimeChecker.getRecentTimestamp(app, 6));
        assertEquals(0, RecentTimeChecker.getRecentTimestamp(app, 7));
    }

    @Test
    public void levelThresholdsAndDailyLimits() {
        // Asserted thresholds: 2 points is level 0, 3 points is level 1, 776 points is level 10
        // and 777 points is level 11. At 5 points, 3 more reach the next level; at 777, none are
        // left.
        assertEquals(0, LevelUtils.levelForPoints(2));
        assertEquals(1, LevelUtils.levelForPoints(3));
        assertEquals(10, LevelUtils.levelForPoints(776));
        assertEquals(11, LevelUtils.levelForPoints(777));
        assertEquals(3, LevelUtils.pointsToNextLevel(5));
        assertEquals(0, LevelUtils.pointsToNextLevel(777));
        // The daily limit is 50 at level 1 and 100 at level 11. With did_review set, level 2 gives
        // 60.
        assertEquals(50, LevelUtils.getDailyLimit(1, app));
        assertEquals(100, LevelUtils.getDailyLimit(11, app));
        app.getSharedPreferences("hitmeup_prefs", 0).edit().putBoolean("did_review", true).commit();
        assertEquals(60, LevelUtils.getDailyLimit(2, app));
    }

    @Test
    public void historyMergeSkipsBlockedSendersAndMovesTheReadMark() throws Exception {
        // The sync runs as user 1, with user 8 blocked in preferences.
        CurrentUser.getInstance().setId(1);
        app.getSharedPreferences("hitmeup_prefs", 0).edit()
                .putStringSet("blocked_users", Collections.singleton("8")).commit();
        MessageSyncer syncer = new MessageSyncer(app);
        // Both an empty string and an empty m array return false. Only a payload that has rows
        // returns true.
        assertFalse(syncer.syncMessages(""));
        assertFalse(syncer.syncMessages("{\"m\":[]}"));
        // Two groups: user 7's talk at 100 and picture at 120, then blocked user 8's talk at 130.
        assertTrue(syncer.syncMessages("{\"m\":[[{\"senderId\":7,\"chat_type\":\"talk\",\"message\":\"a\",\"updated_at\":100},"
                + "{\"senderId\":7,\"chat_type\":\"picture\",\"picture_url\":\"http://p\",\"updated_at\":120}],"
                + "[{\"senderId\":8,\"chat_type\":\"talk\",\"message\":\"b\",\"updated_at\":130}]]}"));
        // The read mark becomes 120, the newest kept message. The later row at 130 from blocked
        // user 8 is skipped and does not move the mark.
        assertEquals(120, syncer.getLatestReadMessageTime());
        android.database.Cursor rows = dao().getMessages(7, 20);
        assertEquals(2, rows.getCount());
        rows.moveToLast();
        // A picture row stores its picture_url in the message column.
        assertEquals("http://p", rows.getString(rows.getColumnIndex("message")));
        assertEquals(0, dao().getMessages(8, 20).getCount());
    }

    @Test
    public void pickerRoutesResultsPermissionsAndSavedState() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> got = new ArrayList<String>();
        ImagePicker.Listener listener = new ImagePicker.Listener() {
            public void onImagePicked(String path) {
                got.add(path);
            }

            public void onImagePickFailed() {
                got.add("none");
            }
        };
        ImagePicker picker = new ImagePicker(activity);
        picker.setListener(listener);
        // Picking from the gallery first asks for storage permission. Robolectric records that
        // request as a started activity with the REQUEST_PERMISSIONS action.
        picker.pickFromGallery(activity);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A denial (-1) under request code 17 adds "none" to the list. The grant that follows (0)
        // is what starts the gallery intent.
        picker.onRequestPermissionsResult(17, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{-1});
        picker.onRequestPermissionsResult(17, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{0});
        assertEquals(Intent.ACTION_GET_CONTENT,
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Of these three results, only the first adds a path, which is the file Uri's path. The
        // cancel and the result under request code 1 add nothing, so the list holds "none" and
        // then /sdcard/a.jpg.
        picker.onActivityResult(0x0701, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg")));
        picker.onActivityResult(0x0701, Activity.RESULT_CANCELED, null);
        picker.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/b.jpg")));
        assertEquals("[none, /sdcard/a.jpg]", got.toString());

        // takePicture sets an output file. saveState keeps its path under key_out_put_file, and
        // restoreState hands it to a new picker, as happens when an activity is rebuilt.
        picker.takePicture(activity);
        Bundle state = new Bundle();
        picker.saveState(state);
        ImagePicker restored = new ImagePicker(activity);
        restored.setListener(listener);
        restored.restoreState(state);
        java.io.File photo = new java.io.File(state.getString("key_out_put_file"));
        // The camera is played by creating the file. A RESULT_OK with null data then makes the
        // restored picker report that saved path.
        photo.createNewFile();
        restored.onActivityResult(0x0702, Activity.RESULT_OK, null);
        assertEquals(photo.getPath(), got.get(2));
    }
}
