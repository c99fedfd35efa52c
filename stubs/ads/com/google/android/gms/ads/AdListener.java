// Stand-in for the ad SDK (not the real library): told when an interstitial is closed.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}
