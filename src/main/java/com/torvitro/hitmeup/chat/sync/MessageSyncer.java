/*
 * Turns a server JSON response into stored chat messages and tracks the newest time a message from
 * someone else arrived. syncMessages reads the "m" key as an array of arrays of message objects
 * and skips senders whose id is in the "blocked_users" preference set. Each remaining message
 * becomes a Message that ChatDao inserts into the writable database. The newest updated_at seen
 * from other senders is saved through setLatestReadMessageTime, and getLatestReadMessageTime reads
 * it back from the same preference key.
 */
package com.torvitro.hitmeup.chat.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.Message;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSyncer {

    private Context context;

    public MessageSyncer(Context context) {
        this.context = context;
    }


    /**
     * When nothing is stored yet, the default is the current time in whole seconds, e.g.
     * 1700000000123 ms gives 1700000000.
     */
    public long getLatestReadMessageTime() {
        SharedPreferences settings = context.getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE);
        return settings.getLong("latestReadMessageTime", System.currentTimeMillis() / 1000);
    }

    /**
     * apply() queues the write and returns at once; a later read through the same preferences
     * object already sees the new value.
     */
    public void setLatestReadMessageTime(long time) {
        SharedPreferences settings = context.getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong("latestReadMessageTime", time);

        editor.apply();
    }

    /**
     * Handle response message
     * @param response - response JSON text
     * @return true if the response's message array is not empty.
     */
    public boolean syncMessages(String response) {

        // One database handle is shared by every ChatDao created in the loops below.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

        JSONArray array = null;
        JSONArray msgs = null;
        JSONObject msg = null;
        ChatDao chatDao = null;
        // This starts at 0 on every call, so it only moves forward within one response and is
        // written even when it is lower than the value already saved.
        long latestReadMessageTime = 0;
        boolean resultMessageNotEmpty = false;

        try {
            // An empty string returns false before any JSON parsing.
            if (response.isEmpty())
                return false;
            JSONObject json = new JSONObject(response);
            msgs = json.getJSONArray("m");
            for (int i = 0; i < msgs.length(); i++){
                array = msgs.getJSONArray(i);
                for(int j = 0; j < array.length(); j++){
                    msg = array.getJSONObject(j);
                    // The blocked set is read again for each message, so blocking done mid-sync by
                    // another process applies to later messages in the loop.
                    SharedPreferences settings = context.getSharedPreferences("hitmeup_prefs", Context.MODE_MULTI_PROCESS);
                    Set<String> blockedIds = settings.getStringSet("blocked_users", new HashSet<>());

                    // Ids are compared as strings, so a senderId of 42 matches the stored entry
                    // "42".
                    if (blockedIds.contains(String.valueOf(msg.getInt("senderId"))))
                        continue;

                    Message message = new Message();
                    message.setSenderId(msg.getInt("senderId"));
                    message.setUserId(CurrentUser.getInstance().getId());
                    message.setType(msg.getString("chat_type"));
                    if (TextUtils.equals(message.getType(), ChatDao.MessageType.TYPE_PICTURE.toString()))
                        message.setContent(msg.getString("picture_url"));
                    else
                        message.setContent(msg.getString("message"));
                    // Only messages from other users move the read time; with others' updated_at
                    // values 100, 90 and 120 it is saved as 100 and then 120.
                    if (msg.getInt("senderId") != CurrentUser.getInstance().getId())
                        if (latestReadMessageTime < msg.getLong("updated_at")) {
                            latestReadMessageTime = msg.getLong("updated_at");
                            setLatestReadMessageTime(latestReadMessageTime);
                        }
                    message.setUpdatedAt(msg.getLong("updated_at"));
                    message.setRead(false);

                    // A failed insert (-1) is only logged with the raw JSON, and the loop carries
                    // on with the next message.
                    chatDao = new ChatDao(db);
                    long id = chatDao.insertMessage(message, context);
                    if (id == -1)
                        Log.e("error row", "" + msg.toString());
                }
            }
            // True whenever the outer array has any entry, even if every inner array was empty or
            // every sender was blocked.
            if (msgs.length() > 0)
                resultMessageNotEmpty = true;
        } catch (JSONException e) {
        }
        // If a JSONException stops the loops partway, the messages already inserted stay saved,
        // but the result is false because the flag is set only after both loops finish.
        return resultMessageNotEmpty;
    }
}
