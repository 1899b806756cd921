// Stand-in for the Google Mobile Ads SDK's AdManagerAdView (ad service): no ad is fetched; loadAd()
// decides from what it was given: with an ad unit id and at least one size it reports loaded, else
// it reports failure code 1 (invalid request). destroy() releases the request and the listener, so
// nothing is reported after it.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public class AdManagerAdView extends FrameLayout {
    private String adUnitId;
    private AdSize[] adSizes = new AdSize[0];
    private AdListener listener;
    private AdManagerAdRequest request;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public AdManagerAdRequest getAdRequest() {
        return request;
    }

    public void loadAd(AdManagerAdRequest request) {
        this.request = request;
        if (listener == null) {
            return;
        }
        // A missing id or size gives code 1 here; the SDK's loadAd throws instead.
        if (adUnitId == null || adUnitId.isEmpty() || adSizes.length == 0) {
            listener.onAdFailedToLoad(new LoadAdError(1));
        } else {
            listener.onAdLoaded();
        }
    }

    public void destroy() {
        listener = null;
        request = null;
    }
}
