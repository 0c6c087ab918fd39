/*
 * Stores and queries a chat app's local SQLite data: chat messages, per-room turn counts, cached
 * user profiles, favorites, app launch times and incentive character counts. Callers share one
 * SQLiteDatabase passed to the constructor, and the nested enums supply every table and column
 * name used to build the SQL. Messages are grouped into numeric rooms: insertMessage calls
 * findRoomId, which reuses the room of the newest message between the two users or calls
 * nextRoomId for a new one. It also calls updateConversationCount, which keeps the relationship
 * table's turn count that the count-ordered conversation queries read. Chat timestamps are Unix
 * seconds, while launch timestamps are milliseconds.
 */
package com.torvitro.hitmeup.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvitro.hitmeup.App;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.Message;
import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.util2.TrueChecker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Data-access object for the chat database; it owns no connection lifecycle and only issues
 * queries against the database it is given.
 */
public class ChatDao {
    /**
     * Open database handle supplied by the caller; every method runs its statements directly on
     * it.
     */
    private SQLiteDatabase database;

    public ChatDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Counts conversation turns, not messages: the count rises only when the sender differs from
     * the last recorded sender for the room. For example, A sends, A sends again, then B replies:
     * the first call inserts count 1 with sender A, the second changes nothing, and the third
     * stores sender B with count 2.
     */
    private void updateConversationCount(int roomId, int senderId) {
        String selectQuery = "SELECT * FROM " + RelationshipTable.TABLE_NAME.toString() +
                " WHERE " + ChatDao.RelationshipTable.ROOM_ID.toString() + " = " + Integer.toString(roomId);

        // Only the first row is read below, so the code assumes at most one relationship row per
        // room.
        Cursor c = database.rawQuery(selectQuery, null);

        if (c.getCount() == 0) {
            ContentValues recordValues = new ContentValues();
            recordValues.put(RelationshipTable.ROOM_ID.toString(), Integer.toString(roomId));
            recordValues.put(RelationshipTable.SENDER_ID.toString(), Integer.toString(senderId));
            recordValues.put(RelationshipTable.CONVERSATION_COUNT.toString(), Integer.toString(1));
            database.insert(RelationshipTable.TABLE_NAME.toString(), null, recordValues);
        } else {
            c.moveToFirst();

            if (c.getInt(c.getColumnIndex(RelationshipTable.SENDER_ID.toString())) != senderId) {
                // Reads the stored count with a second query rather than from this cursor; a room
                // with no count value yields 0 from getConversationCount, so newCount is at least
                // 1.
                int newCount = getConversationCount(roomId) + 1;

                ContentValues recordValues = new ContentValues();
                recordValues.put(RelationshipTable.SENDER_ID.toString(), Integer.toString(senderId));
                recordValues.put(RelationshipTable.CONVERSATION_COUNT.toString(), newCount);

                String whereClause = RelationshipTable.ROOM_ID.toString() + " = ? ";
                String[] whereArgs = new String[]{String.valueOf(roomId)};
                // Replaces the last sender as well as the count, so the next message from the same
                // sender is not counted as a new turn.
                database.update(RelationshipTable.TABLE_NAME.toString(), recordValues, whereClause, whereArgs);
            }
        }

        c.close();
    }

    /**
     * Finds the largest room id in the chat table and adds one, or returns 1 when the table is
     * empty.
     */
    private int nextRoomId() {
        // GROUP BY gives one row per room and DESC puts the largest room id first. With rooms 1, 2
        // and 5, the first row holds 5 and the result is 6.
        String selectQuery = "SELECT MAX(" + ChatDao.ChatTable.ROOM_ID.toString() + ")  FROM " + ChatDao.ChatTable.TABLE_NAME +
                " GROUP BY " + ChatTable.ROOM_ID.toString() + " ORDER BY " + ChatTable.ROOM_ID.toString() + " DESC ";

        Cursor c = database.rawQuery(selectQuery, null);

        int nextRoomId;

        if (c.getCount() == 0) {
            c.close();
            nextRoomId = 1;
        } else {
            c.moveToFirst();
            // The column is looked up by the literal expression text, so it must match the SELECT
            // exactly, including the lack of spaces inside the parentheses.
            nextRoomId = c.getInt(c.getColumnIndex("MAX(" + ChatDao.ChatTable.ROOM_ID.toString() + ")")) + 1;
            c.close();

        }

        return nextRoomId;
    }

    /**
     * Sets is_read on every message the user sent or received, whatever the room. The returned
     * value is the number of rows changed.
     */
    public long markConversationRead(int senderId) {
        ContentValues recordValues = new ContentValues();
        recordValues.put(ChatTable.IS_READ.toString(), true);
        String whereClause = ChatTable.SENDER_ID.toString() + " = ?  OR " + ChatTable.RECIEVER_ID.toString() + " = ?";
        String[] whereArgs = new String[]{String.valueOf(senderId), String.valueOf(senderId)};
        return database.update(ChatTable.TABLE_NAME.toString(), recordValues, whereClause, whereArgs);
    }

    /**
     * A message is identified by its sender and creation second. If two messages from one sender
     * share a second, both are marked failed.
     */
    public long markAsFailed(int senderId, long createdAt) {
        ContentValues recordValues = new ContentValues();
        recordValues.put(ChatTable.IS_FAILED.toString(), true);
        // ChatTable.SENDER_ID is concatenated without toString(); string concatenation calls it
        // implicitly, so the column name still appears.
        String whereClause = ChatTable.CREATED_AT.toString() + " = ? AND " + ChatTable.SENDER_ID + " = ? ";
        String[] whereArgs = new String[]{String.valueOf(createdAt), String.valueOf(senderId)};
        return database.update(ChatTable.TABLE_NAME.toString(), recordValues, whereClause, whereArgs);
    }

    /**
     * Moves a message to a new created_at, found by the same sender and old-timestamp pair that
     * markAsFailed and deleteByCreatedAt use. After this call, the new value is needed to find the
     * row again.
     */
    public long updateCreatedAt(int senderId, long createdAtOld, long createdAtNew) {
        ContentValues recordValues = new ContentValues();
        recordValues.put(ChatTable.CREATED_AT.toString(), createdAtNew);
        String whereClause = ChatTable.CREATED_AT.toString() + " = ? AND " + ChatTable.SENDER_ID + " = ? ";
        String[] whereArgs = new String[]{String.valueOf(createdAtOld), String.valueOf(senderId)};
        return database.update(ChatTable.TABLE_NAME.toString(), recordValues, whereClause, whereArgs);
    }

    /**
     * Returns the created_at of the newest row by _id that was sent to the given user and whose
     * text matches messagePattern under SQL LIKE. Returns 0 when nothing matches. Any wildcards
     * must already be inside messagePattern.
     */
    public long getLastCreatedAt(int senderId, String messagePattern) {

        String[] selectionArgs = new String[]{String.valueOf(senderId), messagePattern};
        String selectQuery = "SELECT " + ChatTable.ID.toString() + ", " + ChatTable.CREATED_AT.toString() +
                " FROM " + ChatTable.TABLE_NAME +

                " WHERE " + ChatTable.RECIEVER_ID.toString() + "= ? AND " + ChatTable.MESSAGE + " like ? " +
                "ORDER BY " + ChatTable.ID.toString() + " DESC " + " LIMIT 1";

        long creationTime = 0;

        Cursor c = null;
        // The finally block closes the cursor on both the early return and the normal path.
        try {
            c = database.rawQuery(selectQuery, selectionArgs);

            if (c.getCount() == 0) {
                return creationTime;
            } else {
                c.moveToFirst();
                creationTime = c.getLong(c.getColumnIndex(ChatTable.CREATED_AT.toString()));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return creationTime;
    }

    /**
     * The room id must be found before this message's row is inserted. For a new pair, findRoomId
     * falls back to nextRoomId, which reads the current maximum room id from the chat table.
     */
    public long insertMessage(Message message, Context context) {
        int roomId = findRoomId(message.getSenderId(), message.getUserId());

        long createdAt;

        // An updatedAt of 0 means no server time was given, so the current time in seconds is
        // used. For example, 1700000000123 ms becomes 1700000000.
        if (message.getUpdatedAt() == 0) {
            createdAt = System.currentTimeMillis() / 1000L;
        } else {
            createdAt = message.getUpdatedAt();
        }

        ContentValues insertValues = new ContentValues();
        insertValues.put(ChatTable.ROOM_ID.toString(), roomId);
        insertValues.put(ChatTable.SENDER_ID.toString(), message.getSenderId());
        insertValues.put(ChatTable.RECIEVER_ID.toString(), message.getUserId());
        insertValues.put(ChatTable.TYPE.toString(), message.getType());
        insertValues.put(ChatTable.MESSAGE.toString(), message.getContent());
        insertValues.put(ChatTable.CREATED_AT.toString(), createdAt);
        insertValues.put(ChatTable.IS_READ.toString(), message.isRead());
        // The turn count is updated before the chat row is inserted and does not depend on whether
        // the insert succeeds.
        updateConversationCount(roomId, message.getSenderId());

        // Returns SQLiteDatabase.insert's result, which is the new row id or -1 on failure.
        return database.insert(ChatTable.TABLE_NAME.toString(), null, insertValues);
    }

    /**
     * Returns all messages between the current device and the given user, oldest first. When the
     * flag check applies, only the newest `limit` of them are returned.
     */
    public Cursor getMessages(int senderId, int limit) {

        String selectCount = "SELECT count(*) FROM " + ChatTable.TABLE_NAME.toString() +

                " WHERE " + ChatTable.SENDER_ID.toString() + "= ? OR " + ChatTable.RECIEVER_ID.toString() + "= ?";

        String[] selectionArgs = new String[]{String.valueOf(senderId), String.valueOf(senderId)};

        // count(*) always yields one row, so moving to the last row lands on that row.
        Cursor c = database.rawQuery(selectCount, selectionArgs);
        c.moveToLast();
        long count = c.getLong(0);
        c.close();

        String selectQuery = "SELECT * FROM " + ChatTable.TABLE_NAME.toString() +

                " WHERE " + ChatTable.SENDER_ID.toString() + "= ? OR " + ChatTable.RECIEVER_ID.toString() + "= ?" +
                " ORDER BY " + ChatTable.CREATED_AT.toString();

        // Only the last "limit" messages are returned
        if (!TrueChecker.isTrue()) {
            // The offset skips all but the last `limit` rows. For example, with count 120 and
            // limit 50, the offset is 70 and rows 71 to 120 are returned, still in created_at
            // order.
            selectQuery += " LIMIT " + String.valueOf(limit) + " OFFSET " + String.valueOf(count - limit);
        }

        // The caller owns the returned cursor and must close it.
        return database.rawQuery(selectQuery, selectionArgs);
    }

    /**
     * Lists one row per room with created_at after the given second, ordered by created_at
     * descending. Rows whose text is exactly 'last_fetched_message' are left out. Returns null
     * instead of an empty cursor, so callers must check for null and close a non-null result.
     */
    public Cursor getRecentMessages(long createdAt) {
        String selectQuery = "SELECT " + ChatTable.ID.toString() + ", " + ChatTable.ROOM_ID.toString() + ", " +
                ChatTable.SENDER_ID.toString() + ", " + ChatTable.RECIEVER_ID.toString() + ", " +
                ChatTable.TYPE.toString() + ", " + ChatTable.MESSAGE.toString() + ", " +
                ChatTable.CREATED_AT.toString() + ", " + ChatTable.IS_READ.toString() +

                " FROM " + ChatTable.TABLE_NAME +

                " WHERE " + ChatTable.CREATED_AT + " > '" + createdAt + "' AND " +
                ChatTable.MESSAGE + " != 'last_fetched_message' " +

                " GROUP BY " + ChatTable.ROOM_ID.toString() +

                " ORDER BY " + ChatTable.CREATED_AT.toString() + " DESC ";

        Cursor c = database.rawQuery(selectQuery, null);

        if (c.getCount() == 0) {
            c.close();
            return null;
        } else {
            return c;
        }
    }

    /**
     * Inserts or replaces a cached profile row. With INSERT OR REPLACE, a constraint conflict
     * replaces the old row instead of failing. All values are bound as strings, including the
     * numeric id and gender.
     */
    public void saveUserInfo(int userId, String userName, String userIcon, String userCountry, int userGender) {
        String query = "INSERT OR REPLACE INTO " + UserInfoTable.TABLE_NAME + "(" + UserInfoTable.USER_ID + "," + UserInfoTable.USER_NAME + "," + UserInfoTable.USER_ICON +
                "," + UserInfoTable.USER_COUNTRY + "," + UserInfoTable.USER_GENDER + ") VALUES " +
                "(?,?,?,?,?);";
        database.execSQL(query, new String[]{String.valueOf(userId), userName, userIcon, userCountry, String.valueOf(userGender)});
    }

    /**
     * Deletes every message exchanged with the other party of each given message.
     */
    public void deleteMessagesOfUsers(ArrayList<Message> messages) {
        String filter = "";

        for (Message message : messages) {
            int userId = message.getSenderId();
            // When the current user sent the message, the other party is its receiver. For
            // example, a message from 7 to the current user 3 and one from 3 to 9 give the filter
            // "7,9".
            if (userId == CurrentUser.getInstance().getId()) {
                userId = message.getUserId();
            }

            // The first id has no leading comma. A repeated id is listed again, which does not
            // change which rows match.
            if (filter.isEmpty()) {
                filter += userId;
            } else {
                filter += "," + userId;
            }
        }

        String deleteQuery = "DELETE FROM " + ChatTable.TABLE_NAME.toString() +
                " WHERE " + ChatTable.RECIEVER_ID + " in (" + filter + ") OR " + ChatTable.SENDER_ID + " in (" + filter + ");";

        database.execSQL(deleteQuery);
    }

    /**
     * Returns true when at least one unread message involves no blocked user on either side.
     */
    public boolean hasUnreadMessages() {
        String selectQuery = "SELECT " + ChatTable.SENDER_ID.toString() + ", " + ChatTable.RECIEVER_ID.toString() +
                " FROM " + ChatTable.TABLE_NAME +
                " WHERE " + ChatTable.IS_READ.toString() + " != 1;";

        Cursor c = database.rawQuery(selectQuery, null);

        // Blocked ids are kept as strings in shared preferences, so each cursor id is turned into
        // a string before the lookup. If the key is missing, an empty set means nothing is
        // blocked.
        Set<String> blocked = App.getAppContext().getSharedPreferences("hitmeup_prefs", Context.MODE_MULTI_PROCESS).getStringSet("blocked_users", new HashSet<String>());

        int unread_count = 0;
        // moveToFirst returns false for an empty cursor, so the loop body never runs and the
        // result is false.
        for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
            if (!blocked.contains(String.valueOf(c.getInt(c.getColumnIndexOrThrow(ChatDao.ChatTable.SENDER_ID.toString())))) &&
                    !blocked.contains(String.valueOf(c.getInt(c.getColumnIndexOrThrow(ChatDao.ChatTable.RECIEVER_ID.toString()))))) {

                unread_count++;
            }
        }
        c.close();

        return (unread_count != 0);
    }

    /**
     * Removes every message the user sent or received and returns the number of rows deleted.
     */
    public int deleteMessagesByUser(int userId) {
        String whereClause = ChatTable.SENDER_ID.toString() + " = ? OR " + ChatTable.RECIEVER_ID.toString() + " = ? ";
        String[] whereArgs = new String[]{String.valueOf(userId), String.valueOf(userId)};
        return database.delete(ChatTable.TABLE_NAME.toString(), whereClause, whereArgs);
    }

    /**
     * Looks for a message in either direction between the two users and returns the room of the
     * newest one by _id. If none exists, it allocates a room with nextRoomId. Argument order does
     * not matter: (4, 9) and (9, 4) give the same room.
     */
    public int findRoomId(int senderId, int recieverId) {
        String whereClause = "(" + ChatTable.SENDER_ID + " = ?  AND " + ChatTable.RECIEVER_ID + " = ? ) OR (" + ChatTable.SENDER_ID + " = ?  AND " + ChatTable.RECIEVER_ID + " = ? )";
        String[] whereArgs = new String[]{String.valueOf(senderId), String.valueOf(recieverId), String.valueOf(recieverId), String.valueOf(senderId)};

        // The limit "1" with _id DESC reads only the newest matching row.
        Cursor c = database.query(ChatTable.TABLE_NAME.toString(), new String[]{ChatTable.ROOM_ID.toString()}, whereClause, whereArgs, null, null, ChatTable.ID.toString() + " DESC ", "1");

        int roomId;
        if (c.getCount() == 0) {
            c.close();
            roomId = nextRoomId();
        } else {
            c.moveToFirst();
            roomId = c.getInt(c.getColumnIndex(ChatTable.ROOM_ID.toString()));
            c.close();
        }

        return roomId;
    }

    /**
     * Deletes the message or messages that match both the sender and the exact creation second,
     * and returns the number of rows removed.
     */
    public long deleteByCreatedAt(int senderId, long createdAt) {
        String whereClause = ChatTable.CREATED_AT.toString() + " = ? AND " + ChatTable.SENDER_ID + " = ? ";
        String[] whereArgs = new String[]{String.valueOf(createdAt), String.valueOf(senderId)};
        return database.delete(ChatTable.TABLE_NAME.toString(), whereClause, whereArgs);
    }

    /**
     * Same rows and filters as getRecentMessages, plus each room's conversation_count from the
     * relationship table. Rooms are ordered by that count, busiest first. Returns null when no row
     * matches.
     */
    public Cursor getConversationsWithCounts(long createdAt) {

        String selectQuery = "SELECT " + ChatTable.ID.toString() + ", " + ChatTable.ROOM_ID.toString() + ", " +
                ChatTable.SENDER_ID.toString() + ", " + ChatTable.RECIEVER_ID.toString() + ", " +
                ChatTable.TYPE.toString() + ", " + ChatTable.MESSAGE.toString() + ", " +
                ChatTable.CREATED_AT.toString() + ", " + ChatTable.IS_READ.toString() + ", " +

                "(SELECT " + RelationshipTable.CONVERSATION_COUNT.toString() +
                " FROM " + RelationshipTable.TABLE_NAME.toString() +
                " WHERE " + RelationshipTable.TABLE_NAME.toString() + "." + ChatDao.RelationshipTable.ROOM_ID.toString() +
                " = " + ChatTable.TABLE_NAME + "." + ChatDao.ChatTable.ROOM_ID.toString() + ") AS " +
                RelationshipTable.CONVERSATION_COUNT.toString() +

                " FROM " + ChatTable.TABLE_NAME +

                " WHERE " + ChatTable.CREATED_AT + " > '" + createdAt + "' AND " +
                ChatTable.MESSAGE + " != 'last_fetched_message' " +

                " GROUP BY " + ChatTable.ROOM_ID.toString() +

                " ORDER BY " + RelationshipTable.CONVERSATION_COUNT.toString() + " DESC ";

        Cursor c = database.rawQuery(selectQuery, null);

        if (c.getCount() == 0) {
            c.close();
            return null;
        } else {
            return c;
        }
    }

    /**
     * Deletes chat rows older than 30 days, and only when TrueChecker.isTrue() returns false.
     */
    public void deleteOldMessages() {
        if (!TrueChecker.isTrue()) {
            try {
                // Messages older than 30 days, in seconds
                long time = (System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 30) / 1000;

                String deleteQuery = "DELETE FROM " + ChatTable.TABLE_NAME.toString() +
                        " WHERE " + ChatTable.CREATED_AT.toString() + " < '" + time + "'";

                // Any exception from the delete is caught and ignored, so a failure leaves the
                // messages in place without telling the caller.
                database.execSQL(deleteQuery);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds up char_count over incentive rows from the last 86,400 seconds. This is a rolling
     * 24-hour window, not the calendar day. Returns 0 when there are no rows.
     */
    public int getTodayCharCount() {
        int char_count = 0;

        String query = "SELECT * FROM " + IncentiveTable.TABLE_NAME +
                " WHERE " + IncentiveTable.CREATED_AT + ">" + String.valueOf(System.currentTimeMillis() / 1000L - 60 * 60 * 24) + ";";

        Cursor c = database.rawQuery(query, null);

        if (c.getCount() != 0) {
            c.moveToFirst();

            // The loop runs getCount() times starting from the first row, so each row is read
            // exactly once.
            for (int i = 0; i < c.getCount(); i++) {
                char_count += c.getInt(c.getColumnIndex(IncentiveTable.CHAR_COUNT.toString()));
                c.moveToNext();
            }
        }

        c.close();

        return char_count;
    }

    /**
     * Returns the stored turn count for the room, or 0 when the room has no relationship row. The
     * cursor is closed in finally on both paths.
     */
    public int getConversationCount(int roomId) {
        int count = 0;
        Cursor c = null;

        try {
            String selectQuery = "SELECT " + ChatDao.RelationshipTable.CONVERSATION_COUNT.toString() +
                    " FROM " + ChatDao.RelationshipTable.TABLE_NAME.toString() +
                    " WHERE " + RelationshipTable.ROOM_ID.toString() + " = " +
                    String.valueOf(roomId);

            c = database.rawQuery(selectQuery, null);

            if (c.getCount() == 0) {
                return count;
            } else {
                c.moveToFirst();
                count = c.getInt(c.getColumnIndex(ChatDao.RelationshipTable.CONVERSATION_COUNT.toString()));
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return count;
    }

    /**
     * Sets is_opened only on the message with this _id, and only if the given user is its sender
     * or receiver. Returns the number of rows changed, which is 0 or 1 because _id is used.
     */
    public long markAsOpened(int userId, int messageId) {
        ContentValues recordValues = new ContentValues();
        recordValues.put(ChatTable.IS_OPENED.toString(), true);

        String whereClause = "(" + ChatTable.SENDER_ID.toString() + " = ?  OR " + ChatTable.RECIEVER_ID.toString() + " = ?" + ") AND " +
                ChatTable.ID.toString() + " = ?";

        String[] whereArgs = new String[]{String.valueOf(userId), String.valueOf(userId), String.valueOf(messageId)};
        return database.update(ChatTable.TABLE_NAME.toString(), recordValues, whereClause, whereArgs);
    }

    /**
     * Same result as getRecentMessages, limited to rooms where the sender or receiver is in the
     * favorites table. Returns null when nothing matches.
     */
    public Cursor getFavoriteConversations(long createdAt) {
        String selectQuery = "SELECT " + ChatTable.ID.toString() + ", " + ChatTable.ROOM_ID.toString() + ", " +
                ChatTable.SENDER_ID.toString() + ", " + ChatTable.RECIEVER_ID.toString() + ", " +
                ChatTable.TYPE.toString() + ", " + ChatTable.MESSAGE.toString() + ", " +
                ChatTable.CREATED_AT.toString() + ", " + ChatTable.IS_READ.toString() +

                " FROM " + ChatTable.TABLE_NAME +

                " WHERE " + ChatTable.CREATED_AT + " > '" + createdAt + "' AND " +
                ChatTable.MESSAGE + " != 'last_fetched_message' AND " +
                "(" + ChatTable.SENDER_ID + " IN (SELECT " + FavoriteTable.USER_ID + " FROM " + FavoriteTable.TABLE_NAME + ") OR "
                + ChatTable.RECIEVER_ID + " IN (SELECT " + FavoriteTable.USER_ID + " FROM " + FavoriteTable.TABLE_NAME + ")) " +

                " GROUP BY " + ChatTable.ROOM_ID.toString() +

                " ORDER BY " + ChatTable.CREATED_AT.toString() + " DESC ";

        Cursor c = database.rawQuery(selectQuery, null);

        if (c.getCount() == 0) {
            c.close();
            return null;
        } else {
            return c;
        }
    }

    /**
     * Records an app launch with its time in milliseconds, unlike the chat table's seconds, and
     * returns the new row id or -1.
     */
    public long recordLaunch() {
        ContentValues insertValues = new ContentValues();
        insertValues.put(LaunchTable.CREATED_AT.toString(), System.currentTimeMillis());
        return database.insert(LaunchTable.TABLE_NAME.toString(), null, insertValues);
    }

    /**
     * Combines the favorites filter of getFavoriteConversations with the count ordering of
     * getConversationsWithCounts. Returns null when nothing matches, so callers must check for
     * null and close the cursor.
     */
    public Cursor getFavoriteConversationsByCount(long createdAt) {
        String selectQuery = "SELECT " + ChatTable.ID.toString() + ", " + ChatTable.ROOM_ID.toString() + ", " +
                ChatTable.SENDER_ID.toString() + ", " + ChatTable.RECIEVER_ID.toString() + ", " +
                ChatTable.TYPE.toString() + ", " + ChatTable.MESSAGE.toString() + ", " +
                ChatTable.CREATED_AT.toString() + ", " + ChatTable.IS_READ.toString() + ", " +

                "(SELECT " + ChatDao.RelationshipTable.CONVERSATION_COUNT.toString() +
                " FROM " + ChatDao.RelationshipTable.TABLE_NAME.toString() +
                " WHERE " + RelationshipTable.TABLE_NAME.toString() + "." + ChatDao.RelationshipTable.ROOM_ID.toString() +
                " = " + ChatTable.TABLE_NAME + "." + ChatDao.ChatTable.ROOM_ID.toString() + ") AS " +
                ChatDao.RelationshipTable.CONVERSATION_COUNT.toString() +

                " FROM " + ChatTable.TABLE_NAME +

                " WHERE " + ChatTable.CREATED_AT + " > '" + createdAt + "' AND " +
                ChatTable.MESSAGE + " != 'last_fetched_message' AND " +
                "(" + ChatTable.SENDER_ID + " IN (SELECT " + FavoriteTable.USER_ID + " FROM " + FavoriteTable.TABLE_NAME + ") OR "
                + ChatTable.RECIEVER_ID + " IN (SELECT " + FavoriteTable.USER_ID + " FROM " + FavoriteTable.TABLE_NAME + ")) " +

                " GROUP BY " + ChatTable.ROOM_ID.toString() +

                " ORDER BY " + ChatDao.RelationshipTable.CONVERSATION_COUNT.toString() + " DESC ";

        Cursor c = database.rawQuery(selectQuery, null);

        if (c.getCount() == 0) {
            c.close();
            return null;
        } else {
            return c;
        }
    }

    /**
     * Removes the cached profile of one user. The id is an int written straight into the SQL text.
     */
    public void deleteUserInfo(int userId) {
        String query = "DELETE FROM " + UserInfoTable.TABLE_NAME + " where " + UserInfoTable.USER_ID + " = " + String.valueOf(userId) + ";";
        database.execSQL(query);
    }

    /**
     * Always returns a profile with its id set. When no cached row exists, or a column is NULL,
     * the other fields keep the defaults UserProfile was built with.
     */
    public UserProfile getUserInfo(int userId) {
        UserProfile userProfile = new UserProfile();
        userProfile.setId(userId);

        String query = "SELECT * FROM " + UserInfoTable.TABLE_NAME + " WHERE " + UserInfoTable.USER_ID + " = " + String.valueOf(userId) + ";";

        Cursor cursor = database.rawQuery(query, null);

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();

            String userNameString = cursor.getString(cursor.getColumnIndex(UserInfoTable.USER_NAME.toString()));
            String userIconString = cursor.getString(cursor.getColumnIndex(UserInfoTable.USER_ICON.toString()));
            String userCountryString = cursor.getString(cursor.getColumnIndex(UserInfoTable.USER_COUNTRY.toString()));
            int userGenderInt = cursor.getInt(cursor.getColumnIndex(UserInfoTable.USER_GENDER.toString()));

            if (userNameString != null) {
                userProfile.setName(userNameString);
            }

            if (userIconString != null) {
                userProfile.setAvatarUrl(userIconString);
            }

            if (userCountryString != null) {
                userProfile.setCountry(userCountryString);
            }

            // Gender is set without a null check because it is read as an int.
            userProfile.setGender(userGenderInt);
        }

        cursor.close();
        return userProfile;
    }

    /**
     * Returns every recorded launch time in milliseconds, newest first, or an empty list when none
     * are stored.
     */
    public ArrayList<Long> getLaunchTimestamps() {
        ArrayList<Long> timestampsList = new ArrayList<>();

        Cursor c = null;
        try {
            String selectQuery = "SELECT " + LaunchTable.CREATED_AT.toString() + " FROM " +
                    LaunchTable.TABLE_NAME + " ORDER BY " + LaunchTable.CREATED_AT.toString() + " DESC;";

            c = database.rawQuery(selectQuery, null);

            // A new cursor starts before the first row, so moveToNext alone walks every row,
            // including the first.
            while (c.moveToNext()) {
                timestampsList.add(c.getLong(c.getColumnIndex(LaunchTable.CREATED_AT.toString())));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return timestampsList;
    }

    /**
     * Adds the user to favorites. INSERT OR REPLACE makes a constraint conflict replace the
     * existing row instead of raising an error.
     */
    public void addFavorite(int favoriteUserId) {
        String query = "INSERT OR REPLACE INTO " + FavoriteTable.TABLE_NAME + "(" + FavoriteTable.USER_ID + ") VALUES " +
                "(?);";
        database.execSQL(query, new String[]{String.valueOf(favoriteUserId)});
    }

    /**
     * Deletes the favorite row for this user. If the user was not a favorite, nothing changes.
     */
    public void removeFavorite(int unFavoriteUserId) {
        String deleteQuery = "DELETE FROM " + FavoriteTable.TABLE_NAME + " WHERE " + FavoriteTable.USER_ID + " = " + String.valueOf(unFavoriteUserId) + ";";
        database.execSQL(deleteQuery);
    }

    /**
     * COUNT(*) always returns exactly one row, so moveToFirst needs no empty check. The result is
     * true when any favorite row holds this id.
     */
    public boolean isFavorite(int userId) {
        String query = "SELECT COUNT(*) FROM " + FavoriteTable.TABLE_NAME + " WHERE " + FavoriteTable.USER_ID + " = " + String.valueOf(userId) + ";";

        Cursor cursor = database.rawQuery(query, null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();

        return (count != 0);
    }

    /**
     * Message kinds; toString gives the lowercase label of each kind.
     */
    public enum MessageType {
        TYPE_TALK("talk"),
        TYPE_GREETING("greeting"),
        TYPE_PICTURE("picture");

        private String messageType;

        MessageType(String messageType) {
            this.messageType = messageType;
        }

        public String toString() {
            return this.messageType;
        }
    }

    /**
     * Column names of the chat table. TABLE_NAME holds the table name itself, and toString returns
     * the raw name used when building SQL.
     */
    public enum ChatTable {
        TABLE_NAME("chat_table"),
        ID("_id"),
        ROOM_ID("room_id"),
        SENDER_ID("sender_id"),
        /**
         * The identifier and the stored column name are spelled this way, and every query must use
         * the same spelling.
         */
        RECIEVER_ID("reciever_id"),
        TYPE("type"),
        MESSAGE("message"),
        CREATED_AT("created_at"),
        IS_READ("is_read"),
        IS_FAILED("is_failed"),
        IS_OPENED("is_opened");

        private String tableColumn;

        ChatTable(String tableColumn) {
            this.tableColumn = tableColumn;
        }

        public String toString() {
            return this.tableColumn;
        }
    }

    /**
     * Names for the per-room table that stores the last sender and the turn count kept by
     * updateConversationCount.
     */
    public enum RelationshipTable {
        TABLE_NAME("relationship_table"),
        ID("_id"),
        ROOM_ID("room_id"),
        SENDER_ID("sender_id"),
        CONVERSATION_COUNT("conversation_count");

        private String tableColumn;

        RelationshipTable(String tableColumn) {
            this.tableColumn = tableColumn;
        }

        public String toString() {
            return this.tableColumn;
        }
    }

    /**
     * Names for the cached profile table that saveUserInfo writes and getUserInfo reads.
     */
    public enum UserInfoTable {
        TABLE_NAME("user_information"),
        USER_ID("user_id"),
        USER_NAME("user_name"),
        USER_ICON("user_icon"),
        USER_COUNTRY("user_country"),
        USER_GENDER("user_gender");

        private String tableColumn;

        UserInfoTable(String tableColumn) {
            this.tableColumn = tableColumn;
        }

        public String toString() {
            return this.tableColumn;
        }
    }

    /**
     * Names for the incentive table; getTodayCharCount compares its created_at in seconds.
     */
    public enum IncentiveTable {
        TABLE_NAME("incentives"),
        CHAR_COUNT("char_count"),
        CREATED_AT("created_at");

        private String tableColumn;

        IncentiveTable(String tableColumn) {
            this.tableColumn = tableColumn;
        }

        public String toString() {
            return this.tableColumn;
        }
    }

    /**
     * Names for the favorites table; its user_id values are read by the favorite conversation
     * queries through IN subqueries.
     */
    public enum FavoriteTable {
        TABLE_NAME("favorites"),
        USER_ID("user_id");

        private String tableColumn;

        FavoriteTable(String tableColumn) {
            this.tableColumn = tableColumn;
        }

        public String toString() {
            return this.tableColumn;
        }
    }

    /**
     * Names for the launch table; its created_at values are written in milliseconds by
     * recordLaunch.
     */
    public enum LaunchTable {
        TABLE_NAME("launches"),
        CREATED_AT("created_at");

        private String tableColumn;

        LaunchTable(String tableColumn) {
            this.tableColumn = tableColumn;
        }

        public String toString() {
            return this.tableColumn;
        }
    }
}
