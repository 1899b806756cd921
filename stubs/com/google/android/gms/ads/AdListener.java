// Stand-in for the Google Mobile Ads SDK's AdListener (ad service): a banner reports a load or a
// failed load to it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
