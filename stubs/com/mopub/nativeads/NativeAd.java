/* Stand-in for a MoPub native ad, whose service can't be had here: its view is empty. */
package com.mopub.nativeads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class NativeAd {

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }

    public View createAdView(Activity activity, ViewGroup parent) {
        return new View(activity);
    }

    public void renderAdView(View view) {
    }

    public void prepare(View view) {
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
    }
}
