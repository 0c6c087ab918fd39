/*
 * Drives the chats tab of MainActivity with Mia signed in. It covers the conversation list, the
 * unread badge, the sort and favorite menus, delete by selection, block and delete from a long
 * press, the random greeting, pull to refresh and the review prompt. openChats stores the session,
 * builds MainActivity and switches to the tab, and keeps screen, main, chats and me for the other
 * helpers. names renders the adapter as the other party's names in list order, and waitForNames
 * polls until that string matches.
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.torvitro.hitmeup.list.ChatListFragment;
import com.torvitro.hitmeup.model.Message;
import com.torvitro.hitmeup.util2.LevelUtils;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.PrefsHelper;
import com.torvitro.hitmeup.api.ApiClient;

public class ChatsTabTest extends AppTest {

    private ActivityController<MainActivity> screen;
    private MainActivity main;
    private ChatListFragment chats;
    private int me;

    private JSONObject user(String name) throws Exception {
        // The name is also saved to the local user info, because names looks the other party up
        // there.
        JSONObject user = signUpElsewhere(name);
        dao().saveUserInfo(user.getInt("i"), name, "", "", 0);
        return user;
    }

    private void openChats(JSONObject session) throws Exception {
        storeSession(session);
        me = session.getInt("i");
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        main.findViewById(R.id.tab_chats).performClick();
        chats = (ChatListFragment) main.getSupportFragmentManager().findFragmentByTag("tab1");
    }

    private String names() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < chats.adapter.getCount(); i++) {
            Message message = chats.adapter.getMessage(i);
            // The other party is the receiver when Mia sent the row, and the sender otherwise.
            int other = message.getSenderId() == me ? message.getUserId() : message.getSenderId();
            out.append(dao().getUserInfo(other).getName()).append(' ');
        }
        // Names are separated by spaces, and an empty list gives "".
        return out.toString().trim();
    }

    private void waitForNames(final String expected) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return expected.equals(names());
            }
        });
    }

    @Test
    public void historyBadgeSortingAndFavorites() throws Exception {
        JSONObject session = signUpElsewhere("Mia");
        JSONObject ann = user("Ann");
        JSONObject ben = user("Ben");
        long now = System.currentTimeMillis() / 1000;
        int benId = ben.getInt("i");
        // Mia and Ben exchange three rows, the newest 150 seconds ago. Ann's message on the server
        // is newer than the read mark set 100 seconds back, so the badge shows once it has loaded.
        store(session.getInt("i"), benId, "talk", "m", now - 300, true);
        store(benId, session.getInt("i"), "talk", "m", now - 200, true);
        store(session.getInt("i"), benId, "talk", "m", now - 150, true);
        app.getSharedPreferences("hitmeup_prefs", 0).edit().putLong("latestReadMessageTime", now - 100).commit();
        ApiClient.postJson("/chats/send", new JSONObject().put("auth_token", ann.getString("a"))
                .put("reciever_id", session.getInt("i")).put("message", "hello"), app);

        openChats(session);
        waitForNames("Ann Ben");
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_chat_badge).getVisibility());

        // Sort is expected to turn Ann Ben into Ben Ann. With Ben as a favorite, the favorite menu
        // shows only Ben.
        shadowOf(main).clickMenuItem(R.id.menu_sort);
        waitForNames("Ben Ann");
        dao().addFavorite(benId);
        shadowOf(main).clickMenuItem(R.id.menu_favorite);
        waitForNames("Ben");
        dao().removeFavorite(benId);
        // With Ben no longer a favorite, the favorite menu is clicked twice and the empty-favorite
        // view is expected.
        shadowOf(main).clickMenuItem(R.id.menu_favorite);
        shadowOf(main).clickMenuItem(R.id.menu_favorite);
        assertEquals(View.VISIBLE, chats.getView().findViewById(R.id.view_empty_favorite).getVisibility());

        // the screen built again, as on rotation: the old list lets go of its receivers
        BroadcastReceiver oldReceiver = ReflectionHelpers.getField(chats, "messageReceiver");
        screen.recreate();
        // mReceivers is LocalBroadcastManager's map of registered receivers. After recreate it
        // must no longer hold the old fragment's receiver.
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
        assertFalse(receivers.containsKey(oldReceiver));
    }

    @Test
    public void selectDeleteAndLongPressBlock() throws Exception {
        JSONObject session = signUpElsewhere("Mia");
        JSONObject ann = user("Ann");
        JSONObject ben = user("Ben");
        long now = System.currentTimeMillis() / 1000;
        // Ben's row is the newer one, so the list reads Ben Ann, and with no server message
        // pending the badge stays hidden.
        store(ann.getInt("i"), session.getInt("i"), "talk", "m", now - 20, true);
        store(ben.getInt("i"), session.getInt("i"), "talk", "m", now - 10, true);
        openChats(session);
        waitForNames("Ben Ann");
        assertEquals(View.GONE, main.findViewById(R.id.image_chat_badge).getVisibility());
        // a history load that ends reloads the list and drops a selection, so it ends first
        waitForTasks();

        // In delete mode, item 0 (Ben) is selected and removed after the confirm, which leaves
        // Ann.
        shadowOf(main).clickMenuItem(R.id.menu_delete);
        ListView list = (ListView) chats.getView().findViewById(R.id.list_chat);
        shadowOf(list).performItemClick(0);
        chats.getView().findViewById(R.id.button_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForNames("Ann");

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Item 1 of the long-press dialog blocks Ann after the confirm. blocked_users is polled
        // until the set exists.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String annId = String.valueOf(ann.getInt("i"));
        waitFor(new Condition() {
            public boolean holds() {
                return app.getSharedPreferences("hitmeup_prefs", 0).getStringSet("blocked_users", null) != null;
            }
        });
        assertTrue(app.getSharedPreferences("hitmeup_prefs", 0).getStringSet("blocked_users", null).contains(annId));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Item 0 of the long-press dialog deletes the last conversation after the confirm, and the
        // empty view shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForNames("");
        assertEquals(View.VISIBLE, chats.getView().findViewById(R.id.view_empty).getVisibility());
    }

    @Test
    public void randomGreetingAndPullToRefresh() throws Exception {
        JSONObject session = signUpElsewhere("Mia");
        JSONObject ann = signUpElsewhere("Ann");
        signUpElsewhere("Ben");
        storeSession(session);
        // Pusher is connected before the tab opens. The random button is expected to lead to two
        // conversations.
        app.connectPusher();
        openChats(session);
        chats.getView().findViewById(R.id.button_random).performClick();
        waitFor(new Condition() {
            public boolean holds() {
                return chats.adapter.getCount() == 2;
            }
        });

        // With pusher disconnected, Ann's message can arrive only through onRefresh. The refresh
        // is expected to bring it in and show the badge.
        app.pusher.disconnect();
        app.getSharedPreferences("hitmeup_prefs", 0).edit()
                .putLong("latestReadMessageTime", System.currentTimeMillis() / 1000 - 100).commit();
        ApiClient.postJson("/chats/send", new JSONObject().put("auth_token", ann.getString("a"))
                .put("reciever_id", session.getInt("i")).put("message", "while away"), app);
        chats.onRefresh();
        final int annId = ann.getInt("i");
        waitFor(new Condition() {
            public boolean holds() {
                return main.findViewById(R.id.image_chat_badge).getVisibility() == View.VISIBLE;
            }
        });
        android.database.Cursor rows = dao().getMessages(annId, 20);
        rows.moveToLast();
        assertEquals("while away", rows.getString(rows.getColumnIndex("message")));
        // The count stays at 2, so Ann's new row joins her existing conversation instead of adding
        // one.
        assertEquals(2, chats.adapter.getCount());
    }

    @Test
    public void reviewPromptShowsWhenDueAndRecordsTheChoice() throws Exception {
        JSONObject session = signUpElsewhere("Mia");
        // With show_review set to true, opening the tab brings up the review dialog.
        app.getSharedPreferences("hitmeup_prefs", 0).edit().putBoolean("show_review", true).commit();
        openChats(session);
        waitFor(new Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.button_review) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.button_review).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertFalse(PrefsHelper.getOptOut(PrefsHelper.getPreferences(app)));
        assertFalse(app.getSharedPreferences("hitmeup_prefs", 0).getBoolean("show_review", true));
        assertEquals(55, LevelUtils.getDailyLimit(1, app));
    }
}
