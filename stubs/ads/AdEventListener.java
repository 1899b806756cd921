// Stand-in for the ad SDK's ad listener (ad service, imported as ads.AdEventListener): a banner
// reports a load or a failed load to it.
package ads;

public abstract class AdEventListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadError error) {
    }
}
