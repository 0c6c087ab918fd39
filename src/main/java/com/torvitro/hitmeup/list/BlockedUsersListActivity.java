/*
 * Shows the current user's blocked users in a list and lets them unblock one by tapping a row. On
 * creation a UserListLoader is started through the support LoaderManager, and its result replaces
 * the contents of the users list that backs the adapter. Tapping a row asks for confirmation, then
 * runs an UnblockUserLoader that posts that user's id with the session auth token. On success the
 * id is removed from the blocked set kept in shared preferences and the list loader is forced to
 * reload. Each loader start takes a fresh loaderId, and screen names and the unblock event are
 * pushed to the Tag Manager data layer.
 */
package com.torvitro.hitmeup.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.api.ApiEndpoint;
import com.torvitro.hitmeup.api.RequestParam;
import com.torvitro.hitmeup.loader.UserListLoader;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.util.ErrorHandler;
import com.torvitro.hitmeup.util2.TimeFormatter;
import com.torvitro.hitmeup.view.AvatarView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockedUsersListActivity extends FragmentActivity {
    /**
     * Kept so the anonymous listeners and the adapter can reach the activity as a Context without
     * qualifying this.
     */
    private BlockedUsersListActivity activity;
    private CurrentUser session;

    private BlockedUsersListAdapter adapter;
    /**
     * The same list object is handed to the adapter. ArrayAdapter's clear and add therefore change
     * this list, and the adapter's own getUser reads from it too.
     */
    List<UserProfile> users = new ArrayList<UserProfile>();

    private UserListLoader blockedUsersLoader;
    private UnblockUserLoader unblockLoader;
    /**
     * Static, so the value is shared by every instance of the activity. onCreate resets it to 1
     * before the first request.
     */
    private static int page = 1;
    private static int pageSize = 15;

    // Id to identify a loader
    private int loaderId = 0;

    /**
     * Set when the initial user list is requested.
     */
    private boolean loadPending = false;
    private ListView listView;

    /**
     * Order matters here: imageLoader must be assigned before setAdapter, because getView uses it
     * as soon as rows are drawn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        session = CurrentUser.getInstance();
        rootView = LayoutInflater.from(this)
                .inflate(R.layout.blocked_users_list, null);

        adapter = new BlockedUsersListAdapter(this, R.layout.listviewcell, users);
        listView = (ListView) rootView.findViewById(android.R.id.list);

        // users was just created empty by its field initializer, so this branch runs on every
        // creation and always requests the first page.
        if (adapter.getCount() == 0) {
            // Load the initial page of users
            page = 1;
            loadPending = true;

            // The loader is built before initLoader, because onCreateLoader only starts it and
            // returns this prebuilt instance.
            blockedUsersLoader = new UserListLoader(this);

            // After a recreation initLoader hands back the kept loader instead, so the field takes
            // whichever loader the manager holds, and unblock reloads reach the callbacks.
            blockedUsersLoader = (UserListLoader) getSupportLoaderManager().initLoader(loaderId, null, blockedUsersCallbacks);
            // Bumping the id gives the next start, such as an unblock, an id of its own.
            loaderId++;
        }

        imageLoader = ImageLoader.getInstance();

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Captured as final so the dialog listener can send the tapped user's id after the
                // row click has returned.
                final int userId = adapter.getUser(position).getId();

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button starts an unblock. Cancel does nothing here,
                        // and the dialog closes on its own.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Built before restartLoader for the same reason as the list loader.
                                // restartLoader makes each confirmed tap run its own request, even
                                // when a loader kept from before a recreation has the same id.
                                unblockLoader = new UnblockUserLoader(activity, userId, session);
                                getSupportLoaderManager().restartLoader(loaderId, null, unblockCallbacks);

                                loaderId++;
                        }
                    }
                };

                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.setting_message_delete_blocked_user_dialog))
                        .setPositiveButton(R.string.button_yes, dialogListener)
                        .setNegativeButton(R.string.button_cancel, dialogListener)
                        .show();
            }
        });

        setContentView(rootView);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The action bar's Up button behaves like the back key. Every other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue =  super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    /**
     * Runs only when the activity comes back after being stopped. onStart follows it, so the
     * screen name is pushed again there.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        TagManager mTagManager = TagManager.getInstance(this.getApplicationContext());
        mTagManager.getDataLayer().push("screenName", "block_users_list");
    }

    /**
     * Pushes the screen name each time the activity becomes visible, including the first start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        TagManager mTagManager = TagManager.getInstance(this.getApplicationContext());
        DataLayer currentDatalayer = mTagManager.getDataLayer();

        currentDatalayer.push("screenName", "block_users_list");
    }

    /**
     * Performs one unblock request off the main thread. The result is the unblocked user's id as a
     * string, or null when the response handler reports an error.
     */
    private static class UnblockUserLoader extends AsyncTaskLoader<String> {
        private int blockedUserId;
        private CurrentUser session;
        Context context;

        public UnblockUserLoader(Context context, int blockedUserId, CurrentUser session) {
            super(context);
            this.blockedUserId = blockedUserId;
            this.session = session;
            this.context = context;
        }

        @Override
        public String loadInBackground() {
            return requestUnblock();
        }

        /**
         * Builds a JSON body holding the auth token and the blocked user id and posts it to the
         * delete-block endpoint. For id 42, it returns "42" when handleResponseCode returns false
         * and null otherwise. A JSONException while building the body is only printed, and the
         * post still goes out.
         */
        public String requestUnblock() {
            String url = ApiEndpoint.EndpointType.TYPE_DELETE_BLOCK_USER.toString();
            JSONObject credentials  = new JSONObject();
            String strResult = null;

            try {
                credentials.put(RequestParam.AUTH_PARAM.toString(), session.getAuthToken());
                credentials.put(RequestParam.BLOCKED_USER_ID.toString(), blockedUserId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            strResult = ApiClient.postJson(url, credentials, getContext());
            if (!ErrorHandler.handleResponseCode(context, strResult)) {
                return String.valueOf(blockedUserId);
            } else {
                return null;
            }
        }
    }

    /**
     * Callbacks for the blocked-users list. They hand back the prebuilt loader and replace the
     * adapter's contents when data arrives.
     */
    private final LoaderManager.LoaderCallbacks<List<UserProfile>> blockedUsersCallbacks =
            new LoaderManager.LoaderCallbacks<List<UserProfile>>() {

                // Clears the backing list, then refills it with the loaded users, so the list
                // shows exactly the latest result and no rows are duplicated.
                public void onUsersLoaded(Loader<List<UserProfile>> loader,
                                           List<UserProfile> data) {
                    adapter.clear();

                    for (UserProfile user : data) {
                        adapter.add(user);
                    }

                    adapter.notifyDataSetChanged();
                }

                @Override
                public Loader<List<UserProfile>> onCreateLoader(int id,
                                                          Bundle args) {
                    // Loading is started here explicitly, because the loader is returned already
                    // built and will not begin on its own.
                    blockedUsersLoader.forceLoad();
                    return blockedUsersLoader;
                }

                @Override
                public void onLoaderReset(Loader<List<UserProfile>> loader) {

                }

                @Override
                public void onLoadFinished(Loader<List<UserProfile>> loader,
                                           List<UserProfile> data) {
                    onUsersLoaded(loader, data);
                }
            };

    /**
     * Callbacks for the unblock request. Their result decides whether local state is updated.
     */
    private final LoaderManager.LoaderCallbacks<String> unblockCallbacks =
            new LoaderManager.LoaderCallbacks <String>() {

                public void onUnblocked(Loader<String> loader,
                                        String blockedUserId) {

                    // A null id means the server call failed, so the stored blocked set is left
                    // unchanged. The list is still reloaded and the event is still pushed.
                    if (blockedUserId != null) {
                        SharedPreferences prefs = getSharedPreferences("hitmeup_prefs",
                                Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The blocked ids are kept as strings under "blocked_users". A missing
                        // entry is treated as an empty set, so removing from it has no effect. A
                        // copy is changed, so the changed set is seen as new and gets written.
                        Set<String> blockedUsers = new HashSet<String>(prefs.getStringSet("blocked_users",
                                new HashSet<String>()));

                        blockedUsers.remove(blockedUserId);
                        editor.putStringSet("blocked_users", blockedUsers);
                        editor.apply();
                    }

                    // Re-runs the existing list loader so the unblocked user disappears. Its
                    // results arrive through blockedUsersCallbacks.
                    blockedUsersLoader.forceLoad();

                    TagManager mTagManager = TagManager.getInstance(getApplicationContext());
                    DataLayer currentDatalayer = mTagManager.getDataLayer();

                    currentDatalayer.pushEvent("unblock", DataLayer.mapOf());
                }

                @Override
                public Loader<String> onCreateLoader(int id,
                                                          Bundle args) {
                    unblockLoader.forceLoad();
                    return unblockLoader;
                }

                @Override
                public void onLoaderReset(Loader<String> loader) {

                }

                @Override
                public void onLoadFinished(Loader<String> loader,
                                           String blockedUserId) {
                    onUnblocked(loader, blockedUserId);
                }
            };

    /**
     * Draws each blocked user as a cell holding an avatar, name, underlined hitokoto text and
     * elapsed time. Rows are recycled through convertView.
     */
    public class BlockedUsersListAdapter extends ArrayAdapter {
        private List<UserProfile> users;
        private LayoutInflater inflater;

        public BlockedUsersListAdapter(Context context, int layoutId, List<UserProfile> users) {
            super(context, layoutId, users);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.users = users;
        }

        public UserProfile getUser(int position) {
            return users.get(position);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int i) {
            return getUser(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id, so ids are not stable across reloads.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserProfile user = this.getUser(position);
            View row = convertView;

            if (row == null) {
                row = inflater.inflate(R.layout.listviewcell, null);
            }

            ImageView iconView = (ImageView) row.findViewById(R.id.prof_icon);
            // Clears any image left over from a recycled row before a new one is loaded or picked.
            iconView.setImageBitmap(null);

            if (!user.getAvatarUrl().isEmpty()) {
                imageLoader.displayImage(user.getAvatarUrl(), iconView);
            } else {
                // Users without an avatar URL get one of three placeholder icons chosen by id. For
                // example, id 7 gives 7 % 3 = 1 and so the second icon. A negative id gives a
                // negative remainder and falls to the third.
                switch (user.getId() % 3) {
                    case 0:
                        iconView.setImageDrawable(getResources().getDrawable(R.drawable.common_user_icon_null_1));
                        break;
                    case 1:
                        iconView.setImageDrawable(getResources().getDrawable(R.drawable.common_user_icon_null_2));
                        break;
                    default:
                        iconView.setImageDrawable(getResources().getDrawable(R.drawable.common_user_icon_null_3));
                }
            }

            // Colored circle around the profile icon
            FrameLayout container = (FrameLayout)row.findViewById(R.id.icon_container);
            AvatarView avatarCircle = new AvatarView(activity,
                    activity.getResources().getColor(R.color.main));
            int sizeInDp = 44;
            // Converts 44dp to pixels, rounded to the nearest pixel. At density 2.0, 44 × 2.0 +
            // 0.5 = 88.5, which truncates to 88.
            int sizeInPx = (int) ((sizeInDp * getResources().getDisplayMetrics().density) + 0.5f);
            FrameLayout.LayoutParams avatarViewParams =
                    new FrameLayout.LayoutParams(sizeInPx, sizeInPx);
            avatarViewParams.gravity = Gravity.CENTER;
            avatarCircle.setLayoutParams(avatarViewParams);
            container.addView(avatarCircle);
            // The circle is added after the icon, so the icon is raised to stay drawn on top of
            // it.
            iconView.bringToFront();


            TextView name = (TextView) row.findViewById(R.id.name_text);
            name.setText(user.getName());

            TextView hitokoto = (TextView) row.findViewById(R.id.hitokoto_text);
            Spannable spannable = Spannable.Factory.getInstance().newSpannable(user.getHitokoto());
            CharacterStyle style = new UnderlineSpan();
            // The underline covers the whole hitokoto string, from index 0 to its length.
            spannable.setSpan(style, 0, user.getHitokoto().length(), spannable.getSpanFlags(style));
            hitokoto.setText(spannable, TextView.BufferType.SPANNABLE);

            TextView timeElapsed = (TextView) row.findViewById(R.id.time_text);
            // The updated-at value must be a numeric string, because Long.parseLong throws on
            // anything else. The number is passed to TimeFormatter as seconds.
            long timeDiffInSec = Long.parseLong(user.getUpdatedAt());
            timeElapsed.setText(TimeFormatter.formatElapsed(BlockedUsersListActivity.this, timeDiffInSec));

            ImageButton greetingButton = (ImageButton) row.findViewById(R.id.greeting_button);
            // INVISIBLE rather than GONE keeps the button's space, so the cell layout matches
            // other lists that use this cell.
            greetingButton.setVisibility(View.INVISIBLE);

            int sizeInDpCell = 88;
            float scale = getResources().getDisplayMetrics().density;
            // The row height is 88dp, truncated rather than rounded. At density 3.0 that gives
            // 264px.
            int sizeInPxCell = (int) (sizeInDpCell * scale);
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sizeInPxCell);
            row.setLayoutParams(param);

            return row;
        }
    }
    /**
     * Set in onCreate from the ImageLoader singleton and used by getView to fetch avatar URLs into
     * the icon view.
     */
    ImageLoader imageLoader;
    /**
     * The inflated blocked_users_list layout. It is used to find the ListView and is then set as
     * the content view.
     */
    View rootView;

}
