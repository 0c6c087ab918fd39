/*
 * Holds the signed-in user's profile and auth token as one process-wide instance, plus static
 * helpers for preferences and for wiping local data. getInstance creates the instance on first
 * use, and SelfLoadTask fills it from the server. reset clears the "hitmeup_prefs" preferences,
 * deletes a ".hitmeup" entry in the public Downloads folder and deletes the database. It then
 * resets DatabaseHelper and replaces the instance with an empty one. References taken before reset
 * still hold the old data.
 */
package com.torvitro.hitmeup.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import com.torvitro.hitmeup.App;
import com.torvitro.hitmeup.database2.DatabaseHelper;

import java.io.File;

public class CurrentUser {
    //for Myself
    private int id = 0;
    private String name = "";
    private String lastUpdatedTime = "";
    private String registerId = "";
    private String authToken = "";
    /**
     * Unlike the other strings, avatarUrl and country start as null.
     */
    private String avatarUrl;
    private String country;
    private String hitokoto = "";
    private String signupDate = "";
    private int greetingCount = 0;
    //	for self property
    private int gender = 0;

    /**
     * toString returns the column or table name, e.g. USER_ID gives "id" and TABLE_NAME gives
     * "myself".
     */
    public enum MyselfColumn {
        TABLE_NAME("myself"),
        ID("_id"),
        USER_ID("id"),
        NAME("name"),
        AUTH_TOKEN("auth_token"),
        REGISTER_ID("register_id");

        private String value;
        private MyselfColumn(String value) { this.value = value; }
        public String toString() { return value; }
    };

    public static final Uri MYSELF_URI = Uri.parse("content://com.torvitro.himaswitch/myself");

    /**
     * Public and assignable, so the value getInstance returns is whatever setInstance or reset
     * last stored.
     */
    public static CurrentUser instance;

    public static CurrentUser getInstance() {
        if (instance == null)
            instance = new CurrentUser();
        return instance;
    }

    public static void setRestoreFavorite(Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("restore_favorite", value);
        editor.apply();
    }

    public static void setInstance(CurrentUser currentUser) {
        instance = currentUser;
    }

    public static boolean isRestoreFavorite(Context context) {
        SharedPreferences settings = context.getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE);
        // When the flag was never written, the answer is true.
        return settings.getBoolean("restore_favorite", true);
    }

    public static void reset() {
        // Clear settings
        App.getAppContext().getSharedPreferences("hitmeup_prefs",
                Context.MODE_MULTI_PROCESS).edit().clear().commit();

        // Clear cache
        if (isExternalStorageMounted()) {
            // delete() returns false when the entry is absent or is a non-empty directory, and
            // that result is ignored here.
            File cacheDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File noMedia = new File(cacheDir, ".hitmeup");
            noMedia.delete();
        }

        // Clear db
        SQLiteOpenHelper dbHelper = DatabaseHelper.getInstance(App.getAppContext());
        // The name is read from the helper before resetInstance runs, so the file behind the
        // current helper is the one deleted.
        App.getAppContext().deleteDatabase(dbHelper.getDatabaseName());

        DatabaseHelper.resetInstance();

        // The fresh instance has id 0 and an empty auth token.
        instance = new CurrentUser();
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Private, so new instances come only from getInstance and reset.
     */
    private CurrentUser() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setGreetingCount(int greetingCount) {
        this.greetingCount = greetingCount;
    }

    public String getName() {
        return name;
    }

    public void setLastUpdatedTime(String lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setHitokoto(String hitokoto) {
        this.hitokoto = hitokoto;
    }

    public String getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setRegisterId(String registerId) {
        this.registerId = registerId;
    }

    public String getHitokoto() {
        return hitokoto;
    }

    public void setSignupDate(String signupDate) {
        this.signupDate = signupDate;
    }

    public int getGreetingCount() {
        return greetingCount;
    }

    public void setAvatarUrl(String avatarUrl) {
        // a single space stands for "no avatar"
        this.avatarUrl = avatarUrl.equals(" ") ? null : avatarUrl;
    }

    public String getRegisterId() {
        return registerId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getGender() {
        return gender;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Lists every field except registerId, one per line, auth token included.
     */
    public String toString() {
        String returnValue = new String();
        returnValue += "id :" + id + "\n";
        returnValue += "authToken :" + authToken + "\n";
        returnValue += "name :" + name + "\n";
        returnValue += "lastUpdatedTime : " + lastUpdatedTime + "\n";
        returnValue += "hitokoto : " + hitokoto + "\n";
        returnValue += "greetingCount : " + greetingCount + "\n";
        returnValue += "signupDate : " + signupDate + "\n";
        returnValue += "avaterUrl : " + avatarUrl + "\n";
        returnValue += "gender : " + gender + "\n";
        returnValue += "country : " + country + "\n";

        return returnValue;
    }
}
