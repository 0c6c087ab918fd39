package com.torvitro.hitmeup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.torvitro.hitmeup.api.Analytics;
import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.api.ApiEndpoint;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.util.ErrorHandler;
import com.torvitro.hitmeup.util2.Notifications;
import com.torvitro.hitmeup.util2.ProgressHudManager;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The splash screen (launcher) of this app.
 * If user is already signed in, finish this activity and load MainActivity.
 * Otherwise, load StartPageActivity.
 */
public class SplashActivity extends FragmentActivity
{
	private CurrentUser session;
    private int loadAttempts = 0;
    private int favoritesPage = 1;
    
    private void initialize()
    {
        setContentView(R.layout.activity_splash);
        // AdMob - init mobile ads
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        loadSession();
        
        Analytics.getInstance();
        Analytics.context = getApplicationContext();
		Analytics.getInstance();
        Analytics.initAnalytics();
        // check if logged in
        if (session != null && !TextUtils.isEmpty(session.getAuthToken()))
        {
            Analytics.trackEventWithAttribute("launch", "uid", String.valueOf(session.getId()));

            // publish user to analytics
            Analytics.getInstance();
			Analytics.setUserAttributes(session);
            
            // register for push notifications
            Notifications.registerGcm(this);

            // download all favorites before loading next page
            syncFavorites();
        }
        else
        {
            // load next screen: either MainActivity or StartPageActivity
            goToNextScreen();
        }
    }
    
    
    private void goToNextScreen()
    {
        ProgressHudManager.dismissUnlockedHud();
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // short delay before leaving the splash screen
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                
                if (session != null && !TextUtils.isEmpty(session.getAuthToken()))

                {	  
                	
                    int id = CurrentUser.getInstance().getId();
                	// move to main screen
                	com.tracking.client.UserTracker.setAttribute("ID", id);
                	Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                	startActivity(mainIntent);
                	finish();
                }
                else
                {   
                	// move to start page: 
                	Intent signupIntent = new Intent(SplashActivity.this, StartPageActivity.class);
                	startActivity(signupIntent);
                	finish();
                }
            }
        }).start(); 
    }
    
    
    void loadSession()
    {
        // retrieve saved session if any, from shared preferences
        SharedPreferences pref = getSharedPreferences("hitmeup_prefs", MODE_PRIVATE);
        
        File hmuFile = new File(getFilesDir(), ".hitmeup");

        // check if a session is already stored as a preference
        if (pref.contains("auth_token"))
        {
            // we have a stored session.
            session = CurrentUser.getInstance();
            session.setId(pref.getInt("id", 0));
            session.setAuthToken(pref.getString("auth_token", ""));
            
            // finally, check if the hitmeup file already exists. If not, create one
            if (!hmuFile.exists() && isExternalStorageWritable())
            {
                BufferedOutputStream bufferOut;
                try
                {
                    bufferOut = new BufferedOutputStream(new FileOutputStream(hmuFile));
                    String userInfo = String.valueOf(session.getId());
                    userInfo += "," + session.getAuthToken();
                    byte[] byteArray = userInfo.getBytes();
                    bufferOut.write(byteArray);
                    bufferOut.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // session info does not exist as preference
            // check if user info is stored in hitmeup file
            

            if (isExternalStorageReadable() == false)
            {
                return;
            }
            else if (hmuFile.exists() == false)
            {
                return;
            }
            
            // read in the first 32 bytes: "[user ID],[auth_token]"

            BufferedInputStream bufferIn;

            try
            {
                bufferIn = new BufferedInputStream(new FileInputStream(hmuFile));
                byte[] readBytes = new byte[32];
                bufferIn.read(readBytes);
                String strRead = new String(readBytes);
                strRead = strRead.trim();
                bufferIn.close();
                
                // now parse these read chars to get user id & auth_token
                if (strRead.isEmpty())
                {
                    // file exists, but it is empty
                    // do nothing
                }
                else
                {
                    String[] parts = strRead.split(",");
                    session = CurrentUser.getInstance();
                    session.setId(Integer.parseInt(parts[0]));
                    session.setAuthToken(parts[1]);

                    // add session info to preferences
                    SharedPreferences.Editor prefEdit = pref.edit();
                    prefEdit.putInt("id", session.getId());
                    prefEdit.putString("auth_token", session.getAuthToken());
                    prefEdit.apply();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    

    /* Checks if external storage is available for read */
    public boolean isExternalStorageReadable()
    {
        // Get the external storage state
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            return true;
        }
        return false;
    }
    
    
    /* Checks if external storage is available for write */
    public boolean isExternalStorageWritable()
    {
        // Get the external storage state
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }
    
    
    public void syncFavorites()
    {
        loadAttempts++;
        if (CurrentUser.isRestoreFavorite(App.getAppContext()) && loadAttempts < 3)
        {
            FavoriteSyncTask favsyncTask = new FavoriteSyncTask(this, session, favoritesPage);
            favsyncTask.execute();
        }
        else
        {
            // move to next screen
            goToNextScreen();
        }
    }


    private class FavoriteSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        
        private Context context;
        private CurrentUser session;
        private int page;
        
        public FavoriteSyncTask(Context context, CurrentUser session, int page)
        {
            super();
            this.context = context;
            this.session = session;
            this.page = page;
        }
        
        
        /**
         * Parse list of users from given data.
         * @param data  user data from server
         * @return A {@link List} of {@link UserProfile} POJOs
         */
        private List<UserProfile> parseUsers(String data)
        {
            List<UserProfile> users = new ArrayList<UserProfile>();
            JSONArray jList = null;
            try
            {
                JSONObject resData = new JSONObject(data);
                if (resData.has("u"))
                {
                    SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
                    ChatDao chatDao = new ChatDao(db);
                    jList = resData.getJSONArray("u");
                    for (int i = 0; i < jList.length(); i++)
                    {
                        UserProfile user = new UserProfile();
                        JSONObject jTmp = jList.getJSONObject(i);
                        user.setId(jTmp.getInt("i"));
                        user.setName(jTmp.getString("a"));
                        user.setHitokoto(jTmp.getString("h"));
                        user.setAvatarUrl(jTmp.getString("au"));
                        user.setUpdatedAt(Long.toString(jTmp.getLong("ua")));
                        user.setSignupDate(Long.toString(jTmp.getLong("si")));
                        users.add(user);
                        if (!chatDao.isFavorite(user.getId()))
                        {
                            // local db does not have this favorite yet: save it
                            chatDao.addFavorite(user.getId());
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }
            return users;
        }


        protected Boolean fetchFavorites(Void... params)
        {
            String jsonStr = null;
            // prepare params for our api request
            String urlType = ApiEndpoint.EndpointType.TYPE_FAVORITE_LIST.toString();
            JSONObject jParams = new JSONObject();
            List<UserProfile> users = null;
            try
            {
                jParams.put("id", session.getId());
                jParams.put("auth_token", session.getAuthToken());
                jParams.put("page", page);
                jParams.put("per", 100);
            }
            catch (JSONException e)
            {
                // nothing to do. jParams will be a json string with no params.
            }
            
            // talk to api server
            jsonStr = ApiClient.postJson(urlType, jParams, this.context);
            // check for errors if any
            if (ErrorHandler.handleResponseCode(this.context, jsonStr))
            {
                // error handled: stop sync
                return false;
            }

            // no errors: parse fetched data
            users = parseUsers(jsonStr);
            if (users == null)
            {
                // a malformed page is tried again, and restore stays pending
                return false;
            }
            if (users.size() < 100)
            {
                // we didnt get max favorites per page. must have run out of favs.
                CurrentUser.setRestoreFavorite(this.context, false);
            }
            return true;
        }


        @Override
        protected void onPostExecute(Boolean retry)
        {
            super.onPostExecute(retry);
            if (retry)
            {
                // the page came in: the next page gets attempts of its own
                favoritesPage++;
                loadAttempts = 0;
            }
            syncFavorites();
        }


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            ProgressHudManager.showHud(this.context);
        }


        @Override
        protected Boolean doInBackground(Void... params)
        {
            return fetchFavorites(params);
        }
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
         
        super.onCreate(savedInstanceState);
        initialize();
        
    }


}
