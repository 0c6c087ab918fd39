/* Stand-in for the AdMob SDK, which can't be had here: no ads are loaded. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
