package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences of the review prompt: how often it was due, and whether the user still wants it.
 */
public class PrefsHelper {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("app_dialogs", Context.MODE_PRIVATE);
    }

    public static int getLaunchCount(SharedPreferences prefs) {
        return prefs.getInt("launch_count", 0);
    }

    public static void setLaunchCount(SharedPreferences.Editor editor, int launchCount) {
        editor.putInt("launch_count", launchCount);
    }

    public static boolean getOptOut(SharedPreferences prefs) {
        return prefs.getBoolean("opt_out", true);
    }

    public static void setOptOut(SharedPreferences.Editor editor, boolean optOut) {
        editor.putBoolean("opt_out", optOut);
    }
}
