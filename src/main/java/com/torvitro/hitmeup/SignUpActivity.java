/*
 * Collects a nickname, checks it, and registers it with the server to create the local sign-in. A
 * text watcher strips newlines and keeps a remaining-character counter up to date while the user
 * types. The sign-up button checks the trimmed name and starts RegisterTask, which shows a
 * progress HUD and posts the nickname off the main thread. Back on the main thread it parses the
 * id and auth token into the CurrentUser singleton, writes them to the .hitmeup file and the
 * hitmeup_prefs preferences that SplashActivity reads, and restarts the app from the splash
 * screen.
 */
package com.torvitro.hitmeup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvitro.hitmeup.api.Analytics;
import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.api.ApiEndpoint;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.util.ErrorHandler;
import com.torvitro.hitmeup.util2.ProgressHudManager;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Name input; initViews must run before the watcher or onClick use it.
     */
    private EditText nameField;
    /**
     * Shows how many code points remain under the name limit, and is blank while the field is
     * empty.
     */
    private TextView countLabel;
    /**
     * Set only in RegisterTask.onPostExecute from the parsed response, then read right away to
     * persist the id and token.
     */
    private CurrentUser session;


    /**
     * Initialize all views for this page.
     */
    private void initViews() {
        setContentView(R.layout.activity_signup);

        // send event to analytics
        Analytics.trackEvent("show_signup_view");

        // hide action bar
        getActionBar().hide();

        nameField = (EditText)findViewById(R.id.edit_name);
        
        countLabel = (TextView)findViewById(R.id.text_namecount);

        findViewById(R.id.button_signup).setOnClickListener(this);
        
        // The watcher is attached last, after countLabel is assigned, because onTextChanged writes
        // to that label.
        nameField.addTextChangedListener(nameWatcher);
    }
    
    
    /**
     * Watches the input text in the name field, and
     * (1) prevent newlines are entered, and
     * (2) limits number of characters for name.
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        /**
         * {@inheritDoc}
         */
        public void afterTextChanged(Editable s)
        {
            // Counts code points, so a character made of two UTF-16 chars counts once.
            int numLetters = s.toString().codePointCount(0, s.length());
            if (numLetters > 0)
            {
                // With DOTALL the dots also cross line breaks, so the whole text matches whenever
                // it holds at least one newline anywhere, such as a newline between ab and cd.
                Pattern ptn = Pattern.compile(".*\n.*", Pattern.DOTALL);
                Matcher mtch = ptn.matcher(s.toString());
                if (mtch.matches())
                {
                    // setText fires this watcher again; the stripped text has no newline, so the
                    // second pass does nothing and the recursion stops, and pressing Enter
                    // therefore also closes the keyboard.
                    nameField.setText(s.toString().replace("\n", ""));
                    InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
                }
            }
        }


        /**
         * {@inheritDoc}
         */
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }


        /**
         * {@inheritDoc}
         */
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // limit number of characters for name
            int len = getResources().getInteger(R.integer.name_limit) - s.toString().codePointCount(0, s.length());
            // Remaining count is the limit minus the code points typed; with a limit of 20, five
            // letters show 15 and 22 letters show -2.
            countLabel.setText(Integer.toString(len));
            countLabel.setTextColor(Color.parseColor("#888888"));
            if (len == getResources().getInteger(R.integer.name_limit))
            {
                // no user input for name: clear label
                countLabel.setText(null);
            }
            else if (len < 0)
            {
                // A negative remainder only turns the label red; the text is still accepted here,
                // and onClick is what rejects it.
                countLabel.setTextColor(Color.parseColor("#E9546B"));
            }
        }
    };
    

    /**
     * Registration flow: onPreExecute shows the HUD, doInBackground posts the request, and
     * onPostExecute stores the result and leaves this screen; only doInBackground runs off the
     * main thread.
     */
    private class RegisterTask extends AsyncTask<Void, Void, String>
    {
         
        private Context context;
        private String nickname;
 
        public RegisterTask(Context context, String nickname){
            super();
            this.context = context;
            this.nickname = nickname;
 
        }
 

        /**
         * Response fields i and a hold the user id and auth token, which are written into the
         * CurrentUser singleton, so the returned object is that shared instance.
         */
        private CurrentUser parseSession(String userData) {
            CurrentUser session = null;
            try {
                JSONObject signupRes = new JSONObject(userData);
                session = CurrentUser.getInstance();
                session.setId(signupRes.getInt("i"));
                session.setAuthToken(signupRes.getString("a"));
                
            } catch (JSONException e) {
                // A missing field or non-JSON body is rethrown as an unchecked exception, which
                // propagates out of onPostExecute.
                throw new RuntimeException(e);
            }
            return session;
        }

        /**
         * Runs on the background thread; any failure is printed and yields null rather than
         * throwing.
         */
        protected String register(Void... params) {
            String jsonStr = null;
            try {
 
                String urlType = ApiEndpoint.EndpointType.TYPE_REGISTRATION.toString();
                JSONObject pmtr = new JSONObject();
                pmtr.put("nickname", this.nickname);
                // Blocking network call, which is why it runs in doInBackground; its result is the
                // raw response body handed to onPostExecute.
                jsonStr = ApiClient.postJsonSyncServerTime(urlType, pmtr, this.context);
 
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return jsonStr;
        }
 
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
 
            // When ErrorHandler reports the response as an error, nothing is parsed or stored, and
            // the HUD is not dismissed on this path.
            if(ErrorHandler.handleResponseCode(getApplicationContext(), response)) {
                return;
            }
            
            session = parseSession(response);
            
            // The backup file is written only when the external storage state is MEDIA_MOUNTED,
            // while the preferences below are written in every case.
            if(isStorageMounted()){
                File hmuFile = new File(getFilesDir(), ".hitmeup");

                BufferedOutputStream bufferOut;
                try {
                    bufferOut = new BufferedOutputStream(new FileOutputStream(hmuFile));
                    // Stored as id, comma, token, so id 42 with token abc becomes 42,abc, the
                    // layout SplashActivity.loadSession splits on the comma after reading the
                    // first 32 bytes.
                    String tmStmp = String.valueOf(session.getId());
                    tmStmp += "," + session.getAuthToken();
                    byte[] byteArray = tmStmp.getBytes();
                    bufferOut.write(byteArray);
                    bufferOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
            
           
            
            // store session data in preferences
            SharedPreferences pref = getSharedPreferences("hitmeup_prefs", MODE_PRIVATE);
            // Same file and keys that SplashActivity.loadSession checks; the presence of
            // auth_token there is what marks the user as signed in on the next launch.
            SharedPreferences.Editor prefEdit = pref.edit();
            prefEdit.putInt("id", session.getId());
            prefEdit.putString("auth_token", session.getAuthToken());
            // Both counters are seeded to 3 at registration.
            prefEdit.putInt("recommend_profile_dialog", 3);
            prefEdit.putInt("count_interval_interstitial_launch", 3);
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // new values, so the SplashActivity started below reads them.
            prefEdit.apply();

            ((App)getApplication()).onUserRegistered();

            // send event to analytics
            
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // Formatted as year-month-day in the device's default time zone.
            String currentDateandTime = formatter.format(new Date());
            
            TagManager.getInstance(SignUpActivity.this.getApplicationContext()).getDataLayer()
            .pushEvent("authorize", DataLayer.mapOf("authorized_date", currentDateandTime));
            
            Analytics.trackEvent("authorize");

            // now restart from the splash screen.
            ProgressHudManager.dismissUnlockedHud();
            Intent mainIntent = new Intent(SignUpActivity.this, SplashActivity.class);
            // Restarting through SplashActivity reloads the stored session, and finish below
            // removes this screen so Back does not return to sign-up.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            finish();


        }
        
        /**
         * Looks only at the external storage state reported by Environment.
         */
        public boolean isStorageMounted(){
            // Get the external storage state
            String state = Environment.getExternalStorageState();
            
            if (Environment.MEDIA_MOUNTED.equals(state)){
                return true;
            }else{
                return false;
            }
        }
 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The HUD appears before the request and is dismissed in onPostExecute only on the
            // success path.
            ProgressHudManager.showHud(this.context);
        }
 
        @Override
        protected String doInBackground(Void... params) {
            return register(params);
        }
 
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final View v)
    {
        // The text is read on every click, before the switch on the view id.
        SpannableStringBuilder ssb = (SpannableStringBuilder)nameField.getText();
        // Trimmed, so a name of only spaces counts as empty and surrounding spaces do not count
        // toward the limit.
        String name = ssb.toString().trim();
        switch (v.getId())
        {
        case R.id.button_signup:    // signup button
            if (TextUtils.isEmpty(name))
            {
                // invalid: no name entered
                Toast.makeText(SignUpActivity.this,
                    R.string.signup_toast_error_name_empty, Toast.LENGTH_SHORT).show();
            }
            else if (name.toString().codePointCount(0, name.length()) > getResources().getInteger(R.integer.name_limit))
            {
                // invalid: name exceeds number of chars allowed
                Toast.makeText(SignUpActivity.this,
                    R.string.signup_toast_error_name_over_length, Toast.LENGTH_SHORT).show();
            }
            else
            {
                // valid: all info present
                // invoke signup api
                Analytics.trackEvent("tap_signup_btn");
                
                // Each valid tap starts a new task, and it receives the trimmed name.
                RegisterTask regTask = new RegisterTask(this, name);
                regTask.execute();
            }
            break;

        default:
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A positive id and non-empty token in the CurrentUser singleton mean a session is already
        // loaded in this process, so the screen closes without inflating its views.
        if (CurrentUser.getInstance().getId() > 0
            && !TextUtils.isEmpty(CurrentUser.getInstance().getAuthToken()))
        {
            // already signed up.
            finish();
        }
        else
        {
            // initialize views
            initViews();
        }
    }
}
