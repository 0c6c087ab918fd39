/*
 * Shared setup for tests of Ann's chat with Ben. signUpAnnAndBen fills ann and ben and stores
 * Ann's session, so that call must come first. openChat, cell, contents and benHistory then read
 * the chat from the screen, the local store and Ben's server history.
 */
package com.torvitro.hitmeup;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.chat.ChatActivity;
import com.torvitro.hitmeup.model.UserProfile;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Ann and Ben, and Ann's chat with Ben. */
public abstract class ChatTestBase extends AppTest {

    /**
     * The sign-up JSON for each user: "i" holds the user id and "a" the auth token.
     */
    protected JSONObject ann;
    protected JSONObject ben;

    /** Ann opens a chat with Ben. */
    protected ChatActivity openChat(boolean requireHistory) throws Exception {
        UserProfile target = new UserProfile();
        target.setId(ben.getInt("i"));
        target.setName("Ben");
        // Ben goes in as a UserProfile extra carrying his id and name, which the chat shows in its
        // title.
        Intent intent = new Intent(app, ChatActivity.class).putExtra("target_user", target)
                .putExtra("require_history", requireHistory);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    protected void signUpAnnAndBen() throws Exception {
        ann = signUpElsewhere("Ann");
        ben = signUpElsewhere("Ben");
        // Only Ann's session is stored, so the app runs as Ann.
        storeSession(ann);
    }

    protected String contents(int userId) {
        StringBuilder out = new StringBuilder();
        // Reads up to 20 rows for the user and appends each message followed by |. Two rows a and
        // b give "a|b|", and no rows give "".
        Cursor rows = dao().getMessages(userId, 20);
        while (rows.moveToNext()) {
            out.append(rows.getString(rows.getColumnIndex("message"))).append('|');
        }
        rows.close();
        return out.toString();
    }

    protected String benHistory() throws Exception {
        return ApiClient.postJson("/chats/history", new JSONObject().put("auth_token", ben.getString("a"))
                .put("last_datetime", 0), app);
    }

    /** The cell of the chat list that shows the text. */
    protected static View cell(ListView list, String text) {
        // The list's items are laid out first so that getChildAt sees the cells. The first cell
        // whose text_message equals the text is returned.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = (TextView) list.getChildAt(i).findViewById(R.id.text_message);
            if (message != null && text.equals(message.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no cell shows " + text);
    }
}
