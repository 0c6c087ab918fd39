/*
 * Runs Ann's chat with Ben against the API and the local store. It covers loading history, the
 * character counter, text sends and the sends that are refused, the greeting, retrying a failed
 * row, removing a send that fails, copying, the relationship level, the profile, reporting,
 * blocking, the coach mark and the koala question. Each test signs both users up first and opens
 * ChatActivity through the base class. It then checks the result in up to three places: the
 * widgets, Ann's local rows through contents, and Ben's server history through benHistory.
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.chat.ChatActivity;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.settings.ProfileActivity;
import com.torvitro.hitmeup.util2.RecentTimeChecker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends ChatTestBase {

    @Test
    public void historyCounterSendingAndGreeting() throws Exception {
        signUpAnnAndBen();
        // The read mark is set 100 seconds back, so the message Ben sends next is newer than it
        // and arrives with the history load.
        app.getSharedPreferences("hitmeup_prefs", 0).edit()
                .putLong("latestReadMessageTime", System.currentTimeMillis() / 1000 - 100).commit();
        ApiClient.postJson("/chats/send", new JSONObject().put("auth_token", ben.getString("a"))
                .put("reciever_id", ann.getInt("i")).put("message", "Hi Ann"), app);
        // true asks the chat to load the history when it opens, and the poll below waits for Ben's
        // message to appear.
        final ChatActivity chat = openChat(true);
        assertEquals(app.getString(R.string.title_chat) + "Ben", chat.getActionBar().getTitle().toString());
        final ListView list = (ListView) chat.findViewById(android.R.id.list);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return contents(ben.getInt("i")).equals("Hi Ann|");
            }
        });

        EditText input = (EditText) chat.findViewById(R.id.edit_message);
        TextView counter = (TextView) chat.findViewById(R.id.text_editcount);
        input.setText("ab\uD83D\uDE00");
        // The counter shows what is left of 50. "ab" plus one emoji, which is two UTF-16 chars,
        // leaves 47, so the emoji counts as a single character.
        assertEquals("47", counter.getText().toString());

        // Blank text and a 51-character text are both refused, and the local rows stay unchanged.
        input.setText("   ");
        chat.findViewById(R.id.button_sendmessage).performClick();
        input.setText(new String(new char[51]).replace('\0', 'x'));
        chat.findViewById(R.id.button_sendmessage).performClick();
        assertEquals("Hi Ann|", contents(ben.getInt("i")));

        input.setText("Hello Ben \uD83D\uDE00");
        chat.findViewById(R.id.button_sendmessage).performClick();
        // A send that is accepted clears the input at once, before the server answers.
        assertEquals("", input.getText().toString());
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return benHistory().contains("Hello Ben \uD83D\uDE00");
            }
        });
        settle();
        // ApiClient.serverTime is static state that the app reads. It is set to 0 before the
        // greeting and to a fixed time further down.
        ApiClient.serverTime = 0;
        chat.findViewById(R.id.button_domo).performClick();
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return benHistory().contains("greeting")
                        && RecentTimeChecker.getRecentTimestamp(app, ben.getInt("i")) > 0;
            }
        });
        // The greeting button stores a row with the text Hey! after the two texts.
        assertEquals("Hi Ann|Hello Ben \uD83D\uDE00|Hey!|", contents(ben.getInt("i")));
        assertTrue(list.getAdapter().getCount() >= 3);

        // two sends a second apart, both answered before either reply is handled: each reply
        // restamps its own row
        input.setText("One");
        chat.findViewById(R.id.button_sendmessage).performClick();
        // Waiting more than a second gives the two sends different second-based send times.
        Thread.sleep(1100);
        input.setText("Two");
        chat.findViewById(R.id.button_sendmessage).performClick();
        // Polls for up to 500 × 20 ms, about 10 seconds, until Two reaches Ben's history, then
        // waits 300 ms more.
        for (int i = 0; i < 500 && !benHistory().contains("Two"); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        // The server time is set 30 seconds in the future, which neither local send time can
        // equal. A row stamped with it shows that a reply restamped that row.
        final long confirmed = System.currentTimeMillis() / 1000 + 30;
        ApiClient.serverTime = confirmed;
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                Cursor rows = dao().getMessages(ben.getInt("i"), 20);
                int stamped = 0;
                while (rows.moveToNext()) {
                    String text = rows.getString(rows.getColumnIndex("message"));
                    long at = rows.getLong(rows.getColumnIndex(ChatDao.ChatTable.CREATED_AT.toString()));
                    stamped += (text.equals("One") || text.equals("Two")) && at == confirmed ? 1 : 0;
                }
                rows.close();
                return stamped == 2;
            }
        });
    }

    @Test
    public void failedSendIsDeletedAndFailedRowsOfferRetryOrCancel() throws Exception {
        signUpAnnAndBen();
        long at = System.currentTimeMillis() / 1000 - 60;
        store(ann.getInt("i"), ben.getInt("i"), "talk", "Retry me", 0, false);
        // The row is moved to one minute ago and then marked failed by Ann's id and that same
        // time.
        dao().updateCreatedAt(ann.getInt("i"), System.currentTimeMillis() / 1000, at);
        dao().markAsFailed(ann.getInt("i"), at);
        ChatActivity chat = openChat(false);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        View failed = cell(list, "Retry me");
        ImageView failedMarker = (ImageView) failed.findViewById(R.id.image_error_send);
        assertEquals(View.VISIBLE, failedMarker.getVisibility());
        assertEquals(R.drawable.chat_error_send, shadowOf(failedMarker.getDrawable()).getCreatedFromResId());
        failed.performClick();
        // Item 0 of the failed row's dialog is expected to resend the row, which then shows up in
        // Ben's history.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return benHistory().contains("Retry me");
            }
        });
        settle();

        // Ben's account is removed on the server, so Ann's next send has no receiver.
        ApiClient.deleteJson("/users/destroy", new JSONObject().put("auth_token", ben.getString("a")), app);
        EditText input = (EditText) chat.findViewById(R.id.edit_message);
        input.setText("Anyone there?");
        chat.findViewById(R.id.button_sendmessage).performClick();
        // The text shows in the local rows straight after the click. The poll then waits for it to
        // disappear once the send has failed.
        assertTrue(contents(ben.getInt("i")).contains("Anyone there?"));
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return !contents(ben.getInt("i")).contains("Anyone there?");
            }
        });
    }

    @Test
    public void copyLevelAndProfile() throws Exception {
        signUpAnnAndBen();
        store(ben.getInt("i"), ann.getInt("i"), "talk", "Copy me", 0, false);
        ChatActivity chat = openChat(false);
        View received = cell((ListView) chat.findViewById(android.R.id.list), "Copy me");
        received.performLongClick();
        // Item 0 of the long-press dialog copies the message text to the clipboard and shows the
        // done toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.done), ShadowToast.getTextOfLatestToast());

        // The relationship menu shows a dialog fragment tagged "dialog". With only one message
        // received, the level shown is 0.
        shadowOf(chat).clickMenuItem(R.id.action_relationship);
        TextView level = (TextView) ((android.support.v4.app.DialogFragment) chat.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog().findViewById(R.id.text_level);
        assertEquals(app.getString(R.string.chat_message_relation_level, 0), level.getText().toString());

        shadowOf(chat).clickMenuItem(R.id.action_profile);
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The menu item starts the profile with from_chat set to true. The icon of a received cell
        // opens the same profile screen.
        assertTrue(profile.getBooleanExtra("from_chat", false));
        received.findViewById(R.id.image_icon).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportOnceThenBlock() throws Exception {
        signUpAnnAndBen();
        final ChatActivity chat = openChat(false);
        shadowOf(chat).clickMenuItem(R.id.action_report);
        // Item 0 reports Ben and stores reported_<Ben's id> in prefs. A second report then shows
        // the already_reported message instead of the choices.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return app.getSharedPreferences("hitmeup_prefs", 0).contains("reported_" + ben.getInt("i"));
            }
        });
        shadowOf(chat).clickMenuItem(R.id.action_report);
        assertEquals(app.getString(R.string.already_reported),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(chat).clickMenuItem(R.id.action_block);
        // Confirming the block finishes the chat, adds Ben's id to blocked_users, and puts Ben's
        // name in Ann's server block list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Condition() {
            public boolean holds() {
                return chat.isFinishing();
            }
        });
        assertTrue(app.getSharedPreferences("hitmeup_prefs", 0).getStringSet("blocked_users", null)
                .contains(String.valueOf(ben.getInt("i"))));
        assertTrue(ApiClient.postJson("/blocks/list", new JSONObject().put("auth_token", ann.getString("a")), app)
                .contains("\"Ben\""));
    }

    @Test
    public void coachMarkOnceAndKoalaSendsAQuestion() throws Exception {
        signUpAnnAndBen();
        ChatActivity chat = openChat(false);
        View coachMark = chat.findViewById(R.id.view_chat_picture_coarchmarks);
        // The coach mark shows on the first open and hides on a click. The last line checks that a
        // later open keeps it hidden.
        assertEquals(View.VISIBLE, coachMark.getVisibility());
        coachMark.performClick();
        assertEquals(View.GONE, coachMark.getVisibility());

        // button_ask_koala reveals the koala view, and a click on that view sends the question to
        // Ben. Ann's local row starts with a fixed prefix character followed by the asked_by_koala
        // text.
        chat.findViewById(R.id.button_ask_koala).performClick();
        chat.findViewById(R.id.view_ask_koala).performClick();
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return benHistory().contains(app.getString(R.string.asked_by_koala));
            }
        });
        assertTrue(contents(ben.getInt("i")).startsWith("\u2753" + app.getString(R.string.asked_by_koala)));

        assertEquals(View.GONE, openChat(false).findViewById(R.id.view_chat_picture_coarchmarks).getVisibility());
    }
}
