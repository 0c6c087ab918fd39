/*
 * Loads the current user's list of blocked users for a support-library loader. loadInBackground
 * calls loadUsers, which posts the user's id and auth token to the blocked-user-list endpoint. If
 * ErrorHandler flags the reply, loadUsers returns an empty list; otherwise it turns the "u" array
 * into UserProfile objects. The result is never null.
 */
package com.torvitro.hitmeup.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.api.ApiEndpoint;
import com.torvitro.hitmeup.api.RequestParam;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.util.ErrorHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListLoader extends AsyncTaskLoader {
    /**
     * Captured once when the loader is built, so if setInstance or reset later replaces the
     * singleton, this loader keeps using the earlier object.
     */
    private CurrentUser currentUser = CurrentUser.getInstance();

    public UserListLoader(Context context) {
        super(context);
    }

    /**
     * A reply that is not a JSON object or lacks "u" gives an empty list. Entries are parsed one
     * by one, so a bad entry drops only itself.
     */
    private static List<UserProfile> parseUsers(String json) {
        List<UserProfile> users = new ArrayList<>();
        JSONArray array;
        try {
            JSONObject jsonObject = new JSONObject(json);
            array = jsonObject.getJSONArray("u");
        } catch (JSONException e) {
            return users;
        }

        for (int i = 0; i < array.length(); ++i) {
            try {
                UserProfile userProfile = new UserProfile();
                JSONObject object = array.getJSONObject(i);
                userProfile.setId(object.getInt("i"));
                userProfile.setName(object.getString("a"));
                userProfile.setHitokoto(object.getString("h"));
                userProfile.setAvatarUrl(object.getString("au"));
                userProfile.setUpdatedAt(Long.toString(object.getLong("ua")));

                users.add(userProfile);
            } catch (JSONException e) {
                // an entry that lacks a field is skipped
            }
        }

        return users;
    }

    public List<UserProfile> loadUsers() {
        JSONObject param = new JSONObject();
        try {
            // Any exception while building the parameters is swallowed and the request goes out
            // with whatever was added.
            param.put(RequestParam.ID.toString(), currentUser.getId());
            param.put(RequestParam.AUTH_PARAM.toString(), currentUser.getAuthToken());
        } catch (Exception e) {
        }
        String response = ApiClient.postJson(ApiEndpoint.EndpointType.TYPE_BLOCKED_USER_LIST.toString(), param, getContext());

        if (ErrorHandler.handleResponseCode(getContext(), response))
            return new ArrayList<>();

        return parseUsers(response);
    }

    /**
     * The raw AsyncTaskLoader type makes this return Object, so callers must cast the result to
     * List<UserProfile>.
     */
    @Override
    public Object loadInBackground() {
        return loadUsers();
    }
}
