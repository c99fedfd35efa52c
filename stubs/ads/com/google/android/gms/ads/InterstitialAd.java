// Stand-in for the ad SDK (not the real library): an interstitial that loads at once and, when
// shown, is a dialog titled "Ad" that is closed at once, as by a user who dismisses it.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private AdListener listener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            Dialog ad = new Dialog(context);
            ad.setTitle("Ad");
            ad.show();
            ad.dismiss();
            listener.onAdClosed();
        }
    }
}
