/*
 * Starts the full-screen sign-up tutorial and stores first-run flags in the hitmeup_prefs file.
 * startTutorial passes the four sign-up images, the last-page button and the name signup_tutorial
 * to launchTutorial, which hands them to TutorialFullScreenActivity. The outcome returns to the
 * caller's onActivityResult under the given request code. Each flag has a setter and a getter that
 * reads a missing key as true, so a flag stays required until false is stored.
 */
package com.torvitro.hitmeup.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.settings.TutorialFullScreenActivity;

public class TutorialPrefs {

    public static void startTutorial(Activity activity, int requestCode) {
        int[] fsTutorials = {R.drawable.tutorial_1st_00, R.drawable.tutorial_1st_01, R.drawable.tutorial_1st_02,
                R.drawable.tutorial_1st_03};
        int lastButton = R.drawable.tutorial_1st_btn_03;
        String prefName = "signup_tutorial";

        TutorialPrefs.launchTutorial(activity, requestCode, fsTutorials, lastButton, prefName);
    }

    public static void launchTutorial(Activity activity, int requestCode, int[] fsTutorials, int lastButton, String prefName) {
        Intent intent = new Intent(activity, TutorialFullScreenActivity.class);
        intent.putExtra("images", fsTutorials);
        intent.putExtra("lastbutton", lastButton);
        intent.putExtra("name", prefName);
        // startActivityForResult needs an Activity rather than a plain Context; the extra keys
        // images, lastbutton and name must match what TutorialFullScreenActivity reads.
        activity.startActivityForResult(intent, requestCode);
    }

    public static void setRequireTutorial(Context context, boolean requireTutorial) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("hitmeup_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("require_tutorial", requireTutorial);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getter called right after sees the new value.
        editor.apply();
    }

    /**
     * Clearing the app's data removes the key and brings back the true default.
     */
    public static boolean getRequireTutorial(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("hitmeup_prefs",
                Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("require_tutorial", true);
    }

    /**
     * Writes the chat_picture_first_launch key; once false is stored, getChatPictureFirstLaunch
     * returns false until true is written again.
     */
    public static void setChatPictureFirstLaunch(Context context, boolean requireChatPictureDialog) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("hitmeup_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("chat_picture_first_launch", requireChatPictureDialog);
        editor.apply();
    }

    public static boolean getChatPictureFirstLaunch(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("hitmeup_prefs",
                Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("chat_picture_first_launch", true);
    }

    /**
     * Same pattern under chat_picture_first_recv; each chat picture flag has its own key, so
     * setting one leaves the others at their defaults.
     */
    public static void setChatPictureFirstRecv(Context context, boolean requireChatPictureDialog) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("hitmeup_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("chat_picture_first_recv", requireChatPictureDialog);
        editor.apply();
    }

    public static boolean getChatPictureFirstRecv(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("hitmeup_prefs",
                Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("chat_picture_first_recv", true);
    }

    /**
     * Writes chat_picture_first_send; callers must use the matching getter, since a different key
     * would read the true default instead.
     */
    public static void setChatPictureFirstSend(Context context, boolean requireChatPictureDialog) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("hitmeup_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("chat_picture_first_send", requireChatPictureDialog);
        editor.apply();
    }

    public static boolean getChatPictureFirstSend(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("hitmeup_prefs",
                Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("chat_picture_first_send", true);
    }

    /**
     * Writes chat_picture_first_report, the last of the four chat picture flags.
     */
    public static void setChatPictureFirstReport(Context context, boolean requireChatPictureDialog) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("hitmeup_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("chat_picture_first_report", requireChatPictureDialog);
        editor.apply();
    }

    public static boolean getChatPictureFirstReport(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("hitmeup_prefs",
                Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("chat_picture_first_report", true);
    }
}
