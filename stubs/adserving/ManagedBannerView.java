// Stand-in for the ad SDK's banner view (ad service, imported as adserving.ManagedBannerView): no
// ad is fetched; load() decides from what it was given: with an ad unit id and at least one size it
// reports loaded, else it reports failure code 1 (invalid request). destroy() releases the request
// and the listener, so nothing is reported after it.
package adserving;

import android.content.Context;
import android.widget.FrameLayout;

import ads.AdEventListener;
import ads.BannerSize;
import ads.LoadError;

public class ManagedBannerView extends FrameLayout {
    private String adUnitId;
    private BannerSize[] adSizes = new BannerSize[0];
    private AdEventListener listener;
    private ManagedAdRequest request;

    public ManagedBannerView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(BannerSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdListener(AdEventListener listener) {
        this.listener = listener;
    }

    public ManagedAdRequest getAdRequest() {
        return request;
    }

    public void load(ManagedAdRequest request) {
        this.request = request;
        if (listener == null) {
            return;
        }
        if (adUnitId == null || adUnitId.isEmpty() || adSizes.length == 0) {
            listener.onAdFailedToLoad(new LoadError(1));
        } else {
            listener.onAdLoaded();
        }
    }

    public void destroy() {
        listener = null;
        request = null;
    }
}
