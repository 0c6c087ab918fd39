/*
 * Lets the signed-in user edit their nickname, hitokoto, gender, country and avatar. initViews
 * copies the CurrentUser values into the form, and the fields gender and countryCode act as
 * working copies that the spinner and the country picker change. The OK button validates the text,
 * then sends everything in a ProfileUpdateTask; on success that task updates CurrentUser and
 * shared preferences, sends a local broadcast and closes the screen. The avatar goes separately: a
 * picked image is cropped, encoded to WebP in avatarBytes and, after the user confirms, uploaded
 * at once by an AvatarUploadLoader under loader id 0. Cancel, back and OK all use isUnchanged to
 * decide whether anything would be lost.
 */
package com.torvitro.hitmeup.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.backport.webp.WebPFactory;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.SessionActivity;
import com.torvitro.hitmeup.alert.TextAlertDialog;
import com.torvitro.hitmeup.api.Analytics;
import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.api.ApiEndpoint;
import com.torvitro.hitmeup.api.RequestParam;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.NamedValue;
import com.torvitro.hitmeup.util.ErrorHandler;
import com.torvitro.hitmeup.util2.BitmapUtils;
import com.torvitro.hitmeup.util2.CountryLoader;
import com.torvitro.hitmeup.util2.DelayedToast;
import com.torvitro.hitmeup.util2.ProgressHudManager;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.imagepicker.util.ImagePicker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click, spinner and image-picker listener; onClick tells its buttons apart by
 * view id.
 */
public class EditProfileActivity extends SessionActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        ImagePicker.Listener {
    private CurrentUser profile;
    private ImageView avatarImage;
    private ImageView avatarPlaceholder;
    private View avatarEditView;
    private EditText nameInput;
    private TextView nameCount;
    private EditText commentInput;
    private TextView commentCount;
    private Spinner genderSpinner;
    private TextView noteText;
    private View genderNoteView;
    private TextView countryText;
    /**
     * Working gender code (0, 1 or 2), tied to spinner positions 2, 1 and 0. It is compared with
     * the profile to detect a change and sent as gender_type.
     */
    private int gender;
    private ImagePicker imagePicker;
    private ImageLoader imageLoader;
    /**
     * Working country value; an empty string means none is set. It is sent as "country" and
     * compared in isUnchanged.
     */
    private String countryCode;
    /**
     * WebP bytes of the last confirmed-for-crop image; onCreateLoader reads them when the upload
     * starts, so they must be set before initLoader runs.
     */
    private byte[] avatarBytes;

    /**
     * The callbacks are raw-typed, so onLoadFinished casts the loader's Object result to the
     * String response.
     */
    private final LoaderManager.LoaderCallbacks<String> avatarLoaderCallbacks = new LoaderManager.LoaderCallbacks() {
        // A false result from ErrorHandler.handleResponseCode counts as success, and only then do
        // the toast and both analytics events run.
        public void onAvatarUploaded(Loader<String> loader, String response) {
            if (!ErrorHandler.handleResponseCode(EditProfileActivity.this, response)) {
                Toast.makeText(EditProfileActivity.this, getString(R.string.done), Toast.LENGTH_SHORT).show();
                DataLayer dataLayer = TagManager.getInstance(getApplicationContext()).getDataLayer();
                Map<String, Object> events = DataLayer.mapOf();
                dataLayer.pushEvent("avatar", events);
                Analytics.trackEvent("change_icon");
            }
            // Destroying id 0 matters: initLoader(0) on a later pick would otherwise reuse this
            // finished loader and redeliver its old result instead of uploading the new bytes. The
            // HUD is dismissed on both outcomes.
            getSupportLoaderManager().destroyLoader(0);
            ProgressHudManager.dismissUnlockedHud();
        }

        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            // This HUD stays up until onAvatarUploaded dismisses it.
            ProgressHudManager.showHud(EditProfileActivity.this);
            AvatarUploadLoader loader = new AvatarUploadLoader(EditProfileActivity.this, profile, avatarBytes);
            // AvatarUploadLoader does not override onStartLoading, so the upload starts only
            // because of this forceLoad.
            loader.forceLoad();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            onAvatarUploaded(loader, (String) o);
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    };

    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // "(?s)" lets "." span line breaks, so the pattern matches any text that contains a
            // newline. Resetting the text re-enters this watcher, but the new text has no newline,
            // so it stops after one extra pass.
            if(s.length() > 0 && s.toString().matches("(?s).*\n.*")){
                nameInput.setText(s.toString().replace("\n", ""));
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(EditProfileActivity.this.nameInput.getWindowToken(), 0);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The counter shows the characters left. With a limit of 20, 23 characters shows -3 in
            // red, 5 characters shows 15 in grey, and empty text shows 20 in grey.
            int nameLimit = getResources().getInteger(R.integer.name_limit);
            int i;
            // Grey is applied first on every change, so red remains only while the count is
            // negative.
            nameCount.setText(Integer.toString(i = nameLimit - s.length()));
            nameCount.setTextColor(Color.parseColor("#888888"));
            if(i != nameLimit) {
                switch (i < 0 ? 1 : 0) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        nameCount.setTextColor(Color.parseColor("#E9546B"));
                        break;
                    }
                }
            }
        }
    };
    /**
     * Behaves like nameWatcher, including the newline stripping, the keyboard hiding and the
     * counter, but uses comment_limit and the comment views.
     */
    private TextWatcher commentWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if(s.length() > 0 && s.toString().matches("(?s).*\n.*")){
                commentInput.setText(s.toString().replace("\n", ""));
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(EditProfileActivity.this.commentInput.getWindowToken(), 0);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Example: with a limit of 30, 31 characters gives -1 and the counter turns red.
            int commentLimit = getResources().getInteger(R.integer.comment_limit);
            int i = commentLimit - s.length();
            commentCount.setText(Integer.toString(i));
            commentCount.setTextColor(Color.parseColor("#888888"));
            if(i != commentLimit) {
                switch (i < 0 ? 1 : 0) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        commentCount.setTextColor(Color.parseColor("#E9546B"));
                        break;
                    }
                }
            }
        }
    };

    /**
     * setContentView must come before the findViewById calls. The watchers and listeners are
     * attached before populateFields, so its setText calls already fill in both counters.
     */
    private void initViews(){
        setContentView(R.layout.activity_editprofile);
        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // The mask limits the change to DISPLAY_SHOW_CUSTOM, so the custom action bar layout set
        // next is shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_setting);
        profile = CurrentUser.getInstance();
        // gender and countryCode start equal to the profile, so isUnchanged is true until the user
        // edits something.
        gender = profile.getGender();
        countryCode = profile.getCountry();
        imageLoader = ImageLoader.getInstance();

        avatarImage = (ImageView)findViewById(R.id.image_icon);
        avatarPlaceholder = (ImageView)findViewById(R.id.image_icon_null);
        avatarEditView = findViewById(R.id.view_edit);

        nameInput = (EditText)findViewById(R.id.edit_name);
        nameCount = (TextView)findViewById(R.id.text_namecount);
        commentInput = (EditText)findViewById(R.id.edit_comment);
        commentCount = (TextView)findViewById(R.id.text_commentcount);
        genderSpinner = (Spinner)findViewById(R.id.spinner_gender);
        noteText = (TextView)findViewById(R.id.text_note);
        genderNoteView = findViewById(R.id.view_gender_note);
        countryText = (TextView)findViewById(R.id.text_country);

        nameInput.addTextChangedListener(nameWatcher);
        commentInput.addTextChangedListener(commentWatcher);

        avatarImage.setOnClickListener(this);
        findViewById(R.id.view_ok).setOnClickListener(this);
        findViewById(R.id.view_cancel).setOnClickListener(this);
        genderSpinner.setOnItemSelectedListener(this);
        findViewById(R.id.view_country).setOnClickListener(this);
        // The picker reports back through onImagePicked and onImagePickFailed, because this
        // activity is registered as its listener.
        imagePicker = new ImagePicker(this);
        imagePicker.setListener(this);

        populateFields();
    }

    private void populateFields() {
        SQLiteDatabase db = DatabaseHelper.getInstance(this).getReadableDatabase();
        ChatDao chatDao = new ChatDao(db);
        // With an avatar URL, the image is loaded and the edit overlay replaces the placeholder;
        // without one, only the placeholder shows.
        if(!TextUtils.isEmpty(profile.getAvatarUrl())) {
            imageLoader.displayImage(profile.getAvatarUrl(), avatarImage);
            avatarPlaceholder.setVisibility(View.GONE);
            avatarEditView.setVisibility(View.VISIBLE);
        }
        else {
            avatarPlaceholder.setVisibility(View.VISIBLE);
            avatarEditView.setVisibility(View.GONE);
        }
        nameInput.setText(profile.getName());
        commentInput.setText(profile.getHitokoto());
        updateGenderSelection();
        updateCountryLabel();
    }

    /**
     * Maps gender code to spinner position: 0 to 2, 1 to 1, 2 to 0. Any other code leaves the
     * spinner as it is.
     */
    private void updateGenderSelection(){
        switch(gender){
            case 0:
                genderSpinner.setSelection(2);
                genderNoteView.setVisibility(View.GONE);
                break;
            case 1:
                genderSpinner.setSelection(1);
                genderNoteView.setVisibility(View.GONE);
                break;
            case 2:
                genderSpinner.setSelection(0);
                genderNoteView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the country from the profile, not from countryCode. Both an empty country and an
     * unknown one show the "secret" message; a known one shows "name - value".
     */
    private void updateCountryLabel(){
        if (TextUtils.isEmpty(profile.getCountry())) {
            countryText.setText(R.string.editprofile_message_country_secret);
        }
        else {
            NamedValue country = CountryLoader.findCountry(EditProfileActivity.this, profile.getCountry());
            if (country != null) {
                countryText.setText(country.name + " - " + country.value);
            } else {
                countryText.setText(R.string.editprofile_message_country_secret);
            }
        }
    }

    @Override
    public void onImagePicked(String src){
        // If the file cannot be decoded, the result is null and nothing happens. Images that
        // BitmapUtils.hasQrCode flags are refused with a toast delayed by 1000 ms.
        Bitmap srcBitmap = BitmapFactory.decodeFile(src);
        if(srcBitmap != null){
            if(BitmapUtils.hasQrCode(srcBitmap)){
                DelayedToast.create(this, "Can't send QRCode!!", 1000L).schedule();
            }
            else{
                // The image is fitted into a 140 by 140 box, then cropped to a circle.
                final Bitmap fitImage = BitmapUtils.circleCrop(BitmapUtils.fitToBox(srcBitmap, 140, 140));
                if(fitImage != null){
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    fitImage.compress(Bitmap.CompressFormat.WEBP, 80, os);
                    // avatarBytes is set before the dialog, so cancelling leaves these bytes in
                    // place without uploading; the next pick overwrites them.
                    avatarBytes = WebPFactory.nativeEncodeBitmap(fitImage, 80);
                    if (avatarBytes != null) {
                        new AlertDialog.Builder(this).setTitle(R.string.message_title_editprofile_image_confirmation).
                                setMessage(R.string.message_message_chat_confirmation).
                                setPositiveButton(R.string.button_setting_confirmation, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        avatarImage.setImageBitmap(fitImage);
                                        avatarPlaceholder.setVisibility(View.GONE);
                                        avatarEditView.setVisibility(View.VISIBLE);
                                        // The loader is created with the avatarBytes present at
                                        // this moment; see the destroyLoader call in
                                        // onAvatarUploaded.
                                        getSupportLoaderManager().initLoader(0, null, avatarLoaderCallbacks);
                                    }
                                }).
                                setNegativeButton(R.string.button_cancel_send_confirmation, null).
                                show();
                    }
                }
            }
        }
    }

    @Override
    public void onImagePickFailed(){
    }

    /**
     * Every result is passed to the image picker first. Request code 0 is the country picker
     * started from onClick.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        imagePicker.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            switch (requestCode) {

                case 0: {
                    // Looks up the code that the picker returned in the "code" extra.
                    NamedValue country = CountryLoader.findCountry(this, data.getStringExtra("code"));
                    if (country != null) {
                        countryText.setText(country.name + " - " + country.value);
                        // Stores country.name as the working value, while the label shows name,
                        // then value.
                        countryCode = country.name;
                        break;
                    }
                    countryText.setText(R.string.editprofile_message_country_secret);
                    // An unknown code clears the country to an empty string, the same "none" value
                    // that isUnchanged compares with the profile.
                    countryCode = "";
                    break;
                }
            }
        }
    }

    /**
     * Whether the typed name and comment and the chosen gender and country all still match the
     * profile, so leaving loses nothing.
     */
    private boolean isUnchanged(String name, String comment) {
        return TextUtils.equals(name, profile.getName()) && TextUtils.equals(comment, profile.getHitokoto())
                && profile.getGender() == gender && TextUtils.equals(profile.getCountry(), countryCode);
    }

    /**
     * Normalizes the fields the same way onClick does, so both paths agree on whether anything
     * changed. OK in the dialog closes the screen without saving.
     */
    public void onBackPressed() {
        SpannableStringBuilder nameText = (SpannableStringBuilder)this.nameInput.getText();
        // Newlines are removed before trimming, so "a\n b " becomes "a b".
        String comment = ((SpannableStringBuilder)commentInput.getText()).toString().replace("\n", "").trim();
        if(isUnchanged(nameText.toString().trim(), comment)) {
            super.onBackPressed();
        }
        else {
            new AlertDialog.Builder(this).setMessage(R.string.message_editprofile_is_notsave)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditProfileActivity.this.finish();
                        }
                    }).setNegativeButton(R.string.Cancel, null).show();
        }
    }

    /**
     * Both fields are read and normalized before the switch, so the Cancel and OK branches compare
     * the same values.
     */
    public void onClick(View view){
        final String name = ((SpannableStringBuilder)nameInput.getText()).toString().trim();
        final String comment = ((SpannableStringBuilder)commentInput.getText()).toString().replace("\n", "").trim();
        switch (view.getId()) {
            case R.id.view_cancel: {
                if(isUnchanged(name, comment)){
                    // Calls the superclass method directly, so this class's own onBackPressed
                    // check does not run again.
                    super.onBackPressed();
                }
                else {
                    new AlertDialog.Builder(this).setMessage(R.string.message_editprofile_is_notsave).
                            setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).
                            setNegativeButton(R.string.Cancel, null).
                            show();
                }
                break;
            }
            case R.id.view_ok: {
                // Checks run in order: empty name, empty comment, name too long, comment too long.
                // The first failure shows a toast and stops the save.
                if(TextUtils.isEmpty(name)){
                    Toast.makeText(this, R.string.editprofile_dialog_message_error_name_empty, Toast.LENGTH_SHORT).show();
                }
                else{
                    if(TextUtils.isEmpty(comment)){
                        Toast.makeText(this, R.string.editprofile_dialog_message_error_status_empty, Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // Example: with a name_limit of 20, a 21-character name gives -1 and is
                        // rejected.
                        int gen = getResources().getInteger(R.integer.name_limit) - name.length();
                        if(gen < 0){
                            Toast.makeText(this, R.string.editprofile_dialog_message_error_name_over_length, Toast.LENGTH_SHORT).show();
                        }
                        else{
                            if(getResources().getInteger(R.integer.comment_limit) - comment.length() < 0){
                                Toast.makeText(this, R.string.editprofile_dialog_message_error_status_over_length, Toast.LENGTH_SHORT).show();
                            }
                            else{
                                // If nothing differs from the profile, the screen closes without a
                                // network request.
                                if(isUnchanged(name, comment)){
                                    finish();
                                }
                                else{
                                    InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                                    // Gender code 0 triggers a warning first. Its positive button
                                    // only closes the dialog, so the user can still pick a gender;
                                    // "skip" saves with gender 0.
                                    if(gender == 0){
                                        final TextAlertDialog dialog = new TextAlertDialog();
                                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                        transaction.add(dialog, null);
                                        transaction.commitAllowingStateLoss();
                                        // Runs the pending add right away, so the dialog is
                                        // attached before its title, message and buttons are set.
                                        getSupportFragmentManager().executePendingTransactions();
                                        dialog.setTitle(R.string.editprofile_dialog_title_warning_not_set_gender);
                                        dialog.setMessage(R.string.editprofile_dialog_message_warning_not_set_gender);
                                        dialog.setPositiveButton(R.string.editprofile_button_choose_gender, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.setNegativeButton(R.string.editprofile_button_skip, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The name, comment, gender and countryCode values
                                                // are taken when "skip" is tapped, through the
                                                // captured finals and the activity fields.
                                                new ProfileUpdateTask(EditProfileActivity.this, profile, name, comment, gender, countryCode).execute(new Void[0]);
                                            }
                                        });
                                    }
                                    else{
                                        new ProfileUpdateTask(this, profile, name, comment, gender, countryCode).execute(new Void[0]);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case R.id.image_icon: {
                imagePicker.pickFromGallery(this);
                break;
            }
            case R.id.view_country: {
                // When no country is set, the device locale's country code is offered as the
                // starting choice. Request code 0 routes the result to onActivityResult.
                String code = countryCode;
                if(TextUtils.isEmpty(code)) {
                    code = Locale.getDefault().getCountry();
                }
                Intent intent = new Intent(this, SelectCountryActivity.class);
                intent.putExtra("code", code);
                startActivityForResult(intent, 0);
                break;
            }
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initViews();
    }

    /**
     * The inverse of updateGenderSelection: position 0 sets gender 2, position 1 sets gender 1,
     * position 2 sets gender 0.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
        switch(position){
            case 0:
                gender = 2;
                genderNoteView.setVisibility(View.GONE);
                break;
            case 1:
                gender = 1;
                genderNoteView.setVisibility(View.GONE);
                break;
            case 2:
                gender = 0;
                genderNoteView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    public void onNothingSelected(AdapterView<?> parent){

    }

    /**
     * Passes permission results to the picker, which may have requested them for gallery access.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * This and onSaveInstanceState hand the bundle to the picker so it can keep its own state
     * across recreation.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        imagePicker.restoreState(savedInstanceState);
    }

    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        imagePicker.saveState(outState);
    }

    /**
     * An inner class, so onProfileSaved can call getPackageName, show a toast on the activity and
     * finish it. Its fields hold the values captured when the save started.
     */
    private class ProfileUpdateTask extends AsyncTask {
        private Context context;
        private CurrentUser profile;
        private String nickname;
        private String hitokoto;
        private int gender;
        private String country;

        public ProfileUpdateTask(Context context, CurrentUser profile, String nickname, String hitokoto, int gender, String country) {
            this.context = context;
            this.profile = profile;
            this.nickname = nickname;
            this.hitokoto = hitokoto;
            this.gender = gender;
            this.country = country;
        }

        @Override
        protected String doInBackground(Object[] params) {
            // The params array is the Void[] passed to execute.
            return sendProfileUpdate((Void[]) params);
        }

        /**
         * Sends the auth token and all four fields as one JSON POST. Any exception is printed and
         * leaves the response null.
         */
        protected String sendProfileUpdate(Void... voids) {
            String response = null;
            String endpoint = ApiEndpoint.EndpointType.TYPE_PROFILE.toString();
            JSONObject request = new JSONObject();
            String authToken = CurrentUser.getInstance().getAuthToken();
            try {
                request.put(RequestParam.AUTH_PARAM.toString(), authToken);
                request.put("nickname", nickname);
                request.put("hitokoto", hitokoto);
                request.put("gender_type", gender);
                request.put("country", country);
                response = ApiClient.postJson(endpoint, request, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(Object o) {
            onProfileSaved((String) o);
        }

        /**
         * Success is a false result from ErrorHandler.handleResponseCode; only then is the new
         * state applied and the screen closed.
         */
        protected void onProfileSaved(String responseString) {
            super.onPostExecute(responseString);
            if (!ErrorHandler.handleResponseCode(context, responseString)) {
                // The action is "update_myself" followed by the package name; it is sent through
                // LocalBroadcastManager after the preferences are written.
                Intent updateIntent = new Intent("update_myself" + getPackageName());
                updateIntent.putExtra("nickname", nickname);
                updateIntent.putExtra("hitokoto", hitokoto);
                updateIntent.putExtra("country", country);
                // These change checks run before CurrentUser.getInstance() is updated below;
                // profile came from that same call in initViews.
                if (!TextUtils.equals(profile.getName(), nickname)) {
                    TagManager tagManager = TagManager.getInstance(context);
                    DataLayer dataLayer = tagManager.getDataLayer();
                    Map<String, Object> params = DataLayer.mapOf();
                    dataLayer.pushEvent("nickname", params);
                    Analytics.trackEventWithAttribute("change_nickname", "view", "mypage_view");
                }
                if (!TextUtils.equals(profile.getHitokoto(), hitokoto)) {
                    TagManager tagManager = TagManager.getInstance(context);
                    DataLayer dataLayer = tagManager.getDataLayer();
                    Map<String, Object> params = DataLayer.mapOf();
                    dataLayer.pushEvent("hitokoto", params);
                    Analytics.trackEventWithAttribute("change_status", "view", "mypage_view");
                }
                if (profile.getGender() != gender) {
                    TagManager tagManager = TagManager.getInstance(context);
                    DataLayer dataLayer = tagManager.getDataLayer();
                    Map<String, Object> params = DataLayer.mapOf();
                    dataLayer.pushEvent("gender", params);
                    Analytics.trackEventWithAttribute("change_gender", "view", "mypage_view");
                    // change_gender is added only when the gender differs from the stored one.
                    updateIntent.putExtra("change_gender", true);
                }
                if (!TextUtils.equals(profile.getCountry(), country)) {
                    TagManager tagManager = TagManager.getInstance(context);
                    DataLayer dataLayer = tagManager.getDataLayer();
                    Map<String, Object> params = DataLayer.mapOf();
                    dataLayer.pushEvent("country", params);
                    Analytics.trackEventWithAttribute("change_country", "view", "mypage_view");
                }
                // Writes the same four values into memory here and into shared preferences next.
                CurrentUser.getInstance().setName(nickname);
                CurrentUser.getInstance().setHitokoto(hitokoto);
                CurrentUser.getInstance().setGender(gender);
                CurrentUser.getInstance().setCountry(country);
                // Each key is written in its own edit, and apply() saves it in the background.
                SharedPreferences sharedPreferences = context.getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                sharedPreferences.edit().putString("nickname", nickname).apply();
                sharedPreferences.edit().putString("hitokoto", hitokoto).apply();
                sharedPreferences.edit().putInt("gender", gender).apply();
                sharedPreferences.edit().putString("country", country).apply();
                LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);

                Toast.makeText(EditProfileActivity.this, context.getString(R.string.done), Toast.LENGTH_SHORT).show();
                EditProfileActivity.this.finish();
            }
            // Closes the HUD that onPreExecute showed, on success and on failure.
            ProgressHudManager.dismissUnlockedHud();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            ProgressHudManager.showHud(context);
        }
    }

    /**
     * Uploads avatarBytes as a multipart form on a background thread. Its result is the raw
     * response, or null if an exception occurred.
     */
    private static class AvatarUploadLoader extends AsyncTaskLoader {
        private CurrentUser profile;
        private byte[] avatarBytes;
        private Context context;

        public AvatarUploadLoader(Context context, CurrentUser profile, byte[] avatarBytes) {
            super(context);
            this.context = context;
            this.profile = profile;
            this.avatarBytes = avatarBytes;
        }

        @Override
        public Object loadInBackground() {
            return uploadAvatar();
        }

        public String uploadAvatar() {
            String response = null;
            try {
                String endpoint = ApiEndpoint.EndpointType.TYPE_UPDATE_PROFILE_IMAGE.toString();
                // The form holds the auth token and one image/webp file part with a fixed file
                // name, built from the bytes given to the constructor.
                RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("auth_token", profile.getAuthToken()).addFormDataPart("avatar", "hoge.webp", RequestBody.create(MediaType.parse("image/webp"), avatarBytes)).build();
                response = ApiClient.postMultipart(endpoint, requestBody, getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }
    }
}
