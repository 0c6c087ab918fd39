/*
 * Owns the SQLite database file bored.db at schema version 5 through a single shared helper.
 * getInstance lazily creates one helper for the process, while resetInstance only drops the
 * reference. onCreate builds the six tables for new installs. onUpgrade drops the current-user
 * table and then applies each schema step whose version the old database is at or below, so a
 * database from any earlier version reaches version 5 in order.
 */
package com.torvitro.hitmeup.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.model.CurrentUser;

/**
 * 数据库帮助类，创建数据库的表格以及处理oldVersion和newVersion
 */
public class DatabaseHelper extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "bored.db";
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, with the stored
   * version as oldVersion.
   */
  private static final int DATABASE_VERSION = 5;
  private static DatabaseHelper instance = null;

  private DatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Synchronized so concurrent first calls build only one helper; the context of the first call is
   * the one kept, and later contexts are ignored.
   */
  public static synchronized DatabaseHelper getInstance(Context context) {
    if (instance == null) {
      instance = new DatabaseHelper(context);
    }
    return instance;
  }

  /**
   * Sets instance to null so the next getInstance() creates a new one.
   * Note) close is not done in here.
   */
  public static synchronized void resetInstance() {
    instance = null;
  }

  @Override public void onCreate(SQLiteDatabase db) {                                //创建数据库的6个表格如下：

    // SQLite has no boolean storage class, so these columns default to the string 'FALSE', not to
    // 0.
    db.execSQL("CREATE TABLE " + ChatDao.ChatTable.TABLE_NAME + " (" +
        ChatDao.ChatTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
        ChatDao.ChatTable.ROOM_ID + " INTEGER NOT NULL," +
        ChatDao.ChatTable.SENDER_ID + " INTEGER NOT NULL," +
        ChatDao.ChatTable.RECIEVER_ID + " INTEGER NOT NULL," +
        ChatDao.ChatTable.TYPE + " TEXT," +
        ChatDao.ChatTable.MESSAGE + " TEXT," +
        ChatDao.ChatTable.CREATED_AT + " INTEGER NOT NULL," +
        ChatDao.ChatTable.IS_READ + " BOOLEAN DEFAULT 'FALSE'," +
        ChatDao.ChatTable.IS_FAILED + " BOOLEAN DEFAULT 'FALSE'," +
        ChatDao.ChatTable.IS_OPENED + " BOOLEAN DEFAULT 'FALSE');");

    db.execSQL("CREATE TABLE " + ChatDao.RelationshipTable.TABLE_NAME + " (" +
        ChatDao.RelationshipTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
        ChatDao.RelationshipTable.ROOM_ID + " INTEGER NOT NULL," +
        ChatDao.RelationshipTable.SENDER_ID + " INTEGER NOT NULL," +
        ChatDao.RelationshipTable.CONVERSATION_COUNT + " INTEGER NOT NULL);");

    db.execSQL("CREATE TABLE " + ChatDao.UserInfoTable.TABLE_NAME + " (" +
        ChatDao.UserInfoTable.USER_ID + " INTEGER PRIMARY KEY NOT NULL," +
        ChatDao.UserInfoTable.USER_NAME + " TEXT," +
        ChatDao.UserInfoTable.USER_ICON + " TEXT," +
        ChatDao.UserInfoTable.USER_COUNTRY + " TEXT," +
        ChatDao.UserInfoTable.USER_GENDER + " TEXT);");

    db.execSQL("CREATE TABLE " + ChatDao.IncentiveTable.TABLE_NAME + " (" +
        ChatDao.IncentiveTable.CHAR_COUNT + " INTEGER NOT NULL," +
        ChatDao.IncentiveTable.CREATED_AT + " INTEGER NOT NULL);");

    db.execSQL("CREATE TABLE " + ChatDao.FavoriteTable.TABLE_NAME + " (" +
        ChatDao.FavoriteTable.USER_ID + " INTEGER NOT NULL);");

    db.execSQL("CREATE TABLE " + ChatDao.LaunchTable.TABLE_NAME + " (" +
        ChatDao.LaunchTable.CREATED_AT + " INTEGER);");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    // This drop runs on every upgrade, before any version check.
    db.execSQL("DROP TABLE IF EXISTS " + CurrentUser.MyselfColumn.TABLE_NAME);
    if (oldVersion < newVersion) {     //不断升级数据库版本
      // The checks are not else-if, so a version 2 database runs the steps for 2, 3 and 4, adding
      // the gender column, the failed column and the type and opened columns in turn.
      if (oldVersion <= 1) {      //如果数据库当前版本小于等于1
        //add recieverCountry to database
        String sql = "ALTER TABLE " + ChatDao.UserInfoTable.TABLE_NAME + " ADD " +
            ChatDao.UserInfoTable.USER_COUNTRY + " TEXT DEFAULT ''";
        db.execSQL(sql);
      }
      if (oldVersion <= 2) {      //如果数据库当前版本小于等于2
        //add recieverGender to database
        String sql = "ALTER TABLE " + ChatDao.UserInfoTable.TABLE_NAME + " ADD " +
            ChatDao.UserInfoTable.USER_GENDER + " INTEGER DEFAULT 0";
        db.execSQL(sql);
      }
      if (oldVersion <= 3) {      //如果数据库当前版本小于等于3
        //add failed flag to message(chat)
        String sql = "ALTER TABLE " + ChatDao.ChatTable.TABLE_NAME + " ADD " +
            ChatDao.ChatTable.IS_FAILED + " BOOLEAN DEFAULT 'FALSE'";
        db.execSQL(sql);
      }
      if (oldVersion <= 4) {      //如果数据库当前版本小于等于4
        //add type to message(chat)
        String sql = "ALTER TABLE " + ChatDao.ChatTable.TABLE_NAME + " ADD " +
            ChatDao.ChatTable.TYPE + " TEXT";
        db.execSQL(sql);
        sql = "ALTER TABLE " + ChatDao.ChatTable.TABLE_NAME + " ADD " +
            ChatDao.ChatTable.IS_OPENED + " BOOLEAN DEFAULT 'FALSE'";
        db.execSQL(sql);

        // Backfill TYPE for existing messages: rows whose message text contains "Hey!" in double
        // quotes become greetings first, then every row still without a type becomes talk.
        // Reversing the order would mark all rows as talk.
        ContentValues values = new ContentValues();
        values.put(ChatDao.ChatTable.TYPE.toString(), ChatDao.MessageType.TYPE_GREETING.toString());
        String where = ChatDao.ChatTable.MESSAGE.toString() + " LIKE '%\"Hey!\"%'";
        // The where clauses have no ? placeholders, so the argument array is empty.
        db.update(ChatDao.ChatTable.TABLE_NAME.toString(),values,where,new String[]{});

        values = new ContentValues();
        values.put(ChatDao.ChatTable.TYPE.toString(), ChatDao.MessageType.TYPE_TALK.toString());
        where = ChatDao.ChatTable.TYPE.toString() + " IS NULL" ;
        db.update(ChatDao.ChatTable.TABLE_NAME.toString(),values,where,new String[]{});
      }
    }
    else {                  //如果oldVersion大于等于newVersion，则直接创建表格
      onCreate(db);
    }
  }
}
