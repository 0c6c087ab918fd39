/*
 * Checks push delivery for a signed-in user whose local block list holds one sender. Three users
 * are created, Ben's session is stored and the push client is started; the test waits until Ben's
 * channel has a subscriber and only then sends a chat, a greeting and a picture from Ann and a
 * greeting from Cid. It then checks the local broadcasts and the chat rows stored for each sender.
 * Last, it closes every server-side push socket with code 4001 and waits until Ben is subscribed
 * again on a new connection.
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.pusher.java_websocket.WebSocket;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class PushTest extends AppTest {

    @Test
    public void messagesFromOthersArriveAndBlockedSendersAreSkipped() throws Exception {
        JSONObject ann = signUpElsewhere("Ann");
        JSONObject ben = signUpElsewhere("Ben");
        JSONObject cid = signUpElsewhere("Cid");
        final int benId = ben.getInt("i");
        storeSession(ben);
        // The block list is a string set of user ids, so Cid's int id is stored as its decimal
        // string. Nothing is sent to the server to block Cid.
        app.getSharedPreferences("hitmeup_prefs", 0).edit()
                .putStringSet("blocked_users", Collections.singleton(String.valueOf(cid.getInt("i")))).commit();
        app.connectPusher();
        // Waiting here makes sure every send below happens after Ben's channel has exactly one
        // subscriber.
        waitFor(new Condition() {
            public boolean holds() {
                return server.getPush().subscribers(String.valueOf(benId)) == 1;
            }
        });
        final List<Intent> received = new ArrayList<Intent>();
        // The receiver is registered before any send so that no broadcast is lost. Its action is
        // "newMessage" followed by the package name.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("newMessage" + app.getPackageName()));

        // Cid's greeting goes first, so if it were not skipped it would be the first broadcast and
        // the checks below would fail.
        ApiClient.postJson("/greetings/send", new JSONObject().put("auth_token", cid.getString("a"))
                .put("receiver_user_id", benId), app);
        ApiClient.postJson("/chats/send", new JSONObject().put("auth_token", ann.getString("a"))
                .put("reciever_id", benId).put("message", "hi Ben"), app);
        ApiClient.postJson("/greetings/send", new JSONObject().put("auth_token", ann.getString("a"))
                .put("receiver_user_id", benId), app);
        ApiClient.postMultipart("/chats/picture", new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("auth_token", ann.getString("a")).addFormDataPart("receiver_id", String.valueOf(benId))
                .addFormDataPart("picture", "p.webp", RequestBody.create(MediaType.parse("image/webp"), new byte[]{1, 2, 3}))
                .build(), app);
        // Four requests are sent but only three broadcasts are expected: one each for Ann's chat,
        // greeting and picture, and none for Cid.
        waitFor(new Condition() {
            public boolean holds() {
                return received.size() == 3;
            }
        });

        // The first broadcast carries the sender's id as a string in "targetId", and its text is
        // the chat-message string resource.
        assertEquals(String.valueOf(ann.getInt("i")), received.get(0).getStringExtra("targetId"));
        assertEquals(app.getString(R.string.got_chat_message), received.get(0).getStringExtra("message"));
        assertEquals(app.getString(R.string.got_yo_message), received.get(1).getStringExtra("message"));
        // All three of Ann's messages must be stored in the order they were sent, whatever kind
        // each one is.
        Cursor rows = new ChatDao(DatabaseHelper.getInstance(app).getReadableDatabase()).getMessages(ann.getInt("i"), 20);
        List<String> types = new ArrayList<String>();
        while (rows.moveToNext()) {
            types.add(rows.getString(rows.getColumnIndex("type")));
        }
        assertEquals("[talk, greeting, picture]", types.toString());
        // A sender on the local block list gets no stored rows at all.
        assertEquals(0, new ChatDao(DatabaseHelper.getInstance(app).getReadableDatabase())
                .getMessages(cid.getInt("i"), 20).getCount());

        // the push service closes the connection with a code the client library does not retry
        final List<WebSocket> dropped = new ArrayList<WebSocket>(server.getPush().connections());
        for (WebSocket socket : dropped) {
            socket.close(4001, "dropped");
        }
        // Both conditions must hold together: the subscriber count alone could still match an old
        // socket, so none of the dropped sockets may remain among the server's connections.
        waitFor(new Condition() {
            public boolean holds() {
                return server.getPush().subscribers(String.valueOf(benId)) == 1
                        && Collections.disjoint(dropped, server.getPush().connections());
            }
        });
    }
}
