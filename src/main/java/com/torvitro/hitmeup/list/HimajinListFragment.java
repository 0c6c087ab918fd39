/*
 * Shows the users tab: a list whose first row is the current user's own profile, followed by the
 * users the backend returns. reload, called from MainActivity.onLoaded, runs UserListTask, which
 * rebuilds the adapter on success. A tap on row 0 opens the profile editor, and a tap on any other
 * row opens ProfileActivity. The greeting button runs GreetingTask, which on success stores the
 * greeting as a local chat message and broadcasts it.
 */
package com.torvitro.hitmeup.list;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.api.ApiEndpoint;
import com.torvitro.hitmeup.api.RequestParam;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.Message;
import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.settings.EditProfileActivity;
import com.torvitro.hitmeup.settings.ProfileActivity;
import com.torvitro.hitmeup.util.ErrorHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users tab: the current user first, then the users the backend lists.
 */
public class HimajinListFragment extends Fragment implements AdapterView.OnItemClickListener,
        HimajinListAdapter.EditListener, HimajinListAdapter.GreetingListener {

    /**
     * Created in onViewCreated; both tasks update it from onPostExecute on the main thread.
     */
    private HimajinListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_himajinlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new HimajinListAdapter(getActivity(), CurrentUser.getInstance());
        adapter.setEditListener(this);
        adapter.setGreetingListener(this);
        ListView listView = (ListView) view.findViewById(R.id.list_users);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Does nothing while the fragment is not added, since the task needs the activity as its
     * context; a reload skipped then is not retried.
     */
    public void reload() {
        if (isAdded()) {
            new UserListTask(getActivity()).execute();
        }
    }

    /**
     * Reads the backend's short keys i, a, h, au, ua and si with the getters, so a missing key
     * throws JSONException. country is optional, and gender_type defaults to 0 when absent.
     */
    private static UserProfile parseUser(JSONObject json) throws JSONException {
        UserProfile user = new UserProfile();
        user.setId(json.getInt("i"));
        user.setName(json.getString("a"));
        user.setHitokoto(json.getString("h"));
        user.setAvatarUrl(json.getString("au"));
        // Numeric timestamps are kept as decimal strings, so 1500 becomes "1500".
        user.setUpdatedAt(Long.toString(json.getLong("ua")));
        user.setSignupDate(Long.toString(json.getLong("si")));
        if (!json.isNull("country")) {
            user.setCountry(json.getString("country"));
        }
        user.setGender(json.optInt("gender_type"));
        return user;
    }

    /**
     * Builds the own row from CurrentUser. A null avatar URL becomes an empty string, and the
     * register id goes into the sign-up date field.
     */
    private static UserProfile me() {
        CurrentUser user = CurrentUser.getInstance();
        UserProfile me = new UserProfile();
        me.setId(user.getId());
        me.setName(user.getName());
        me.setHitokoto(user.getHitokoto());
        me.setAvatarUrl(user.getAvatarUrl() == null ? "" : user.getAvatarUrl());
        me.setSignupDate(user.getRegisterId());
        me.setCountry(user.getCountry());
        me.setGender(user.getGender());
        return me;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the own row that UserListTask adds first, so it opens the editor instead
        // of a profile.
        if (position == 0) {
            onEditClick();
        } else {
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.putExtra("target_user", (UserProfile) adapter.getItem(position));
            startActivity(intent);
        }
    }

    @Override
    public void onEditClick() {
        startActivity(new Intent(getActivity(), EditProfileActivity.class));
    }

    @Override
    public void onGreetingClick(UserProfile profile) {
        new GreetingTask(getActivity(), profile).execute();
    }

    /**
     * Posts the auth token to the user list endpoint in the background, then repopulates the
     * adapter on the main thread.
     */
    private class UserListTask extends AsyncTask<Void, Void, String> {
        private Context context;

        UserListTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject json = new JSONObject();
            try {
                // A JSONException is only logged, and the request is still sent with whatever keys
                // were put.
                json.put(RequestParam.AUTH_PARAM.toString(), CurrentUser.getInstance().getAuthToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ApiClient.postJson(ApiEndpoint.EndpointType.TYPE_USER_LIST.toString(), json, context);
        }

        @Override
        protected void onPostExecute(String result) {
            // A true result from handleResponseCode stops here and leaves the current list as it
            // is.
            if (ErrorHandler.handleResponseCode(context, result)) {
                return;
            }
            // The list is cleared and the own row put back before parsing. A malformed response
            // therefore still shows the current user, and a bad entry stops the loop while keeping
            // the users before it.
            adapter.clearItems();
            adapter.addItem(me());
            try {
                // Users sit under the top-level key "u" as an array of objects.
                JSONArray users = new JSONObject(result).getJSONArray("u");
                for (int i = 0; i < users.length(); i++) {
                    adapter.addItem(parseUser(users.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends a greeting; on success it is stored and announced as the profile screen does.
     */
    private class GreetingTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private UserProfile target;

        GreetingTask(Context context, UserProfile target) {
            this.context = context;
            this.target = target;
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject json = new JSONObject();
            try {
                json.put(RequestParam.AUTH_PARAM.toString(), CurrentUser.getInstance().getAuthToken());
                // The receiver is identified by its numeric id.
                json.put(RequestParam.RECEIVER_USER_ID.toString(), target.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ApiClient.postJson(ApiEndpoint.EndpointType.TYPE_GREETING.toString(), json, context);
        }

        @Override
        protected void onPostExecute(String result) {
            // Only a response that handleResponseCode does not flag records the greeting locally.
            if (!ErrorHandler.handleResponseCode(context, result)) {
                // The message is stored as already read, from the current user to the target, with
                // the yo string as its content.
                Message message = new Message();
                message.setSenderId(CurrentUser.getInstance().getId());
                message.setUserId(target.getId());
                message.setType(ChatDao.MessageType.TYPE_GREETING.toString());
                message.setContent(context.getString(R.string.yo));
                message.setRead(true);
                SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
                ChatDao chatDao = new ChatDao(db);
                chatDao.insertMessage(message, context);
                // The target's name, avatar, country and gender are saved alongside the message.
                chatDao.saveUserInfo(target.getId(), target.getName(), target.getAvatarUrl(),
                        target.getCountry(), target.getGender());
                // The action is "greeting" followed by the package name; receivers must register
                // for exactly that string.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("greeting" + context.getPackageName()));
            }
            // The list is refreshed on both success and failure.
            adapter.notifyDataSetChanged();
        }
    }
}
