/*
 * Loads the signed-in user's own profile in the background and copies it onto the CurrentUser
 * singleton. doInBackground posts the auth token to the "myself" endpoint through ApiClient and
 * passes the reply to applySelf on the worker thread. applySelf fills CurrentUser and saves the
 * signup time in preferences. onPostExecute then tells the listener on the main thread, and it
 * does so even when the request or parsing failed, because doInBackground always returns true.
 */
package com.torvitro.hitmeup.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.api.ApiEndpoint;
import com.torvitro.hitmeup.model.CurrentUser;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfLoadTask extends AsyncTask<Void, Void, Boolean> {

    public interface SelfLoadListener {
        void onLoaded();
    }

    private Context context;
    private CurrentUser currentUser;
    private SelfLoadListener listener;

    public SelfLoadTask(Context context, CurrentUser currentUser, SelfLoadListener listener) {
        this.context = context;
        this.currentUser = currentUser;
        this.listener = listener;
    }

    /**
     * A null reply leaves CurrentUser untouched. A missing required key throws partway through, so
     * fields set before it keep their new values while setInstance and the preference write are
     * skipped.
     */
    private void applySelf(String json) {
        if (json == null) return;
        CurrentUser user = CurrentUser.getInstance();
        SharedPreferences settings = context.getSharedPreferences("hitmeup_prefs", Context.MODE_MULTI_PROCESS);

        try {
            JSONObject profile = new JSONObject(json);
            user.setId(profile.getInt("i"));
            // A locally saved nickname or hitokoto wins over the server's "a" and "h"; the server
            // values are used only when those preference keys are absent.
            user.setName(settings.getString("nickname", profile.getString("a")));
            user.setHitokoto(settings.getString("hitokoto", profile.getString("h")));
            user.setAvatarUrl(profile.getString("au"));
            user.setLastUpdatedTime(Long.toString(profile.getLong("ua")));
            // "si" is in seconds and is cast to long before multiplying by 1000, since 2000000000
            // * 1000 would overflow an int; "kk" gives hours 1 to 24.
            CharSequence signupDate = DateFormat.format("yyyy/MM/dd kk:mm:ss", (long) profile.getInt("si") * 1000);
            user.setSignupDate((String) signupDate);
            user.setRegisterId(Long.toString(profile.getLong("si")));
            user.setGreetingCount(profile.getInt("rg"));
            user.setGender(profile.getInt("gender_type"));
            if(!profile.isNull("country"))
                user.setCountry(profile.getString("country"));

            // user is the same object getInstance returned, so this keeps the singleton pointing
            // at it.
            CurrentUser.setInstance(user);
            SharedPreferences.Editor editor = context.getSharedPreferences("hitmeup_prefs", Context.MODE_MULTI_PROCESS).edit();
            editor.putLong("signup_date", (long) profile.getInt("si"));
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String endpoint = ApiEndpoint.EndpointType.TYPE_MYSELF.toString();

        JSONObject param = new JSONObject();

        try {
            // A failure to add the token is ignored and the request is still sent.
            param.put("auth_token", currentUser.getAuthToken());
        } catch (JSONException e) {
        }

        String result = ApiClient.postJson(endpoint, param, context);
        applySelf(result);

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) listener.onLoaded();
    }
}
