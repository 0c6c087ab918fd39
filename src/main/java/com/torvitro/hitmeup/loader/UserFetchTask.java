/*
 * Fetches one user's profile by id and caches part of it locally. doInBackground posts the auth
 * token and the id to the find-by-id endpoint. When ErrorHandler does not flag the reply, it
 * parses the JSON into a UserProfile. onPostExecute runs on the main thread and saves id, name,
 * avatar, country and gender through ChatDao before calling the listener. A null result means
 * nothing is saved and the listener is not called.
 */
package com.torvitro.hitmeup.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.api.ApiEndpoint;
import com.torvitro.hitmeup.api.RequestParam;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.util.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFetchTask extends AsyncTask<Void, Void, UserProfile> {
    public interface UserFetchListener {
        void onUserFetched(UserProfile user);
    }

    private Context context;
    private CurrentUser currentUser;
    private int userId;
    private UserFetchListener listener;

    public UserFetchTask(Context context, CurrentUser currentUser, int userId, UserFetchListener listener) {
        this.context = context;
        this.currentUser = currentUser;
        this.userId = userId;
        this.listener = listener;
    }

    /**
     * Returns null for an empty object, an object without "i", or any JSONException, such as a
     * missing "a", "h", "ua", "au", "si" or "rg". A missing "country" or "gender_type" leaves the
     * UserProfile defaults of "" and 0.
     */
    private UserProfile parseUser(String json) {
        UserProfile userInfo = new UserProfile();
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.length() == 0 || !jsonObject.has("i")) {
                return null;
            }
            userInfo.setId(jsonObject.getInt("i"));
            userInfo.setName(jsonObject.getString("a"));
            userInfo.setHitokoto(jsonObject.getString("h"));
            if(!jsonObject.isNull("country"))
                userInfo.setCountry(jsonObject.getString("country"));
            if(jsonObject.has("gender_type"))
                userInfo.setGender(jsonObject.getInt("gender_type"));
            userInfo.setUpdatedAt(Long.toString(jsonObject.getLong("ua")));
            // Trimming before the setter makes a blank url such as "   " arrive as "" and count as
            // no avatar, and turns " x " into "x".
            userInfo.setAvatarUrl(jsonObject.getString("au").trim());
            // The signup time is kept as the raw seconds value, not formatted as a date.
            userInfo.setSignupDate(String.valueOf(jsonObject.getInt("si")));
            userInfo.setGreetingCount(jsonObject.getInt("rg"));

        } catch (JSONException e) {
            return null;
        }

        return userInfo;
    }

    protected UserProfile doInBackground(Void... params) {
        String endpoint = ApiEndpoint.EndpointType.TYPE_FIND_BY_ID.toString();

        JSONObject param = new JSONObject();

        try {
            param.put(RequestParam.AUTH_PARAM.toString(), currentUser.getAuthToken());
            param.put(RequestParam.ID.toString(), userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String result = ApiClient.postJson(endpoint, param, context);
        // A true result means ErrorHandler treated the reply as an error, so null is returned and
        // onPostExecute does nothing.
        if (ErrorHandler.handleResponseCode(context, result))
            return null;

        return parseUser(result);
    }

    protected void onPostExecute(UserProfile user) {
        if (user != null) {
            // This database write runs on the main thread, because onPostExecute runs there.
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

            ChatDao chatDao = new ChatDao(db);
            chatDao.saveUserInfo(user.getId(), user.getName(), user.getAvatarUrl(),
                user.getCountry(), user.getGender());

            if (listener != null) listener.onUserFetched(user);
        }
    }
}
