/*
 * Shows an incoming message for one user over the lock screen and turns the screen on. onCreate
 * posts a notification that carries only sound and vibration defaults from the stored toggles,
 * then initViews builds a three-page pager that opens on the middle card. The sender's profile
 * comes from the local database; if its name is empty, a loader fetches it from the web API,
 * caches it, and refreshes the card. Swiping toward either blank side page fades the card and
 * finishes the activity, and tapping the card opens the chat with that user.
 */
package com.torvitro.hitmeup;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.api.ApiEndpoint;
import com.torvitro.hitmeup.api.RequestParam;
import com.torvitro.hitmeup.chat.ChatActivity;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.util.ErrorHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class LockNotificationActivity extends FragmentActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * session is the signed-in user whose token the loader sends; targetUser is the sender shown
     * on the card.
     */
    private CurrentUser session;
    private UserProfile targetUser;

    private ImageLoader imageLoader;

    private ViewPager viewPager;
    private NotificationPagerAdapter pagerAdapter;

    private String title;
    /**
     * The message text shown on the card, taken from the launching intent.
     */
    private String message;

    /**
     * Created only when the local record has no name; onCreateLoader hands back this instance.
     */
    private AsyncTaskLoader<UserProfile> userLoader;

    private final LoaderManager.LoaderCallbacks<UserProfile> userCallbacks =
            new LoaderManager.LoaderCallbacks() {
                @Override
                public Loader onCreateLoader(int id, Bundle args) {
                    // UserLoader does not start itself when the loader starts, so forceLoad begins
                    // the background fetch at once.
                    userLoader.forceLoad();
                    return userLoader;
                }

                @Override
                public void onLoadFinished(Loader loader, Object data) {
                    handleUser(loader, (UserProfile) data);
                }

                private void handleUser(Loader loader, UserProfile user) {
                    // A null result from a failed request or parse changes nothing, so the card
                    // keeps "Loading..".
                    if (user == null) {
                        return;
                    }
                    SQLiteDatabase database = DatabaseHelper.getInstance(LockNotificationActivity.this).getWritableDatabase();
                    ChatDao dao = new ChatDao(database);
                    // Caches the fetched profile so the next initViews finds a name locally and
                    // skips the network.
                    dao.saveUserInfo(user.getId(), user.getName(), user.getAvatarUrl(),
                            user.getCountry(), user.getGender());

                    // Only name and avatar are copied onto the record the card reads.
                    targetUser.setName(user.getName());
                    targetUser.setAvatarUrl(user.getAvatarUrl());

                    // Because getItemPosition returns POSITION_NONE, this rebuilds the card with
                    // the new data.
                    pagerAdapter.notifyDataSetChanged();
                }

                @Override
                public void onLoaderReset(Loader loader) {

                }
            };

    /**
     * PagerAdapter setting
     */
    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // The adapter is attached before targetUser is loaded; the card is filled when the pager
        // first builds its pages.
        pagerAdapter = new NotificationPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(1);
        viewPager.setOnPageChangeListener(this);

        session = CurrentUser.getInstance();
        // The launching intent must carry extras with target_user, title and message.
        targetUser = (UserProfile) getIntent().getExtras().getSerializable("target_user");
        title = getIntent().getExtras().getString("title");
        message = getIntent().getExtras().getString("message");

        imageLoader = ImageLoader.getInstance();

        SQLiteDatabase db = DatabaseHelper.getInstance(this).getReadableDatabase();
        ChatDao dao = new ChatDao(db);
        // The local record for the same id replaces the intent's copy, and its name decides the
        // path: non-empty refreshes the card, empty starts loader 0.
        targetUser = dao.getUserInfo(targetUser.getId());
        if (!targetUser.getName().isEmpty()) {
            pagerAdapter.notifyDataSetChanged();
        } else {
            userLoader = new UserLoader(this, targetUser.getId(), session);
            getSupportLoaderManager().initLoader(0, null, userCallbacks);
        }
    }

    /**
     * Maps the API's short keys (i, a, h, au, s) onto a profile. It returns null for an empty
     * object, a missing "i", or any JSONException from a missing or mistyped field. Country is set
     * only when not null and gender only when present; the avatar URL is trimmed, and s equal to 1
     * turns the switch status on.
     */
    private static UserProfile parseUser(String data) {
        UserProfile user = new UserProfile();
        try {
            JSONObject obj = new JSONObject(data);
            if (obj.length() != 0 && obj.has("i")) {
                user.setId(obj.getInt("i"));
                user.setName(obj.getString("a"));
                user.setHitokoto(obj.getString("h"));
                if (!obj.isNull("country")) {
                    user.setCountry(obj.getString("country"));
                }
                if (obj.has("gender_type")) {
                    user.setGender(obj.getInt("gender_type"));
                }
                user.setAvatarUrl(obj.getString("au").trim());
                user.setSwitchStatus(obj.getInt("s") == 1);
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
        return user;
    }

    @Override
    public void onAttachedToWindow() {
        Window window = this.getWindow();
        // Lets the window appear over the keyguard, dismiss it, and wake the screen.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, ChatActivity.class);
        // Passes the sender exactly as received in the intent, not the database copy, and asks the
        // chat to load history.
        intent.putExtra("target_user", getIntent().getExtras().getSerializable("target_user"));
        intent.putExtra("require_history", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Set once finish is called, so later scroll callbacks do nothing.
     */
    private boolean finishing = false;

    // ViewPager onPageScrolled -> this method
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (finishing) {
            return;
        }
        // Ignore state initial
        if (position == 1 && positionOffset == 0) {
            // The pager reports position 1 with zero offset when it first settles on the card;
            // without this return the card would blink.
            return;
        }

        // Alpha follows how much of the card is visible: between page 0 and the card, offset 0.3
        // gives alpha 0.3; between the card and page 2, offset 0.3 gives 0.7.
        if (position == 0) {
            viewPager.setAlpha(positionOffset);
        } else {
            viewPager.setAlpha(1 - positionOffset);
        }
        // Finishes once the pager is within 10% of either blank page, e.g. offset 0.05 at position
        // 0 or 0.95 at position 1.
        if ((position == 0 && positionOffset < 0.1f) || (position == 1 && positionOffset > 0.9f)) {
            this.finishing = true;
            finish();
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * ViewPager動作設定用Adapter
     */
    private class NotificationPagerAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;

        public NotificationPagerAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Page 0 and page 2 are blank; page 1 is the notification card.
            return 3;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes every notifyDataSetChanged rebuild all pages, so the card shows the newest
            // name and avatar.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Blank pages get a plain View that is never added to the container; only the card is
            // added.
            View view = new View(context);
            switch (position) {
                case 0:
                    break;
                case 1:
                    view = inflater.inflate(R.layout.view_notification, null);
                    ImageView imageIcon = (ImageView) view.findViewById(R.id.image_icon);
                    TextView textName = (TextView) view.findViewById(R.id.text_name);
                    TextView textMessage = (TextView) view.findViewById(R.id.text_message);
                    // プロフィール画像のセット
                    if (!TextUtils.isEmpty(targetUser.getAvatarUrl())) {
                        imageLoader.displayImage(targetUser.getAvatarUrl(), imageIcon);
                    } else {
                        // With no avatar, the placeholder is picked by id modulo 3, e.g. id 7
                        // gives 1 and the second icon; a negative remainder falls to the third.
                        switch (targetUser.getId() % 3) {
                            case 0:
                                imageIcon.setImageDrawable(
                                        getResources().getDrawable(R.drawable.common_user_icon_null_1));
                                break;
                            case 1:
                                imageIcon.setImageDrawable(
                                        getResources().getDrawable(R.drawable.common_user_icon_null_2));
                                break;
                            default:
                                imageIcon.setImageDrawable(
                                        getResources().getDrawable(R.drawable.common_user_icon_null_3));
                                break;
                        }
                    }
                    // 名前とメッセージテキストをセット
                    if (!TextUtils.isEmpty(targetUser.getName())) {
                        textName.setText(targetUser.getName());
                    } else {
                        textName.setText("Loading..");
                    }
                    textMessage.setText(message);
                    // The whole card is clickable and leads to onClick.
                    view.findViewById(R.id.view_notification).setOnClickListener(LockNotificationActivity.this);
                    container.addView(view);
                    break;
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // フルスクリーンのフラグをセットする.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 必要ないタイトルバーを表示しない.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_lockscreennotification);

        SharedPreferences pref = getSharedPreferences("hitmeup_prefs", MODE_MULTI_PROCESS);
        // Both toggles default to on when never set.
        boolean sound = pref.getBoolean("sound_toggle", true);
        boolean vibration = pref.getBoolean("vibration_toggle", true);

        NotificationManager notiman = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        // Both toggles on gives sound and vibration; one on gives that one alone; both off leaves
        // no defaults.
        if (vibration && sound) {
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        } else {
            if (vibration) {
                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            if (sound) {
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
            }
        }
        // A fixed id of -1 means a later call replaces the earlier notification instead of adding
        // a new one.
        notiman.notify(-1, notificationBuilder.build());

        // Runs after setContentView because it looks up view_pager in the inflated layout.
        initViews();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * WebAPI:find_by_idアクセス用Loader
     */
    private static class UserLoader extends AsyncTaskLoader {
        Context context;

        private int userId;
        private CurrentUser session;

        public UserLoader(Context context, int userId, CurrentUser session) {
            super(context);
            this.userId = userId;
            this.session = session;
            this.context = context;
        }

        /**
         * Posts the session token and the user id to the find-by-id endpoint. It returns null when
         * ErrorHandler reports an error code for the response; otherwise the result is whatever
         * parseUser makes of the body, which may also be null.
         */
        public UserProfile fetchUser() {
            UserProfile result;
            String endpoint = ApiEndpoint.EndpointType.TYPE_FIND_BY_ID.toString();
            JSONObject json = new JSONObject();
            try {
                json.put(RequestParam.AUTH_PARAM.toString(), session.getAuthToken());
                json.put(RequestParam.ID.toString(), userId);
            } catch (JSONException e) {
                // A failed put is only printed; the request is still sent with whatever fields
                // were added.
                e.printStackTrace();
            }

            String response = ApiClient.postJson(endpoint, json, getContext());
            if (ErrorHandler.handleResponseCode(context, response)) {
                return null;
            }
            result = parseUser(response);
            return result;
        }

        @Override
        public Object loadInBackground() {
            return fetchUser();
        }
    }
}
