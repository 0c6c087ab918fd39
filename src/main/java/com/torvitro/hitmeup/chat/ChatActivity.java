/*
 * Runs a one-to-one chat screen. It reads the latest messages with the target user from the local
 * SQLite store through ChatDao and shows them in a ListView through ChatAdapter. Each outgoing
 * talk or greeting is written to the store first; an AsyncTask then posts it, and on completion
 * either restamps that row with the server time or deletes it before reloading the list.
 * reloadMessages also recomputes the relationship level from the conversation count, which sets
 * the per-message character limit used by the counter and by sendMessage. The sound pool and the
 * new-message receiver live from onResume to onPause, and a Timer-driven koala animation posts its
 * view changes through the main-thread handler.
 */
package com.torvitro.hitmeup.chat;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.backport.webp.WebPFactory;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvitro.hitmeup.App;
import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.SessionActivity;
import com.torvitro.hitmeup.alert.CustomAlertDialog;
import com.torvitro.hitmeup.api.Analytics;
import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.api.ApiEndpoint;
import com.torvitro.hitmeup.api.RequestParam;
import com.torvitro.hitmeup.chat.sync.MessageSyncer;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;
import com.torvitro.hitmeup.util.ErrorHandler;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.Message;
import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.loader.UserFetchTask;
import com.torvitro.hitmeup.util2.AlarmScheduler;
import com.torvitro.hitmeup.util2.BitmapUtils;
import com.torvitro.hitmeup.util2.CodePoints;
import com.torvitro.hitmeup.util2.ContainerHolderStore;
import com.torvitro.hitmeup.util2.DelayedToast;
import com.torvitro.hitmeup.util2.LevelUtils;
import com.torvitro.hitmeup.util2.ProgressHudManager;
import com.torvitro.hitmeup.util2.RecentTimeChecker;
import com.torvitro.hitmeup.util2.TutorialPrefs;
import com.torvitro.hitmeup.settings.ProfileActivity;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.imagepicker.util.ImagePicker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for view clicks, list scrolling, the adapter's retry, avatar
 * and picture taps, the user fetch result and the image picker's callbacks, so all of these arrive
 * on this one instance.
 */
public class ChatActivity extends SessionActivity
    implements View.OnClickListener, AbsListView.OnScrollListener,
 ChatAdapter.OnRetryListener, ChatAdapter.OnAvatarClickListener,
 ChatAdapter.OnPictureClickListener, UserFetchTask.UserFetchListener, ImagePicker.Listener {

  /**
   * Sample IDs returned by SoundPool.load in onResume. They belong to the pool that produced them,
   * so they are loaded again every time onResume builds a new pool.
   */
  private int sendSoundId;
  private int receiveSoundId;
  private int danceSoundId;
  /**
   * Stream ID returned when step 0 of the koala animation starts the dance sound, kept so that
   * stopKoala can stop that exact stream.
   */
  private int danceStreamId;
  /**
   * Created in initViews on the main thread. Timer callbacks run on a background thread, so they
   * post their view changes through this handler.
   */
  private Handler handler;
  /**
   * koalaTimer and koalaTickTask are both null only while no animation is running; startKoalaDance
   * checks this before it starts one, and stopKoala resets both to null.
   */
  private Timer koalaTimer;
  private KoalaTickTask koalaTickTask;
  /**
   * Next step number handed to runKoalaStep; KoalaTickTask post-increments it on every tick, and
   * startKoalaDance resets it to 0.
   */
  private int koalaTick;
  /**
   * Last keyboard state seen by the global layout listener, so the keyboard callback fires only
   * when that state changes.
   */
  private boolean keyboardVisible;

  /**
   * Creation time in whole seconds of the most recently saved local message.
   * updateLastMessageCreatedAt and deleteLastMessage use it to find that row after a send finishes.
   */
  private long lastMessageCreatedAt;
  /**
   * WebP encoding of the last confirmed picture, produced in onActivityResult and handed to
   * SendPictureTask.
   */
  private byte[] webpBytes;
  /**
   * List showing messages of this conversation.
   */
  private ListView messageList;
  /**
   * EditText for message content.
   */
  private EditText messageInput;
  /**
   * Button for "hit me up!"
   */
  private ImageView greetingButton;
  /**
   * Shown in place of greetingButton by setSendEnabled; only one of the two is visible at a time.
   */
  private ImageView sendButton;
  /**
   * ListViewのアダプタ
   */
  private ChatAdapter chatAdapter;
  /**
   * Panel with more menus.
   */
  private View menuPanel;
  /**
   * View with additional menus
   */
  private View menuView;
  /**
   * Koala panel. Showing it hides menuView, and hiding it stops the koala animation.
   */
  private View askKoalaView;
  /**
   * Layout containing koala.
   */
  private View koalaLayout;
  /**
   * Button to dance koala.
   */
  private ImageButton danceButton;
  /**
   * TextView showing question asked by koala.
   */
  private TextView askKoalaText;
  /**
   * Four question labels around the koala. showRandomQuestions fills one at random, and
   * startKoalaDance clears all four and gives each a fixed rotation.
   */
  private TextView[] askKoalaTexts;
  /**
   * Looked up inside the inflated list header.
   */
  private View headerMargin;
  /**
   * Added as a non-selectable list footer in initViews.
   */
  private View footerView;
  /**
   * Hidden while the soft keyboard is visible; see setFooterVisible.
   */
  private ImageView footerImage;
  /**
   * Photo suggestion banner, shown by reloadMessages when the conversation is long enough.
   */
  private View recommendPhotoView;
  /**
   * Coach mark, shown once on the first launch and hidden when tapped.
   */
  private View coachmarkView;
  /**
   * 自分のユーザ情報
   */
  private CurrentUser localUser;
  /**
   * 相手のユーザ情報
   */
  private UserProfile targetUser;

  /**
   * Image loader
   */
  private ImageLoader imageLoader;

  /**
   * True when this screen was opened from a profile. The profile menu item and the avatar tap then
   * finish this activity instead of stacking another profile on top.
   */
  private boolean fromProfile;

  /**
   * Set from the launching intent; when true, initViews starts a LoadHistoryTask before the first
   * reload.
   */
  private boolean requireHistory;


  /**
   * 音を出すためのクラス
   */
  private SoundPool soundPool;

  /**
   * Picks images to send in this conversation.
   */
  private ImagePicker imagePicker;


  /**
     * Maximum daily message length for current user.
     */
  private int maxMessageLength = 0;

  /**
   * Set after a talk message is posted.
   */
  private boolean messageSent;
  /**
   * Level seen at the last refresh. It starts at 0, so if the first refresh computes level 2, the
   * difference fires a level_up event; after that, events fire only when the level changes.
   */
  private int lastLevel;
  private boolean firstLoad = true;
  /**
   * Keep count of sent messages.
   */
  private int sentCount = 0;
  /**
   * Retry count of history load.
   */
  private int historyRetryCount = 0;
  /**
   * Relationship level computed from the message count.
   */
  private int currentLevel;
  /**
   * Used only when scrollToBottom is set: reloadMessages then selects position getCount() minus
   * this offset and clears the flag.
   */
  private int scrollOffset;
  private boolean scrollToBottom;
  /**
   * Registered in initViews for the local "ad_close" broadcast; receiving it closes this screen.
   */
  private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        finish();
      }
    };

  /**
   * Registered in onResume for the local "newMessage" action suffixed with the package name, and
   * unregistered in onPause, so it reacts only while this screen is in the foreground.
   */
  private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {

        // Both the "message" and the "targetId" extras must be present, or the broadcast is
        // ignored.
        Bundle bundle = intent.getExtras();
        SharedPreferences sharedPreferences = getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE);

        if (bundle.getString("message") != null && bundle.getString("targetId") != null) {
          // Sound defaults to on when the preference has never been written.
          Boolean soundToggle = false;
          if (sharedPreferences != null) {
            soundToggle = sharedPreferences.getBoolean("sound_toggle", true);
          }
          // soundPool is null between its release in onPause and its rebuild in onResume.
          if(soundPool != null && soundToggle){
            soundPool.play(receiveSoundId, 1f, 1f, 0, 0, 1f);
          }

          // targetId is parsed as a decimal int. A message from another user gives a toast and an
          // optional vibration; a message from this conversation's user reloads the list instead.
          if(Integer.parseInt(bundle.getString("targetId")) != targetUser.getId()) {
            DelayedToast.create(context, bundle.getString("message"), 1000).schedule();
            if (sharedPreferences.getBoolean("vibration_toggle", true)) {
              // バイブレーション
              Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
              vibrator.vibrate(50);
            }
          } else {
            reloadMessages();
          }

        }
      }
    };
  private TextView charCountView;
  /**
   * Recomputes the remaining character count and the visibility of the send button on every edit.
   */
  private TextWatcher textWatcher = new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Counts code points, not chars, so a surrogate pair counts once. With a limit of 30 and
        // the text "ab" plus one emoji stored as two chars, that is 3 code points and the counter
        // shows 27.
        int len = maxMessageLength - s.toString().codePointCount(0, s.length());
        charCountView.setText(Integer.toString(len));
        charCountView.setTextColor(Color.parseColor("#AAAAAA"));

        long rawTimeStamp = RecentTimeChecker.getRecentTimestamp(getApplicationContext(), targetUser.getId());
        // The greeting button replaces send only when the field is empty (remaining equals the
        // limit) and no recent timestamp is stored for this user. With a limit of 50, an empty
        // field gives 50 == 50; if the timestamp is 0, greeting is shown.
        if (len == maxMessageLength && rawTimeStamp == 0) {
          setSendEnabled(false);
        } else {
          setSendEnabled(true);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };

  /**
   * Runs ChatDao.markConversationRead for userId. onPause calls it each time the screen leaves the
   * foreground.
   */
  private void markConversationRead(int userId) {

    DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
    SQLiteDatabase readableDatabase = helper.getReadableDatabase();

    ChatDao chatDao = new ChatDao(readableDatabase);
    chatDao.markConversationRead(userId);

  }

  /**
   * Called from the Timer thread, so the frame change is posted to the main thread. Steps that
   * pass true also reshuffle the question labels.
   */
  private void showKoalaImage(final int koalaImageResId, final boolean koalaShouldMove) {
    handler.post(new Runnable() {
        @Override public void run() {
          danceButton.setImageResource(koalaImageResId);
          if (koalaShouldMove) {
            showRandomQuestions();
          }
        }
      });
  }

  /**
   * Passes the local creation second kept in lastMessageCreatedAt and the server time to
   * ChatDao.updateCreatedAt. For example, a row saved at second 1000 that the server accepts at
   * 1003 is looked up by 1000 and given 1003.
   */
  private void updateLastMessageCreatedAt(long createdAt) {
    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
    SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
    ChatDao chatDao = new ChatDao(writableDatabase);
    chatDao.updateCreatedAt(localUser.getId(), lastMessageCreatedAt, createdAt);
  }

  /**
   * Builds the outgoing row already marked read, with updatedAt in whole seconds (millis 1234567
   * become 1234), and records that second in lastMessageCreatedAt. The send task's callback relies
   * on this to find the row again.
   */
  private void saveMessage(String type, String messageText) {
    Message message = new Message();
    message.setSenderId(localUser.getId());
    message.setUserId(targetUser.getId());
    message.setType(type);
    message.setContent(messageText);
    message.setRead(true);
    message.setUpdatedAt(System.currentTimeMillis() / 1000);
    lastMessageCreatedAt = message.getUpdatedAt();
    DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
    SQLiteDatabase writableDatabase = helper.getWritableDatabase();
    ChatDao chatDao = new ChatDao(writableDatabase);
    chatDao.insertMessage(message, getApplicationContext());
  }

  /**
   * Driven by the keyboard listener: the footer image is hidden while the keyboard is open.
   */
  private void setFooterVisible(boolean visible) {
    footerImage.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Shows the review prompt only when the tag manager container is loaded and the level has
   * reached review_interval_level. For example, with an interval of 3, reaching level 3 sets
   * show_review and reached_to_level3; a later refresh at level 3 finds the key and does nothing.
   */
  private void updateLevelDisplay(int level) {
    ContainerHolder containerHolder = ContainerHolderStore.getContainerHolder();
    boolean showReviewDiag = containerHolder != null
      && containerHolder.getContainer() != null
      && (level >= containerHolder.getContainer().getLong("review_interval_level"));
    if (showReviewDiag) {
      SharedPreferences sharedPreferences = getSharedPreferences("hitmeup_prefs", MODE_MULTI_PROCESS);
      // Flag the review prompt once per reached level, unless the user has already reviewed.
      if(!sharedPreferences.contains("reached_to_level"+String.valueOf(level)) && !sharedPreferences.getBoolean("did_review", false)) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("show_review", true);
        editor.putBoolean("reached_to_level"+String.valueOf(level), true);
        editor.apply();
      }
    }

    // Overwrites the counter with the full daily limit for the level, so after each reload the
    // counter shows the limit until the next edit recomputes the remaining count.
    charCountView.setText(String.valueOf(LevelUtils.getDailyLimit(level, getApplicationContext())));
  }

  /**
   * Called from the Timer thread. With shouldAsk true, step 8 puts a random question in
   * askKoalaText; with it false, step 9 sends whatever askKoalaText holds at that moment.
   */
  private void showKoalaAsk(final int koalaImageResId, final boolean shouldAsk) {
    handler.post(new Runnable() {
        @Override public void run() {
          danceButton.setImageResource(koalaImageResId);
          if (shouldAsk) {
            showAskKoalaText();
          } else {
            sendRandomQuestion(askKoalaText.getText().toString());
          }
        }
    });
  }

  /**
   * Builds the message as code point 10067, the asked_by_koala label, code point 10067 again, a
   * newline, then the question. It saves the message locally, posts it with SendChatTask, reloads,
   * and reports a "random" event.
   */
  private void sendRandomQuestion(String question) {
    String askedBy = getString(R.string.asked_by_koala);
    String builder = "";
    builder += String.valueOf(Character.toChars(10067));
    builder += askedBy;
    builder += String.valueOf(Character.toChars(10067));
    builder += "\n";
    builder += question;
    saveMessage(ChatDao.MessageType.TYPE_TALK.toString(), builder);
    SendChatTask sendChatTask = new SendChatTask(ChatActivity.this, localUser, targetUser.getId(), builder);
    sendChatTask.execute(new Void[0]);
    reloadMessages();
    TagManager tagManager = TagManager.getInstance(getApplicationContext());
    DataLayer dataLayer = tagManager.getDataLayer();
    dataLayer.pushEvent("random", DataLayer.mapOf());
    Analytics.trackEvent("random");
  }

  /**
   * Exactly one of the two buttons is visible. INVISIBLE keeps the hidden button's layout space,
   * so the surrounding layout does not shift when they swap.
   */
  private void setSendEnabled(boolean enabled) {
    if (enabled) {
      sendButton.setVisibility(View.VISIBLE);
      greetingButton.setVisibility(View.INVISIBLE);
    } else {
      sendButton.setVisibility(View.INVISIBLE);
      greetingButton.setVisibility(View.VISIBLE);
    }
  }

  /*
   * 初期化
   */
  private void initViews() {
    // Order matters here: the layout must be set before any findViewById, and localUser and
    // targetUser must be read before the adapter, the text watcher and the title code use them.
    setContentView(R.layout.activity_chat);

    Analytics.trackEvent("show_chat_view");

    // Show the up button in the action bar.
    getActionBar().setDisplayHomeAsUpEnabled(true);

    // CurrentUserを取得
    localUser = CurrentUser.getInstance();

    imageLoader = ImageLoader.getInstance();

    // Analyticsの初期化
    Analytics.getInstance().context = getApplicationContext();
    // User attributes are pushed only when initAnalytics reports success.
    if(Analytics.getInstance().initAnalytics()) {
      Analytics.getInstance().setUserAttributes(localUser);
    }
    // 選択されたユーザを取得する
    targetUser = (UserProfile) getIntent().getSerializableExtra("target_user");

    fromProfile = getIntent().getBooleanExtra("from_prof", false);
    requireHistory = getIntent().getBooleanExtra("require_history", false);
    /***** findView *****/
    messageList = (ListView) findViewById(android.R.id.list);
    messageInput = (EditText) findViewById(R.id.edit_message);
    charCountView = (TextView) findViewById(R.id.text_editcount);
    greetingButton = (ImageView) findViewById(R.id.button_domo);
    sendButton = (ImageView) findViewById(R.id.button_sendmessage);
    menuPanel = findViewById(R.id.view_menupanel);
    menuView = findViewById(R.id.view_menu);
    askKoalaView = findViewById(R.id.view_ask_koala);
    koalaLayout = findViewById(R.id.layout_koala);
    danceButton = (ImageButton) findViewById(R.id.button_dance_koala);
    askKoalaText = (TextView) findViewById(R.id.text_ask_koala);
    // The order of this array fixes which rotation each label gets in startKoalaDance and which
    // index showRandomQuestions can pick.
    askKoalaTexts = new TextView[] {
      (TextView) findViewById(R.id.text_ask_koala0),
      (TextView) findViewById(R.id.text_ask_koala1),
      (TextView) findViewById(R.id.text_ask_koala2),
      (TextView) findViewById(R.id.text_ask_koala3),
    };
    // Header and footer are inflated without a parent because the ListView attaches them itself
    // below.
    View headerView = LayoutInflater.from(this).inflate(R.layout.chat_list_header, null);
    footerView = LayoutInflater.from(this).inflate(R.layout.chat_list_footer, null);
    footerImage = (ImageView) footerView.findViewById(R.id.image_footer);
    headerMargin = headerView.findViewById(R.id.view_header_margin);
    recommendPhotoView = findViewById(R.id.view_recommend_photo);
    coachmarkView = findViewById(R.id.view_chat_picture_coarchmarks);
    /***** ListViewのアダプタを登録 *****/
    chatAdapter = new ChatAdapter(ChatActivity.this, localUser, targetUser);
    greetingButton.setOnClickListener(this);
    sendButton.setOnClickListener(this);
    findViewById(R.id.button_menu).setOnClickListener(this);
    findViewById(R.id.button_closemenu).setOnClickListener(this);
    findViewById(R.id.button_ask_koala).setOnClickListener(this);
    askKoalaView.setOnClickListener(this);
    coachmarkView.setOnClickListener(this);
    messageList.setOnScrollListener(this);
    chatAdapter.setRetryListener(this);
    chatAdapter.setAvatarClickListener(this);
    findViewById(R.id.button_close_recommend_photo).setOnClickListener(this);
    chatAdapter.setPictureClickListener(this);
    // Keeps the footer image hidden while the keyboard is open, so it does not crowd the visible
    // area.
    setKeyboardListener(new KeyboardVisibilityListener() {
        @Override
        public void onKeyboardToggled(boolean isVisible) {
          setFooterVisible(!isVisible);
        }
      });
    // A long press on message text offers a one-item dialog that copies the text to the clipboard.
    chatAdapter.setTextLongClickListener(new ChatAdapter.OnTextLongClickListener() {
        @Override
        public void onTextLongClick(final String text) {
          String[] stringArray = {
            getString(R.string.chat_title_dialog_copy)
          };
          AlertDialog alertDialog = new AlertDialog.Builder(ChatActivity.this)
            .setItems(stringArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Below API 11 only the older text ClipboardManager exists; newer versions put a
                  // plain-text ClipData on the primary clip.
                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboardManager.setText(text);
                  } else {
                    android.content.ClipboardManager  clipboardManager = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("Copied Text", text);
                    clipboardManager.setPrimaryClip(clipData);
                  }
                  Analytics.trackEvent("copy_chat");
                  Toast.makeText(ChatActivity.this, R.string.done, Toast.LENGTH_SHORT).show();

                }
              })
            .create();
          alertDialog.show();
        }
      });
    // Header and footer are added before setAdapter, which older platform versions require for
    // addHeaderView and addFooterView.
    messageList.addHeaderView(headerView, null, false);
    messageList.addFooterView(footerView, null, false);
    messageList.setAdapter(chatAdapter);
    /*****メッセージのエディット用******/
    messageInput.addTextChangedListener(textWatcher);
    // Init image picker.
    imagePicker = new ImagePicker(ChatActivity.this);
    // imagePicker has to exist from here on, because the permission, activity result and
    // saved-state callbacks below forward to it.
    imagePicker.setListener(this);

    // Created on the main thread, so Runnables posted by the koala timer run there.
    handler = new Handler();

    // At first the send button shows only when a recent timestamp above 0 is stored for this user;
    // otherwise greeting is shown.
    setSendEnabled(RecentTimeChecker.getRecentTimestamp(getApplicationContext(), targetUser.getId()) > 0);

    // Launches from a notification are tracked with metric 0 for "d" and 1 for "m", both under the
    // label "d"; any other value is ignored.
    String notification = getIntent().getStringExtra("notification");
    if(!TextUtils.isEmpty(notification)) {
      if (notification.equals("d")) {
        Analytics.trackEventWithMetric("launch_from_notification", "d", 0.0);
      } else if (notification.equals("m")) {
        Analytics.trackEventWithMetric("launch_from_notification", "d", 1.0);
      }
    }

    // When the intent carries no name, UserFetchTask loads the profile and onUserFetched sets the
    // title.
    if (!targetUser.getName().isEmpty()) {
      getActionBar().setTitle(getString(R.string.title_chat) + targetUser.getName());
    } else {
      UserFetchTask userFetchTask = new UserFetchTask(this, localUser, targetUser.getId(), this);
      userFetchTask.execute(new Void[0]);
    }

    // If check history flag is set, load first.
    if (requireHistory) {
      MessageSyncer messageSyncer = new MessageSyncer(getApplicationContext());
      // History is requested from the latest read message time that MessageSyncer reports;
      // LoadHistoryTask reloads the list when it finishes.
      LoadHistoryTask loadHistoryTask = new LoadHistoryTask(this, localUser, messageSyncer.getLatestReadMessageTime());
      loadHistoryTask.execute(new Void[0]);
    }
    LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("ad_close"));
    // Shows the stored messages right away; onResume reloads again once the screen is in the
    // foreground.
    reloadMessages();
    
    // The flag is cleared before the coach mark is shown, so it appears only on the first launch.
    if(TutorialPrefs.getChatPictureFirstLaunch(App.getAppContext())) {
      TutorialPrefs.setChatPictureFirstLaunch(App.getAppContext(), false);
      coachmarkView.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Runs on the Timer thread. With the 500 ms period, steps 0 to 7 fall at 0 to 3500 ms and
   * alternate frames, with the even steps reshuffling questions and step 0 also playing the dance
   * sound. Step 8 at 4000 ms shows a question, step 9 at 4800 ms sends it, and step 10 at 5600 ms
   * closes the menus.
   */
  private void runKoalaStep(int step) {
    SharedPreferences sharedPreferences = getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE);
    switch(step) {
    case 0:
      // The dance sound plays only when the sound preference is on, which is also the default.
      if(sharedPreferences.getBoolean("sound_toggle", true)){
        danceStreamId = soundPool.play(danceSoundId, 1f, 1f, 0, 0, 1f);
      }
      showKoalaImage(R.drawable.koala_ask_0, true);
      break;
    case 1:
      showKoalaImage(R.drawable.koala_ask_1, false);
      break;
    case 2:
      showKoalaImage(R.drawable.koala_ask_0, true);
      break;
    case 3:
      showKoalaImage(R.drawable.koala_ask_1, false);
      break;
    case 4:
      showKoalaImage(R.drawable.koala_ask_2, true);
      break;
    case 5:
      showKoalaImage(R.drawable.koala_ask_3, false);
      break;
    case 6:
      showKoalaImage(R.drawable.koala_ask_4, true);
      break;
    case 7:
      showKoalaImage(R.drawable.koala_ask_5, false);
      break;
    case 8:
      showKoalaAsk(R.drawable.koala_ask_c0, true);
      // A cancelled Timer cannot schedule again and a TimerTask can be scheduled only once, so
      // both are replaced to run one step 800 ms later instead of every 500 ms.
      koalaTimer.cancel();
      koalaTickTask = new KoalaTickTask();
      koalaTimer = new Timer(true);
      koalaTimer.schedule(koalaTickTask, 800);
      break;
    case 9:
       showKoalaAsk(R.drawable.koala_ask_c1, false);
      koalaTimer.cancel();
      koalaTickTask = new KoalaTickTask();
      koalaTimer = new Timer(true);
      koalaTimer.schedule(koalaTickTask, 800);
      break;
    case 10:
      // View changes go through the handler. setMenuVisible(false) reaches
      // setAskKoalaVisible(false), which calls stopKoala and resets the timer fields.
      handler.post(new Runnable() {
          @Override public void run() {
            setMenuVisible(false);
            setMenuViewVisible(false);
          }
        });
      break;
    default:
      break;
    }
  }

  private void setRecommendPhotoVisible(boolean visible) {
    recommendPhotoView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Turns the conversation count into a level and its daily limit, which becomes maxMessageLength.
   * A level_up event is pushed only when the level differs from lastLevel; both branches record
   * the level and refresh the counter text.
   */
  private void refreshLevel() {
    int count = countMessages();
    
    currentLevel = LevelUtils.levelForPoints(count);
    
    maxMessageLength = LevelUtils.getDailyLimit(currentLevel, App.getAppContext());

    if (lastLevel != currentLevel) {
      Map<String, String> values = new HashMap<String, String>();
      values.put("level", String.valueOf(currentLevel));
      TagManager tagManager = TagManager.getInstance(getApplicationContext());
      DataLayer dataLayer = tagManager.getDataLayer();
      dataLayer.pushEvent("level_up", DataLayer.mapOf("level", String.valueOf(currentLevel)));
      // それ用のGoogle Analytics
      Analytics.trackEvent("level_up");
      lastLevel = currentLevel;
      // そのデータを表示
      updateLevelDisplay(lastLevel);
    } else {
      lastLevel = currentLevel;
      updateLevelDisplay(lastLevel);
    }
  }

  /**
   * Hiding the panel also hides menuView and the koala panel, which stops any running koala
   * animation.
   */
  private void setMenuVisible(boolean visible) {
    findViewById(R.id.view_menupanel).setVisibility(visible ? View.VISIBLE : View.GONE);
    if (!visible) {
      setMenuViewVisible(false);
      setAskKoalaVisible(false);
    }
  }
  /**
   * 画面にメッセージを再表示させる
   */
  private void reloadMessages() {
    // The level is refreshed first, so maxMessageLength is current before the list and the counter
    // are redrawn.
    refreshLevel();
    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
    SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
    ChatDao chatDao = new ChatDao(readableDatabase);
    // Requests this user's messages with 20 as the limit argument, then copies each row into a
    // Message for the adapter.
    Cursor conversationMessages = chatDao.getMessages(targetUser.getId(), 20);

    int conversationCount = conversationMessages.getCount();
    // With no messages the cursor is closed, the list emptied and the method returns early, so the
    // scroll position and the photo banner stay as they were.
    if (conversationCount == 0) {
      conversationMessages.close();
      chatAdapter.setMessages(new ArrayList<Message>());
      chatAdapter.notifyDataSetChanged();
      return;
    }

    ArrayList<Message> messageArrayList = new ArrayList<>();
    // moveToFirst returns false on an empty cursor and moveToNext returns false past the last row,
    // which ends the loop.
    for (boolean iterator = conversationMessages.moveToFirst(); iterator; iterator = conversationMessages.moveToNext()) {
      Message message = new Message();
      message.setMessageId(conversationMessages.getInt(conversationMessages.getColumnIndex(ChatDao.ChatTable.ID.toString())));
      message.setReceiverId(conversationMessages.getInt(conversationMessages.getColumnIndex(ChatDao.ChatTable.ROOM_ID.toString())));
      message.setSenderId(conversationMessages.getInt(conversationMessages.getColumnIndex(ChatDao.ChatTable.SENDER_ID.toString())));
      message.setUserId(conversationMessages.getInt(conversationMessages.getColumnIndex(ChatDao.ChatTable.RECIEVER_ID.toString())));
      message.setType(conversationMessages.getString(conversationMessages.getColumnIndex(ChatDao.ChatTable.TYPE.toString())));
      message.setContent(conversationMessages.getString(conversationMessages.getColumnIndex(ChatDao.ChatTable.MESSAGE.toString())));
      message.setUpdatedAt(conversationMessages.getInt(conversationMessages.getColumnIndex(ChatDao.ChatTable.CREATED_AT.toString())));
      // Flags are stored as ints and read as true when above 0: IS_FAILED feeds setSynced and
      // IS_OPENED feeds setHidden.
      message.setSynced(conversationMessages.getInt(conversationMessages.getColumnIndexOrThrow(ChatDao.ChatTable.IS_FAILED.toString())) > 0);
      message.setHidden(conversationMessages.getInt(conversationMessages.getColumnIndexOrThrow(ChatDao.ChatTable.IS_OPENED.toString())) > 0);

      messageArrayList.add(message);
      // The first picture message seen in any reload shows the received-picture tutorial. The flag
      // is cleared first, so the dialog appears only once, and the worker thread simply hands the
      // dialog back to the UI thread.
      if (TextUtils.equals(message.getType(), ChatDao.MessageType.TYPE_PICTURE.toString())) {
        if(TutorialPrefs.getChatPictureFirstRecv(App.getAppContext())) {
          TutorialPrefs.setChatPictureFirstRecv(App.getAppContext(), false);
          new Thread(new Runnable() {
              public void run() {
                runOnUiThread(new Runnable(){
                    public void run(){
                      CustomAlertDialog.show(
                                             getSupportFragmentManager(),
                                             R.string.chat_title_dialog_picture_tutorial_recv,
                                             0,
                                             R.drawable.chat_dialog_photo_received,
                                             R.string.button_ok,
                                             null);
                    }
                  });
              }
            }).start();
        }
      }
    }

    // The adapter takes the freshly built list, and notifyDataSetChanged redraws the rows.
    chatAdapter.setMessages(messageArrayList);
    chatAdapter.notifyDataSetChanged();
    // Recompute the level; the message length limit is left as it is.
    currentLevel = LevelUtils.levelForPoints(countMessages());
    // Same comparison as in refreshLevel, run against a second count taken after the list was
    // loaded.
    if (lastLevel != currentLevel) {
      Map<String, String> values = new HashMap<String, String>();
      values.put("level", String.valueOf(currentLevel));
      TagManager tagManager = TagManager.getInstance(getApplicationContext());
      DataLayer dataLayer = tagManager.getDataLayer();
      dataLayer.pushEvent("level_up", DataLayer.mapOf("level", String.valueOf(currentLevel)));
      Analytics.trackEvent("level_up");
      lastLevel = currentLevel;
      updateLevelDisplay(lastLevel);
    } else {
      lastLevel = currentLevel;
      updateLevelDisplay(lastLevel);
    }
    // With scrollToBottom set, the selection is posted so it runs after the list lays out the new
    // data; otherwise it jumps to the last position straight away.
    if (scrollToBottom) {
      scrollToBottom = false;
      messageList.post(new Runnable() {
          @Override
          public void run() {
            messageList.setSelection(messageList.getCount() - scrollOffset);
          }
        });
    } else {
      messageList.setSelection(messageList.getCount());
    }
    // The banner threshold comes from the tag manager's count_conversation_recommend_photo value,
    // or 3 when no container is loaded.
    long targetCount;
    ContainerHolder containerHolder = ContainerHolderStore.getContainerHolder();
    if (containerHolder == null || containerHolder.getContainer() == null) {
      targetCount = 3;
    } else {
      targetCount = containerHolder.getContainer().getLong("count_conversation_recommend_photo");
    }

    SharedPreferences sharedPreferences = getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE);
    // All three must hold: enough messages, no photo sent yet, and more than 86400 seconds since
    // the banner was last shown. If it was shown at second 5000, it can show again only after
    // second 91400.
    if (countMessages() >= targetCount
        && !sharedPreferences.getBoolean("send_photo", false)
        && (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - sharedPreferences.getLong("time_recommend_photo", 0) > 86400L)){
      setRecommendPhotoVisible(true);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      // Stores the time in seconds, matching the seconds comparison above.
      editor.putLong("time_recommend_photo", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
      editor.apply();
      // The keyboard is hidden so the banner is not covered.
      InputMethodManager systemService = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      // hide keyboard
      systemService.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }
  }

  /**
   * Opening the menu view also closes the soft keyboard.
   */
  private void setMenuViewVisible(boolean visible) {
    menuView.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (visible) {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }
  }
  /**
   * The null check stops a second timer from starting on repeated taps; the question labels are
   * reset on every tap either way.
   */
  private void startKoalaDance() {
    if (koalaTimer == null && koalaTickTask == null) {
      findViewById(R.id.view_koala_tapme).setVisibility(View.GONE);
      koalaLayout.setVisibility(View.VISIBLE);
      koalaTick = 0;
      koalaTickTask = new KoalaTickTask();
      koalaTimer = new Timer(true);
      // First step runs at once, then one step every 500 ms on a daemon timer thread.
      koalaTimer.schedule(koalaTickTask, 0, 500);
    }
    askKoalaTexts[0].setText(null);
    askKoalaTexts[0].setRotation(-10.0f);
    askKoalaTexts[0].setGravity(Gravity.CENTER_HORIZONTAL);

    askKoalaTexts[1].setText(null);
    askKoalaTexts[1].setRotation(10.0f);
    askKoalaTexts[1].setGravity(Gravity.CENTER_HORIZONTAL);

    askKoalaTexts[2].setText(null);
    askKoalaTexts[2].setRotation(20.0f);
    askKoalaTexts[2].setGravity(Gravity.CENTER_HORIZONTAL);

    askKoalaTexts[3].setText(null);
    askKoalaTexts[3].setRotation(-20.0f);
    askKoalaTexts[3].setGravity(Gravity.CENTER_HORIZONTAL);
  }

  /**
   * Showing the koala panel closes the menu view; hiding it stops the animation.
   */
  private void setAskKoalaVisible(boolean visible) {
    askKoalaView.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (visible) {
      setMenuViewVisible(false);
    } else {
      stopKoala();
    }
  }

  /**
   * Removes the row found by lastMessageCreatedAt through ChatDao.deleteByCreatedAt; the send tasks
   * call this when the server reports an error.
   */
  private void deleteLastMessage() {
    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
    SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
    ChatDao chatDao = new ChatDao(writableDatabase);
    chatDao.deleteByCreatedAt(localUser.getId(), lastMessageCreatedAt);
  }

  /**
   * Wave
   */
  private void sendGreeting() {
    // Sound plays only with the preference on, and vibration is 50 ms with its own preference;
    // both default to on.
    SharedPreferences sharedPreferences = getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE);
    if(soundPool != null && sharedPreferences.getBoolean("sound_toggle", true)){
      if(soundPool != null){
        soundPool.play(sendSoundId, 1f, 1f, 0, 0, 1f);
      }
    }

    if (sharedPreferences.getBoolean("vibration_toggle", true)) {
      // バイブレーション
      Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      vibrator.vibrate(50);
    }
    // After a greeting the send button replaces the greeting button.
    setSendEnabled(true);
    // The greeting is the "yo" string stored as a greeting message; onRetry later tells greetings
    // apart by this content.
    saveMessage(ChatDao.MessageType.TYPE_GREETING.toString(), getString(R.string.yo));
    reloadMessages();
    // Posting happens after the local save and reload, so the row shows at once and
    // SendGreetingTask later confirms or deletes it.
    SendGreetingTask sendGreetingTask = new SendGreetingTask(this, localUser, targetUser.getId());
    sendGreetingTask.execute(new Void[0]);
    TagManager tagManager = TagManager.getInstance(getApplicationContext());
    DataLayer dataLayer = tagManager.getDataLayer();
    dataLayer.pushEvent("greeting", DataLayer.mapOf());
    Analytics.trackEventWithAttribute("greeting", "receiver", String.valueOf(targetUser.getId()));
  }

  /**
   * Send a chat message to this user.
   */
  private void sendMessage() {
    // The trimmed length rejects input that is empty or only whitespace, but the untrimmed text is
    // what gets sent.
    int messageLength = messageInput.getText().toString().trim().length();
    if (messageLength == 0) {
      return;
    }

    String messageText = ((SpannableStringBuilder) messageInput.getText()).toString();
    // Text over the limit in code points is ignored silently and left in the field; with a limit
    // of 10, an 11-code-point message does nothing.
    if (messageText.toString().codePointCount(0, messageText.length()) > maxMessageLength) {
      return;
    }

    if (messageLength != 0) {
      // 自分側に表示
      String content = ((SpannableStringBuilder) messageInput.getText()).toString();

      saveMessage(ChatDao.MessageType.TYPE_TALK.toString(), content);
      SendChatTask sendChatTask = new SendChatTask(ChatActivity.this, localUser, targetUser.getId(), content);
      sendChatTask.execute(new Void[0]);

      // Clearing the field fires the text watcher, which recomputes the counter and the button
      // state.
      messageInput.setText(null);

      reloadMessages();


      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ChatActivity.this);

      if(soundPool != null && sharedPreferences.getBoolean("sound_toggle", true)){
      }

      TagManager tagManager = TagManager.getInstance(getApplicationContext());
      DataLayer dataLayer = tagManager.getDataLayer();
      dataLayer.pushEvent("message", DataLayer.mapOf());
      Analytics.trackEventWithAttribute("message", "receiver", String.valueOf(targetUser.getId()));
      // onBackPressed returns RESULT_OK once at least 4 messages have been sent in this screen.
      sentCount++;
      messageSent = true;
    }
  }

  /**
   * Finds the room for the pair of user ids, then counts its messages; the count drives the level
   * and the photo banner.
   */
  private int countMessages() {
    DatabaseHelper helper = DatabaseHelper.getInstance(this);
    SQLiteDatabase writableDatabase = helper.getWritableDatabase();
    ChatDao chatDao = new ChatDao(writableDatabase);
    return chatDao.getConversationCount(chatDao.findRoomId(targetUser.getId(), localUser.getId()));
  }

  /**
   * Clears every label, then puts one question, chosen below the ask_koala_count resource, into
   * one of the four labels at random. The ask_koala array must have at least that many entries.
   */
  private void showRandomQuestions() {
    askKoalaText.setText(null);
    for (int i = 0; i < 4; i++) {
        askKoalaTexts[i].setText(null);
    }
    int index = new Random().nextInt(4);
    String[] questions = getResources().getStringArray(R.array.ask_koala);
    int questionIndex = new Random().nextInt(getResources().getInteger(R.integer.ask_koala_count));
    askKoalaTexts[index].setText(questions[questionIndex]);
  }

  /**
   * Fills only askKoalaText; runKoalaStep's step 9 reads this text back and sends it.
   */
  private void showAskKoalaText() {
    for (int i = 0; i < 4; i++) {
      askKoalaTexts[i].setText(null);
    }
    String[] questions = getResources().getStringArray(R.array.ask_koala);
    int questionIndex = new Random().nextInt(getResources().getInteger(R.integer.ask_koala_count));
    askKoalaText.setText(questions[questionIndex]);
  }

  /**
   * Posted to the handler so it can be called from any thread. Afterwards both timer fields are
   * null again, so startKoalaDance can start a new run.
   */
  private void stopKoala() {
    handler.post(new Runnable() {
        @Override
        public void run() {
          if (soundPool != null) {
            soundPool.stop(danceStreamId);
          }
          if (koalaTimer != null) { koalaTimer.cancel(); }
          koalaTimer = null;
          koalaTickTask = null;
          findViewById(R.id.view_koala_tapme).setVisibility(View.VISIBLE);
          if (koalaLayout != null) {
            koalaLayout.setVisibility(View.GONE);
          }
          if (askKoalaText != null) {
            askKoalaText.setText(null);
          }
          danceButton.setImageResource(R.drawable.koala_ask_0);
        }
      });
  }

  /**
   * Nothing is sent until the user confirms; OK starts BlockUserTask, which closes this screen on
   * success.
   */
  private void showBlockDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.action_block));
    builder.setMessage(getString(R.string.block_body));
    builder.setNegativeButton(getString(R.string.Cancel), null);
    builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          BlockUserTask blockUserTask = new BlockUserTask(ChatActivity.this, localUser, targetUser);
          blockUserTask.execute(new Void[0]);
        }
      });
    builder.show();
  }

  /**
   * A stored reported_<id> key turns the dialog into a notice. Otherwise the reasons are listed,
   * and tapping one posts that reason with ReportUserTask.
   */
  private void showReportDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    SharedPreferences sharedPreferences = getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE);
    if (sharedPreferences.contains("reported_" + String.valueOf(targetUser.getId()))) {
      builder.setMessage(getString(R.string.already_reported));
      builder.setPositiveButton(getString(R.string.OK), null);
    } else {
      builder.setTitle(getString(R.string.choose_reason));
      builder.setNegativeButton(getString(R.string.Cancel), null);
      final String[] reasons = getResources().getStringArray(R.array.chat_report_reasons);
      DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which <= reasons.length) {
              new ReportUserTask(ChatActivity.this, localUser, targetUser, reasons[which]).execute(new Void[0]);
            }
          }
        };
      builder.setItems(reasons, positiveListener);
    }
    builder.show();
  }

  /*************************************
   * セットリスナ
   *************************************/
  /**
   * Callback for {@link ChatAdapter.OnRetryListener} implementation of this class, show dialog to retry or cancel send.
   *
   * @param message
   */
  @Override public void onRetry(final Message message) {
    // Item 0 retries and item 1 cancels the failed message; both first remove the stored row by
    // its creation second.
    new AlertDialog.Builder(this)
      .setItems(R.array.send_failed, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
            ChatDao chatDao = new ChatDao(writableDatabase);
            switch (which) {
              case 0:
                // Retry send message.
                chatDao.deleteByCreatedAt(localUser.getId(), message.getUpdatedAt());
                // Retry saves a new row stamped with the current second, and the resend task built
                // next keeps that stamp from lastMessageCreatedAt for when it completes and reloads.
                saveMessage(message.getType(), message.getContent());
                // Greeting versus talk is decided by content, so a talk message that equals the
                // "yo" string is resent as a greeting.
                if (message.getContent().equals(getString(R.string.yo))) {
                  new SendGreetingTask(ChatActivity.this, localUser, targetUser.getId()).execute(new Void[0]);
                } else {
                  new SendChatTask(ChatActivity.this, localUser, targetUser.getId(), message.getContent()).execute(new Void[0]);
                }
                break;
              case 1:
                // 送信取り消し
                chatDao.deleteByCreatedAt(localUser.getId(), message.getUpdatedAt());
                reloadMessages();
                break;
            }
          }
        })
      .show();
  }

  /**
   * Callback for {@link ChatAdapter.OnPictureClickListener} implementation of this class, show the picture.
   *
   * @param message Picture message that was tapped.
   */
  @Override public void onPictureClick(Message message) {
    // Marks the picture opened in the store and hides it in the model, then opens the viewer with
    // the message content.
    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
    SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
    new ChatDao(writableDatabase).markAsOpened(targetUser.getId(), message.getMessageId());
    message.setHidden(true);
    Intent intent = new Intent(this, ChatShowImageActivity.class);
    intent.putExtra("image", message.getContent());
    startActivity(intent);
    // The report tutorial appears only on the first picture ever opened.
    if (TutorialPrefs.getChatPictureFirstReport(App.getAppContext())) {
      TutorialPrefs.setChatPictureFirstReport(App.getAppContext(), false);
      CustomAlertDialog.show(
                             getSupportFragmentManager(),
                             R.string.chat_title_dialog_picture_tutorial_report,
                             0,
                             R.drawable.chat_dialog_report,
                             R.string.button_ok,
                             null);
    }
    messageList.getFirstVisiblePosition();
    messageList.getChildAt(0).getTop();
  }

  /**
   * Callback for {@link UserFetchTask.UserFetchListener} implementation of this class, update profile information display.
   *
   * @param user Fetched user model.
   */
  @Override public void onUserFetched(UserProfile user) {
    // A missing result or an id of 0 leaves the title and avatar unchanged.
    if (user == null || user.getId() == 0) {
      return;
    }
    // The avatar is replaced only when the fetched URL is non-empty, and the list is redrawn to
    // show it.
    if (!TextUtils.isEmpty(user.getAvatarUrl())) {
      targetUser.setAvatarUrl(user.getAvatarUrl());
      chatAdapter.notifyDataSetChanged();
    }
    targetUser.setName(user.getName());
    // Show the nickname in the title.
    getActionBar().setTitle(getString(R.string.title_chat) + user.getName());

    // Closes the progress HUD, if one is shown.
    ProgressHudManager.dismissUnlockedHud();
  }

  /*****************************************
   *********** ライフサイクルメソッド **********
   *****************************************/

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // All view setup happens in initViews, after super.onCreate.
    initViews();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Adds the detail_page menu items, which onOptionsItemSelected handles.
    getMenuInflater().inflate(R.menu.detail_page, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        break;
      case R.id.action_relationship:
        LevelDialogFragment levelDialogFragment = new LevelDialogFragment();
        levelDialogFragment.show(getSupportFragmentManager(), "dialog");
        // Forces the show transaction to run now, so the fragment has been added when setLevels is
        // called.
        getSupportFragmentManager().executePendingTransactions();
        levelDialogFragment.setLevels(lastLevel, countMessages());
        break;
      case R.id.action_profile:
        // Same rule as onAvatarClick: when opened from a profile, going back to it means finishing
        // this screen.
        if (fromProfile) {
          finish();
        } else {
          Intent intent = new Intent(this, ProfileActivity.class);
          intent.putExtra("target_user", targetUser);
          intent.putExtra("from_chat", true);
          startActivity(intent);
        }
        break;
      case R.id.action_block:
        // No dialog is shown while the activity is finishing; false marks the event as not
        // handled.
        if (isFinishing()) {
          return false;
        }
        showBlockDialog();
        break;

      case R.id.action_report:
        if (isFinishing()) {
          return false;
        }
        showReportDialog();
        break;

      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Unregistering a receiver that is not registered throws, hence the catch. Leaving the screen
   * also marks the conversation read and schedules reminders.
   */
  @Override protected void onPause() {
    super.onPause();
    try {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }catch(Exception e){
      e.printStackTrace();
    }
    markConversationRead(targetUser.getId());
    // The field is set to null here, which the null checks at each play site depend on, and the
    // pool is released on another thread, so a resume that builds a new pool keeps it.
    final SoundPool pausedPool = soundPool;
    soundPool = null;
    new Thread(new Runnable() {
        @Override public void run() {
          if(pausedPool != null) {
            pausedPool.release();
          }
        }
      }).start();
    AlarmScheduler.scheduleReminders(App.getAppContext());
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Permission results are forwarded to the image picker.
    imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Report the screen name to Tag Manager.
    TagManager tagManager = TagManager.getInstance(getApplicationContext());
    DataLayer dataLayer = tagManager.getDataLayer();
    // Reports the screen name again when the activity comes back from being stopped.
    dataLayer.push("screenName", "chat_view");
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Restore state for image picker.
    imagePicker.restoreState(savedInstanceState);
  }

  /**
   * Invokes when this activity is back to foreground.
   */
  @Override
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  protected void onResume() {
    super.onResume();
    // Registered here and unregistered in onPause, so broadcasts reach this screen only while it
    // is resumed.
    LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("newMessage" + getPackageName()));

    // Below Lollipop the deprecated constructor is used; newer versions build the pool with media
    // audio attributes. Both allow 13 streams.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      soundPool = new SoundPool(13, AudioManager.STREAM_MUSIC, 0);
    } else {
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build();
      soundPool = new SoundPool.Builder()
        .setAudioAttributes(audioAttributes)
        .setMaxStreams(13)
        .build();
    }
    // The three samples load in the background; calling play before a load finishes produces no
    // sound.
    if(soundPool != null) {
      sendSoundId = soundPool.load(getApplicationContext(), R.raw.sendchat, 0);
      receiveSoundId = soundPool.load(getApplicationContext(), R.raw.getchat, 0);
      danceSoundId = soundPool.load(getApplicationContext(), R.raw.dance, 0);
    }
    // The target's profile is fetched again on every resume, so the title and avatar stay current.
    UserFetchTask userFetchTask = new UserFetchTask(this, localUser, targetUser.getId(), this);
    userFetchTask.execute(new Void[0]);
    reloadMessages();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Save state for image picker.
    imagePicker.saveState(outState);
  }

  /*************************************
   *********** セットリスナ **********
   *************************************/

  @Override public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
  }

  @Override public void onScrollStateChanged(AbsListView absListView, int scrollState) {
  }
  @Override protected void onStart() {
    // The application's pusher connection is opened only if the app created one.
    super.onStart();
    if (((App) getApplication()).pusher != null) {
      ((App) getApplication()).pusher.connect();
    }

    TagManager tagManager = TagManager.getInstance(getApplicationContext());
    DataLayer dataLayer = tagManager.getDataLayer();
    dataLayer.push("screenName", "chat_view");
  }

  /**
   * Task for sending a chat to server.
   */
  private class SendChatTask extends AsyncTask {

    /**
     * The constructor's context is used for the API call; onPostExecute works with the enclosing
     * activity directly.
     */
    private Context context;
    private CurrentUser currentUser;
    /**
     * Message content.
     */
    private String message;
    private int receiverId;
    /**
     * The creation second of the row saved just before this task, kept because a later send
     * changes lastMessageCreatedAt before this reply lands.
     */
    private long messageCreatedAt = lastMessageCreatedAt;

    public SendChatTask(Context context, CurrentUser currentUser, int receiverId, String message) {
      this.context = context;
      this.currentUser = currentUser;
      this.receiverId = receiverId;
      this.message = message;
    }

    /**
     * Sends the user id, auth token, sender, receiver and message text, the ids as strings. Any
     * exception is printed and the result stays null, which the result handler then receives.
     */
    protected String doSendChat(Void... params) {
      ApiEndpoint.EndpointType bordAdUid = ApiEndpoint.EndpointType.TYPE_CHAT;
      String type = bordAdUid.toString();

      JSONObject object = new JSONObject();
      String result = null;
      try {

        object.put(RequestParam.ID.toString(), String.valueOf(currentUser.getId()));
        object.put(RequestParam.AUTH_PARAM.toString(), currentUser.getAuthToken());
        object.put(RequestParam.SENDER_ID.toString(), String.valueOf(currentUser.getId()));
        object.put(RequestParam.RECIEVER_ID.toString(), String.valueOf(receiverId));
        object.put(RequestParam.MESSAGE.toString(), message);

        // After this call, onSendChatResult reads ApiClient.serverTime to restamp the local row.
        result = ApiClient.postJsonSyncServerTime(type, object, context);
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }

      return result;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // This is a raw AsyncTask, so the typed helper is reached through casts.
      return doSendChat((Void[]) params);
    }

    /**
     * A true result from handleResponseCode means failure: the optimistic row is deleted.
     * Otherwise it is restamped with the server time. Both paths reload the list.
     */
    protected void onSendChatResult(String result) {
      super.onPostExecute(result);
      lastMessageCreatedAt = messageCreatedAt;

      if (ErrorHandler.handleResponseCode(getApplicationContext(), result)) {
        deleteLastMessage();
        reloadMessages();
        return;
      }

      updateLastMessageCreatedAt(ApiClient.serverTime);
      reloadMessages();
    }

    @Override
    protected void onPostExecute(Object result) {
      onSendChatResult((String) result);
    }
  }

  /**
   * Task for sending a greeting to server.
   */
  private class SendGreetingTask extends AsyncTask {

    private Context context;
    private CurrentUser currentUser;
    private int receiverUserId;
    /** The creation second of the greeting row saved just before this task, as in SendChatTask. */
    private long messageCreatedAt = lastMessageCreatedAt;

    public SendGreetingTask(Context context, CurrentUser currentUser, int receiverUserId) {
      this.context = context;
      this.currentUser = currentUser;
      this.receiverUserId = receiverUserId;
    }

    /**
     * Unlike the chat request, the receiver id is sent as a JSON number, and only the auth token
     * goes with it.
     */
    protected String doGreeting(Void... params) {
      ApiEndpoint.EndpointType bordAdUid = ApiEndpoint.EndpointType.TYPE_GREETING;
      String type = bordAdUid.toString();
      JSONObject object = new JSONObject();
      String result = null;
      try {
        object.put(RequestParam.AUTH_PARAM.toString(), currentUser.getAuthToken());
        object.put(RequestParam.RECEIVER_USER_ID.toString(), receiverUserId);

        // After this call, onGreetingResult reads ApiClient.serverTime to restamp the local row.
        result = ApiClient.postJsonSyncServerTime(type, object, context);
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return result;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return doGreeting((Void[]) params);
    }

    /**
     * Same contract as onSendChatResult: on success the row is restamped; on failure the row in
     * lastMessageCreatedAt is deleted; both reload.
     */
    protected void onGreetingResult(String result) {
      super.onPostExecute(result);
      lastMessageCreatedAt = messageCreatedAt;

      if (!ErrorHandler.handleResponseCode(getApplicationContext(), result)) {
        updateLastMessageCreatedAt(ApiClient.serverTime);
        reloadMessages();
        return;
      }

      deleteLastMessage();
      reloadMessages();
    }

    @Override
    protected void onPostExecute(Object result) {
      onGreetingResult((String) result);
    }
  }

  /**
   * Fetches message history after lastDatetime on a background thread, then merges it through
   * MessageSyncer.
   */
  private class LoadHistoryTask extends AsyncTask {
    private Context context;
    private CurrentUser currentUser;
    private long lastDatetime;
    public LoadHistoryTask(Context context, CurrentUser currentUser, long lastDatetime) {
      this.context = context;
      this.currentUser = currentUser;
      this.lastDatetime = lastDatetime;
    }
    /**
     * The current user's id fills both the ID and RECIEVER_ID fields. Errors while building the
     * body are ignored and the post goes ahead.
     */
    protected String doLoadHistory(Void...params) {
      String type = ApiEndpoint.EndpointType.TYPE_HISTORY_CHAT.toString();

      JSONObject object = new JSONObject();
	  try {
		object.put(RequestParam.ID.toString(), currentUser.getId());
		object.put(RequestParam.AUTH_PARAM.toString(), currentUser.getAuthToken());
		object.put(RequestParam.RECIEVER_ID.toString(), currentUser.getId());
		object.put(RequestParam.LAST_DATETIME.toString(), lastDatetime);
	  } catch(Exception e) { }

      String result = ApiClient.postJson(type, object, context);

      // A response flagged as an error becomes an empty string, which onHistoryLoaded still passes
      // to syncMessages.
      if (ErrorHandler.handleResponseCode(context, result)) {
        result = "";
      }

      return result;
    }

    protected void onHistoryLoaded(String result) {
      super.onPostExecute(result);

      boolean success = false;
      if (result != null) {
        MessageSyncer messageSyncer = new MessageSyncer(getApplicationContext());
        success = messageSyncer.syncMessages(result);
      }

      // historyRetryCount lives on the activity, so it counts across tasks; at most 4 attempts run
      // in all. After three failed retries the count reaches 3, the test fails, and the count
      // resets before a final reload.
      if (!success && historyRetryCount < 3) {
        // Retry
        historyRetryCount++;
        LoadHistoryTask loadHistoryTask = new LoadHistoryTask(context, currentUser, lastDatetime);
        loadHistoryTask.execute(new Void[0]);
      } else {
        historyRetryCount = 0;
        reloadMessages();
      }
    }

    @Override protected Object doInBackground(Object[] params) {
      return doLoadHistory((Void[]) params);
    }

    @Override protected void onPostExecute(Object result) {
      onHistoryLoaded((String) result);
    }
  }

  /**
   * Posts a block request for targetUser; on success it records the id locally and closes the
   * chat.
   */
  private class BlockUserTask extends AsyncTask {

    private Context context;
    private CurrentUser currentUser;
    private UserProfile targetUser;

    public BlockUserTask(Context context, CurrentUser currentUser, UserProfile targetUser) {
      this.context = context;
      this.currentUser = currentUser;
      this.targetUser = targetUser;
    }

    /**
     * Returns the blocked user's id as a string on success, or null when handleResponseCode flags
     * the response.
     */
    protected String doBlock(Void... params) {

      ApiEndpoint.EndpointType endpointType = ApiEndpoint.EndpointType.TYPE_ADD_BLOCK_USER;
      String message = endpointType.toString();
      JSONObject jsonObject = new JSONObject();

      try {
        jsonObject.put(RequestParam.AUTH_PARAM.toString(), currentUser.getAuthToken());
        jsonObject.put(RequestParam.BLOCKED_USER_ID.toString(), targetUser.getId());
      } catch (JSONException e) {
        e.printStackTrace();
      }

      String response = ApiClient.postJson(message, jsonObject, context);
      boolean isFailed = ErrorHandler.handleResponseCode(context, response);
      if (isFailed) {
        return null;
      } else {
        return String.valueOf(targetUser.getId());
      }
    }

    protected void onBlockResult(String uid) {
      super.onPostExecute(uid);

      // An empty or null uid means the block failed; only the HUD is closed.
      if (!TextUtils.isEmpty(uid)) {
        Analytics.trackEvent("Block");
        SharedPreferences sharedPreferences = getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Copy the stored set; the instance returned by getStringSet must not be modified.
        Set<String> blockedUsers = new HashSet<String>(sharedPreferences.getStringSet("blocked_users", new HashSet<String>()));
        blockedUsers.add(uid);
        editor.putStringSet("blocked_users", blockedUsers);
        editor.apply();
        Toast.makeText(getApplicationContext(), getString(R.string.done), Toast.LENGTH_SHORT).show();
        // Send GA report.
        TagManager tagManager = TagManager.getInstance(getApplicationContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("block", DataLayer.mapOf());
        // The chat is closed only after the id is added to blocked_users.
        finish();
      }
      ProgressHudManager.dismissUnlockedHud();
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return doBlock((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object uid) {
      onBlockResult((String) uid);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The HUD shows before the request runs, and onBlockResult closes it on both paths.
      ProgressHudManager.showHud(context);
    }
  }

  /**
   * Runs on the Timer thread. The post-increment passes the current step and moves on, so the
   * steps run 0, 1, 2 and so on.
   */
  private class KoalaTickTask extends TimerTask {
    @Override
    public void run() {
      runKoalaStep(koalaTick++);
    }
  }

  /**
   * Posts a report with the chosen reason; on success it stores a reported_<id> flag that
   * showReportDialog checks.
   */
  private class ReportUserTask extends AsyncTask {

    private Context context;
    private CurrentUser currentUser;
    private UserProfile reportedUser;
    private String reason;

    public ReportUserTask(Context context, CurrentUser currentUser, UserProfile reportedUser, String reason) {
      this.context = context;
      this.currentUser = currentUser;
      this.reportedUser = reportedUser;
      this.reason = reason;
    }

    protected String doReport(Void... params) {

      ApiEndpoint.EndpointType endpointType = ApiEndpoint.EndpointType.TYPE_REPORT_USER;
      String message = endpointType.toString();
      JSONObject jsonObject = new JSONObject();

      try {
        jsonObject.put(RequestParam.AUTH_PARAM.toString(), currentUser.getAuthToken());
        jsonObject.put(RequestParam.USER_ID.toString(), reportedUser.getId());
        jsonObject.put(RequestParam.REASON.toString(), reason);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // The raw response is returned, and onReportResult decides success with handleResponseCode.
      return ApiClient.postJson(message, jsonObject, context);
    }

    protected void onReportResult(String result) {
      super.onPostExecute(result);

      if (!ErrorHandler.handleResponseCode(getApplicationContext(), result)) {
        Toast.makeText(getApplicationContext(), getString(R.string.done), Toast.LENGTH_SHORT).show();

        // With an id of 0 the toast still shows, but no flag is stored and no event is pushed.
        if (reportedUser.getId() != 0) {
          SharedPreferences sharedPreferences = getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putBoolean("reported_" + String.valueOf(reportedUser.getId()), true);
          editor.apply();
          // Send GA report.
          TagManager tagManager = TagManager.getInstance(getApplicationContext());
          DataLayer dataLayer = tagManager.getDataLayer();
          dataLayer.pushEvent("report", DataLayer.mapOf());
        }
      }
      ProgressHudManager.dismissUnlockedHud();
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return doReport((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object uid) {
      onReportResult((String) uid);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      ProgressHudManager.showHud(context);
    }
  }

  /**
   * When opened from a profile the chat just finishes; otherwise the profile opens with from_chat
   * set.
   */
  @Override public void onAvatarClick() {
    if (fromProfile) {
      finish();
    } else {
      Intent intent = new Intent(this, ProfileActivity.class);
      intent.putExtra("target_user", targetUser);
      intent.putExtra("from_chat", true);
      startActivity(intent);
    }
  }

  /**
   * Receives the keyboard state each time setKeyboardListener sees it change.
   */
  public interface KeyboardVisibilityListener {
    void onKeyboardToggled(boolean visible);
  }

  /**
   * Treats the keyboard as open when the root view is more than 100 pixels taller than the visible
   * window frame. For example, a root of 1920 with a visible frame of 1100 gives 820, so it counts
   * as open. The listener is called only when the state flips.
   */
  public final void setKeyboardListener(final KeyboardVisibilityListener listener) {
    final View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        private final Rect windowFrame = new Rect();

        @Override
        public void onGlobalLayout() {
          contentView.getWindowVisibleDisplayFrame(windowFrame);
          boolean visible = contentView.getRootView().getHeight() - windowFrame.height() > 100;
          if (visible != keyboardVisible) {
            keyboardVisible = visible;
            listener.onKeyboardToggled(keyboardVisible);
          }
        }
      });
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The picker sees every result first; request code 1 is the confirmation screen started in
    // onImagePicked(String path).
    imagePicker.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case 1:
          // With RESULT_OK the confirmation screen must return data carrying the "path" extra.
          String imagePath = data.getStringExtra("path");
          Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
          // Scaled to fit within 640 by 640 with the aspect ratio kept; a null bitmap skips
          // sending.
          bitmap = BitmapUtils.scaleKeepAspect(bitmap, 640, 640);
          if (bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.WEBP, 80, byteArrayOutputStream);
            // The bytes sent are the native WebP encoding at quality 80; a null result sends
            // nothing.
            webpBytes = WebPFactory.nativeEncodeBitmap(bitmap, 80);
            if (webpBytes != null) {
              SendPictureTask sendPictureTask = new SendPictureTask(this, localUser, targetUser.getId(), webpBytes);
              sendPictureTask.execute(new Void[0]);
            }
          }
          break;
      default:
        break;
      }
    }
  }

  /**
   * Called with the path of the picked image.
   */
  @Override public void onImagePicked(String path) {
    Bitmap bitmap = BitmapFactory.decodeFile(path);
    if (bitmap != null) {
      if (BitmapUtils.hasQrCode(bitmap)) {
        DelayedToast.create(ChatActivity.this, "Can't send QRCode!!", 1000).schedule();
      } else {
        Intent intent = new Intent(this, ChatConfirmationImageActivity.class);
        intent.putExtra("image", path);
        startActivityForResult(intent, 1);
      }
    }
  }

  @Override public void onImagePickFailed() {

  }

  /**
   * Uploads the WebP bytes, showing the HUD from onPreExecute until onSendPictureResult closes it.
   */
  private class SendPictureTask extends AsyncTask {

    private Context context;
    private CurrentUser currentUser;
    private int receiverId;
    private byte[] pictureBytes;

    public SendPictureTask(Context context, CurrentUser currentUser, int receiverId, byte[] pictureBytes) {
      this.context = context;
      this.currentUser = currentUser;
      this.receiverId = receiverId;
      this.pictureBytes = pictureBytes;
    }

    protected String doSendPicture(Void... params) {

      ApiEndpoint.EndpointType endPoint = ApiEndpoint.EndpointType.TYPE_PICTURES;
      String type = endPoint.toString();

      String result = null;
      try {
        MultipartBuilder builder = new MultipartBuilder();
        // The builder receives the auth token, receiver_id as a string, and the picture bytes
        // under the name "hoge.webp" with the type "image/webp".
        result = ApiClient.postMultipart(type, builder
          .type(MultipartBuilder.FORM)
          .addFormDataPart(RequestParam.AUTH_PARAM.toString(), currentUser.getAuthToken())
          .addFormDataPart("receiver_id", String.valueOf(receiverId))
          .addFormDataPart(RequestParam.PICTURE.toString(), "hoge.webp", RequestBody.create(MediaType.parse("image/webp"), pictureBytes))
          .build(), context);
      } catch (Exception e) {
        e.printStackTrace();
      }

      return result;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return doSendPicture((Void[]) params);
    }

    protected void onSendPictureResult(String result) {
      super.onPostExecute(result);

      // On failure only the HUD is closed; no local message is saved.
      if (ErrorHandler.handleResponseCode(getApplicationContext(), result)) {
        ProgressHudManager.dismissUnlockedHud();
        return;
      } else {
        Analytics.trackEventWithAttribute("send_message", "type", "picture");
        SharedPreferences sharedPreferences = getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Setting send_photo stops reloadMessages from showing the photo banner again.
        editor.putBoolean("send_photo", true);
        editor.apply();
        if(TutorialPrefs.getChatPictureFirstSend(App.getAppContext())) {
          TutorialPrefs.setChatPictureFirstSend(App.getAppContext(), false);
          CustomAlertDialog.show(
                                 getSupportFragmentManager(),
                                 R.string.chat_title_dialog_picture_tutorial_send,
                                 0,
                                 R.drawable.chat_dialog_photo_sent,
                                 R.string.button_ok,
                                 null);
        }
        // The picture is recorded locally as a talk message built from a string resource, with
        // code point 128247 passed as both format arguments.
        saveMessage(ChatDao.MessageType.TYPE_TALK.toString(), getString(R.string.chat_cell_message_send_picture,
                                                                CodePoints.codePointToString(128247),
                                                                CodePoints.codePointToString(128247)));
        reloadMessages();
      }

      ProgressHudManager.dismissUnlockedHud();
    }

    @Override
    protected void onPostExecute(Object result) {
      onSendPictureResult((String) result);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      ProgressHudManager.showHud(context);
    }
  }

  @Override
  public void onBackPressed() {
    // With the menu panel open, back only closes the menus and the screen stays.
    if (menuPanel.getVisibility() == View.VISIBLE) {
      setMenuVisible(false);
      setMenuViewVisible(false);
      return;
    }
    // RESULT_OK tells the caller that at least 4 messages were sent here.
    if (sentCount >= 4) {
      setResult(RESULT_OK);
    }
    finish();
  }
  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.button_menu:
        // The menu button is handed to the image picker rather than opening menuPanel.
        imagePicker.takePicture(this);
        break;
      case R.id.button_domo:
        sendGreeting();
        break;
      case R.id.button_sendmessage:
        sendMessage();
        break;
      case R.id.button_closemenu:
        setMenuVisible(false);
        break;
      case R.id.button_ask_koala:
        setAskKoalaVisible(true);
        break;
      case R.id.view_ask_koala:
        startKoalaDance();
        break;
      case R.id.view_chat_picture_coarchmarks:
        coachmarkView.setVisibility(View.GONE);
        break;
      case R.id.button_close_recommend_photo:
        setRecommendPhotoVisible(false);
        break;
      default:
        break;
    }
  }
}
