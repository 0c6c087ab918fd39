package app.links;

import android.content.Context;
import android.content.pm.PackageManager;

public class LinkHelper {

    /**
     * The store page of the installed app.
     */
    public static String getStoreUrl(Context context) throws PackageManager.NameNotFoundException {
        // The id is the package name read back for the app's own package; if that lookup fails,
        // NameNotFoundException reaches the caller.
        return "market://details?id=" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
    }
}
