/*
 * Runs process-wide startup: it sets up crash reporting and the image cache, opens the real-time
 * push connection for the stored user, counts launches, and loads the tag manager container.
 * connectPusher first calls restoreSession to fill the shared session field, then subscribes to a
 * channel named after the user id. Each incoming event is parsed into a Message, stored through
 * ChatDao, recorded as the latest read time, and announced with a local broadcast. A static pause
 * flag and timer let callers mark the app paused at once and clear the flag two seconds later.
 */
package com.torvitro.hitmeup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torvitro.hitmeup.chat.sync.MessageSyncer;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.Message;
import com.torvitro.hitmeup.util2.ContainerHolderStore;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * アプリ基底Application
 *
 */
public class App extends MultiDexApplication {


    /**
     * Replaced by a new client on each connectPusher call that finds a session; stays null when no
     * credentials were ever found.
     */
    public Pusher pusher;

    /**
     * Set at the start of onCreate, so getAppContext returns null before the Application is
     * created.
     */
    private static Context appContext;

    public static int activeCount = 0;

    private static Timer pauseTimer;

    private static TimerTask pauseTask;

    public static boolean paused = false;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Schedules a one-shot task that clears paused after 2000 ms on the Timer's own background
     * thread; each call overwrites the stored timer and task, so cancelPauseTimer reaches only the
     * latest pair.
     */
    public static void startPauseTimer() {
        pauseTimer = new Timer();
        pauseTask = new TimerTask() {
            @Override
            public void run() {
                paused = false;
            }
        };
        pauseTimer.schedule(pauseTask, 2000);
    }

    /**
     * Stops any pending clear and sets paused immediately; the null checks cover a call made
     * before startPauseTimer ever ran. A cancel followed by a start leaves paused true for two
     * more seconds.
     */
    public static void cancelPauseTimer() {
        if (pauseTask != null) {
            pauseTask.cancel();
        }
        if (pauseTimer != null) {
            pauseTimer.cancel();
        }
        paused = true;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before any other application class is loaded.
        MultiDex.install(this);
    }

    /**
     * Needs restoreSession to run first, because the session it fills gives both the channel name
     * and the user id used for room lookups.
     */
    public void connectPusher() {
        restoreSession();

        // With no stored token and no readable account file, nothing is connected.
        if (session != null) {
            // The same port is used for plain and encrypted sockets; the encrypted flag decides
            // which one the client uses.
            PusherOptions options = new PusherOptions()
                    .setEncrypted(getResources().getBoolean(R.bool.push_encrypted))
                    .setHost(getString(R.string.push_host))
                    .setWsPort(getResources().getInteger(R.integer.push_port))
                    .setWssPort(getResources().getInteger(R.integer.push_port));
            pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
            // The listener is registered for every state and reconnects as soon as the state
            // becomes DISCONNECTED, so the client keeps retrying with no delay of its own.
            pusher.connect(new ConnectionEventListener() {
                @Override
                public void onConnectionStateChange(ConnectionStateChange connectionStateChange) {
                    if (connectionStateChange.getCurrentState() == ConnectionState.DISCONNECTED) {
                        pusher.connect();
                    }
                }

                @Override
                public void onError(String message, String code, Exception e) {
                    System.out.println(e);
                }
            }, ConnectionState.ALL);

            // The channel name is the decimal user id, e.g. id 42 subscribes to "42".
            Channel channel = pusher.subscribe(String.valueOf(session.getId()));

            // The database and DAO are opened once per connection and captured by the event
            // listener for every later event.
            SQLiteDatabase db = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
            final ChatDao dao = new ChatDao(db);

            channel.bind("event", new SubscriptionEventListener() {
                @Override
                public void onEvent(String channelName, String eventName, String eventData) {
                    try {
                        // The payload is double-encoded: the outer object's "message" field is
                        // itself a JSON string, which is parsed again into msgData.
                        JSONObject data = new JSONObject(eventData);
                        String messageText = data.getString("message");
                        JSONObject msgData = new JSONObject(messageText);
                        String message = null;

                        // ブロック中ユーザはスキップ
                        SharedPreferences pref = getSharedPreferences("hitmeup_prefs", MODE_MULTI_PROCESS);
                        // Read on every event, so blocks saved by another process take effect; a
                        // missing key gives an empty set.
                        Set<String> blockedIds = pref.getStringSet("blocked_users", new HashSet<String>());

                        Message msg = new Message();
                        // Only talk, greeting and picture types are handled; any other chat_type
                        // returns without storing or broadcasting.
                        if (TextUtils.equals(msgData.getString("chat_type"), ChatDao.MessageType.TYPE_TALK.toString())) {
                            if (blockedIds.contains(String.valueOf(msgData.getString("sender_id")))) {
                                return;
                            }
                            msg.setSenderId(Integer.parseInt(msgData.getString("sender_id")));
                            // "reciever_id" is the key as the payload spells it.
                            msg.setUserId(Integer.parseInt(msgData.getString("reciever_id")));
                            msg.setType(msgData.getString("chat_type"));
                            msg.setContent(msgData.getString("message"));
                            msg.setUpdatedAt(msgData.getLong("updated_at"));
                            // The receiver field holds the local room id found from the sender and
                            // the session user, not the receiver id in the payload.
                            msg.setReceiverId(dao.findRoomId(msg.getSenderId(), session.getId()));
                            message = getResources().getString(R.string.got_chat_message);
                        } else if (TextUtils.equals(msgData.getString("chat_type"), ChatDao.MessageType.TYPE_GREETING.toString())) {
                            if (blockedIds.contains(String.valueOf(msgData.getString("sender_id")))) {
                                return;
                            }
                            msg.setSenderId(Integer.parseInt(msgData.getString("sender_id")));
                            msg.setUserId(Integer.parseInt(msgData.getString("reciever_id")));
                            msg.setType(msgData.getString("chat_type"));
                            msg.setContent(msgData.getString("message"));
                            msg.setUpdatedAt(msgData.getLong("updated_at"));
                            msg.setReceiverId(dao.findRoomId(msg.getSenderId(), session.getId()));
                            // Greetings carry the same fields as talk messages and differ only in
                            // the notification text.
                            message = getResources().getString(R.string.got_yo_message);
                        } else if (TextUtils.equals(msgData.getString("chat_type"), ChatDao.MessageType.TYPE_PICTURE.toString())) {
                            if (blockedIds.contains(String.valueOf(msgData.getString("sender_id")))) {
                                return;
                            }
                            msg.setSenderId(Integer.parseInt(msgData.getString("sender_id")));
                            // Picture messages take the user id from the session rather than the
                            // payload, and their content is the picture URL.
                            msg.setUserId(session.getId());
                            msg.setType(msgData.getString("chat_type"));
                            msg.setContent(msgData.getString("picture_url"));
                            msg.setUpdatedAt(msgData.getLong("updated_at"));
                            msg.setReceiverId(dao.findRoomId(msg.getSenderId(), session.getId()));
                            message = getResources().getString(R.string.got_chat_message);
                        } else {
                            return;
                        }

                        // The message is stored before the read time is updated and listeners are
                        // told, so a receiver of the broadcast can already read it.
                        dao.insertMessage(msg, getApplicationContext());

                        MessageSyncer syncer = new MessageSyncer(getApplicationContext());
                        // Marks this message's updated_at as the latest read time, e.g. a message
                        // stamped 1500 moves the marker to 1500.
                        syncer.setLatestReadMessageTime(msg.getUpdatedAt());

                        // 受信メッセージ通知
                        if (message != null) {
                            // The action is "newMessage" followed by the package name, so
                            // receivers must register that exact combined string; targetId is the
                            // sender id as text.
                            Intent intent = new Intent("newMessage" + getPackageName());
                            intent.putExtra("message", message);
                            intent.putExtra("targetId", String.valueOf(msg.getSenderId()));

                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    } catch (Exception e) {
                        // Any parse failure, such as a missing key or a non-numeric id, drops the
                        // event after printing it.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The CurrentUser singleton once restoreSession finds credentials; null until then.
     */
    private CurrentUser session;

    /**
     * Connects the push channel for the session that sign-up has just stored.
     */
    public void onUserRegistered() {
        connectPusher();
    }

    /* 外部ストレージが読み取り可能かどうかを判定する */
    public boolean isExternalStorageReady() {
        // A read-only mount also counts as ready, since only reading is needed.
        String sdCardStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardStatus)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdCardStatus)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Preferences come first; only when no auth_token is stored does it fall back to the account
     * file under getFilesDir.
     */
    void restoreSession() {
        SharedPreferences pref = getSharedPreferences("hitmeup_prefs", MODE_MULTI_PROCESS);
        if (pref.contains("auth_token")) {
            session = CurrentUser.getInstance();
            // A stored token without an id yields id 0.
            session.setId(pref.getInt("id", 0));
            session.setAuthToken(pref.getString("auth_token", ""));
        } else {
            // Restore the account data kept in the app's own files folder
            if (isExternalStorageReady()) {
                File oldFile = new File(getFilesDir(), "hitmeup");
                if (oldFile.exists()) {
                    // A file named "hitmeup" is renamed to ".hitmeup" so that the read below finds
                    // it under one name.
                    oldFile.renameTo(new File(getFilesDir(), ".hitmeup"));
                }
                File accountFile = new File(getFilesDir(), ".hitmeup");
                if (accountFile.exists()) {
                    try {
                        BufferedInputStream bufferd = new BufferedInputStream(new FileInputStream(accountFile));
                        // Reads at most 32 bytes, expected as "id,token"; e.g. "42,abc" gives id
                        // 42 and token "abc". trim drops the unused zero bytes at the end of the
                        // buffer.
                        byte[] buf = new byte[32];
                        bufferd.read(buf);
                        String accountString = new String(buf).trim();
                        bufferd.close();
                        if (!accountString.isEmpty()) {
                            String[] keyData = accountString.split(",");
                            session = CurrentUser.getInstance();
                            session.setId(Integer.parseInt(keyData[0]));
                            session.setAuthToken(keyData[1]);

                            // add to preference
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putString("auth_token", session.getAuthToken());
                            edit.putInt("id", session.getId());
                            edit.apply();
                        }
                    } catch (Exception ex) {
                        // On any failure, such as a missing comma or a non-numeric id, session
                        // keeps its earlier value.
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Kept as a field so the container callback can reach the data layer.
     */
    TagManager tagManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        MultiDex.install(this);

        Fabric.with(this, new Crashlytics());

        // Images are cached in memory and on disk and fade in over 10 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(10))
                .build();
        // 10 MB LRU memory cache, plus a disk cache capped at 50 MB and 100 files.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new LruMemoryCache(10 * 1024 * 1024))
                .defaultDisplayImageOptions(options)
                .diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100)
                .build();

        ImageLoader.getInstance().init(config);
        // Runs on every process start, so a signed-in user is connected without opening any
        // screen.
        connectPusher();

        SharedPreferences pref = getSharedPreferences("hitmeup_prefs", MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("require_splash", true);

        // 起動回数の記録
        final int launchCount = pref.getInt("launch_count", 0) + 1;
        edit.putInt("launch_count", launchCount);
        edit.apply();

        SQLiteDatabase db = DatabaseHelper.getInstance(this).getReadableDatabase();
        ChatDao dao = new ChatDao(db);
        dao.recordLaunch();

        // TagManagerの準備
        tagManager = TagManager.getInstance(this);
        // Prefers a container that is not the default; the raw resource is used when none is
        // available.
        PendingResult<ContainerHolder> pendingResult = tagManager
                .loadContainerPreferNonDefault(
                        "GTM-XXXXXX",
                        R.raw.gtm_default_container);
        ResultCallback<ContainerHolder> containerHolderResultCallback = new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                // The holder is stored even when loading failed, so ContainerHolderStore is filled
                // once the callback runs.
                ContainerHolderStore.setContainerHolder(containerHolder);
                Container container = containerHolder.getContainer();
                if (!containerHolder.getStatus().isSuccess()) {
                    // 失敗したら何もしない
                } else {
                    ContainerHolderStore.setContainerHolder(containerHolder);
                    // "tutorial" is read as a double and pushed as an integer string, e.g. 1.0
                    // becomes "1".
                    double tutorial = container.getDouble("tutorial");
                    tagManager.getDataLayer().pushEvent("launch", DataLayer.mapOf("tutorial",
                            String.valueOf((int) tutorial),
                            "launch_count", String.valueOf(launchCount)));
                    ContainerHolderStore.getContainerHolder().refresh();
                }
            }
        };
        // The callback is given at most two seconds to deliver a result.
        pendingResult.setResultCallback(containerHolderResultCallback, 2, TimeUnit.SECONDS);
    }

    @Override
    public void onLowMemory() {
        // Only the memory cache is dropped; the disk cache stays.
        ImageLoader.getInstance().clearMemoryCache();
        super.onLowMemory();
    }
}
