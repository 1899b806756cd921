/*
 * Wraps a Google ad manager banner in a FrameLayout so React Native can host it. Settings arrive
 * through the setters. createAdIfReady then destroys any existing banner, creates a new one with
 * the stored id and sizes, adds it as a child, and requests an ad whose custom targeting comes
 * from the targetingInfo map. A successful load is sent to JavaScript as the EVENT_AD_LOADED
 * device event, while a failure is only logged. Every requestLayout also posts an explicit measure
 * and layout of this view at its current bounds.
 */
package com.pelreza.petfinder.ad;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdView extends FrameLayout {
    /**
     * Maps the string keys published by AdManagerModule to AdSize values. The map is wrapped
     * unmodifiable, so callers cannot change the supported set.
     */
    public static final Map sizeMap;

    static {
        Map<String, AdSize> sizes = new HashMap();
        sizes.put("SIZE_BANNER", AdSize.BANNER);
        sizes.put("SIZE_FULL_BANNER", AdSize.FULL_BANNER);
        sizes.put("SIZE_LARGE_BANNER", AdSize.LARGE_BANNER);
        sizes.put("SIZE_MEDIUM_RECTANGLE", AdSize.MEDIUM_RECTANGLE);
        sizes.put("SIZE_LEADERBOARD", AdSize.LEADERBOARD);
        sizes.put("SIZE_SMART_BANNER", AdSize.SMART_BANNER);
        sizes.put("SIZE_FLUID", AdSize.FLUID);
        sizeMap = Collections.unmodifiableMap(sizes);
    }

    protected AdManagerAdView adView;
    private String adId;
    /**
     * Built once in the constructor, so the same Runnable object is posted on each requestLayout.
     */
    private final Runnable layoutRunnable;
    private List<AdSize> sizes;
    private ReadableMap targetingInfo;
    private final String viewName;

    public AdView(Context context) {
        super(context);
        this.viewName = "AdView";
        this.adId = null;
        this.sizes = null;
        this.layoutRunnable = () -> measureAndLayout();
        setForegroundGravity(Gravity.CENTER);
    }

    private String errorCodeToMessage(int errorCode) {
        // Codes 0 to 3 map to fixed text; any other code gets the generic message with the number,
        // so 7 gives "Could not get message. Unknown code: 7".
        switch (errorCode) {
            case 0:
                return "Internal Error";
            case 1:
                return "Invalid Request";
            case 2:
                return "Network error";
            case 3:
                return "No Fill";
            default:
                return "Could not get message. Unknown code: " + errorCode;
        }
    }

    private void measureAndLayout() {
        // Children are measured at the current size.
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        // Laying out with its own current edges repositions the children without moving this view.
        layout(getLeft(), getTop(), getRight(), getBottom());
    }

    private void createAndLoadAd() {
        // The previous banner is destroyed and removed first, so repeated prop updates do not
        // stack banners.
        destroyAdView();
        this.adView = new AdManagerAdView(getContext());
        // Keeps the banner's children from taking focus.
        this.adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.adView.setAdUnitId(this.adId);
        // sizes is non-null here because createAdIfReady checks it; the list is copied into an
        // array for setAdSizes.
        this.adView.setAdSizes(this.sizes.toArray(new AdSize[0]));
        addView(this.adView);
        loadAd();
    }

    private AdManagerAdRequest.Builder buildAdRequest() {
        ArrayList<String> values;
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        if (this.targetingInfo != null) {
            ReadableMapKeySetIterator it = this.targetingInfo.keySetIterator();
            while (it.hasNextKey()) {
                String key = it.nextKey();
                // Each targeting value is converted according to its JavaScript type. Numbers are
                // read with getInt, so 3.7 is sent as "3". Booleans become "true" or "false",
                // strings pass through unchanged, and arrays are read element by element as
                // strings. Null and map values are skipped.
                switch (this.targetingInfo.getType(key)) {
                    case Number:
                        builder.addCustomTargeting(key, Integer.toString(this.targetingInfo.getInt(key)));
                        break;
                    case Boolean:
                        builder.addCustomTargeting(key, Boolean.toString(this.targetingInfo.getBoolean(key)));
                        break;
                    case String:
                        builder.addCustomTargeting(key, this.targetingInfo.getString(key));
                        break;
                    case Array:
                        ReadableArray array = this.targetingInfo.getArray(key);
                        values = new ArrayList();
                        for (int i = 0; i < array.size(); i++) {
                            values.add(array.getString(i));
                        }
                        builder.addCustomTargeting(key, values);
                        break;
                    default:
                        break;
                }
            }
        }
        // Every request also carries an app_environment targeting key, added after the caller's
        // entries.
        builder.addCustomTargeting("app_environment", "org.example.shelterapp".replace(".dev", ""));
        return builder;
    }

    private void loadAd() {
        Log.d(this.viewName, toString() + " app_environment " + "org.example.shelterapp");
        Log.d(this.viewName, toString() + " " + "Loading ad " + this.adId);
        // A new listener is attached for each load. It reads adId when the callback fires, so log
        // lines show the id current at that moment.
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.e(viewName, adId + " ad failed to load. Reason: " + errorCodeToMessage(error.getCode()));
            }

            @Override
            public void onAdLoaded() {
                Log.d(viewName, adId + " ad loaded");
                // The cast needs the view to have been created with a React context, which
                // AdManager.createViewInstance supplies. The event goes out through the global
                // device event emitter with a null payload.
                emitEvent((ReactContext) AdView.this.getContext(), "EVENT_AD_LOADED", null);
            }
        });
        this.adView.loadAd(buildAdRequest().build());
    }

    private void emitEvent(ReactContext context, String eventName, WritableMap event) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, event);
    }

    protected void destroyAdView() {
        Log.d(this.viewName, "Destroying ad view");
        // adView is null until the first ad is created. This method runs before each rebuild and
        // when AdManager receives isUnmounting.
        if (this.adView != null) {
            this.adView.destroy();
            removeView(this.adView);
        }
    }

    protected void createAdIfReady() {
        // The id and the sizes must both be set. targetingInfo is optional because buildAdRequest
        // skips a null map.
        if (this.adId != null && this.sizes != null) {
            createAndLoadAd();
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // The posted runnable measures and lays out the view later on the UI thread, after the
        // current layout request.
        post(this.layoutRunnable);
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setSizes(List<AdSize> sizes) {
        this.sizes = sizes;
    }

    public void setTargetingInfo(ReadableMap targetingInfo) {
        this.targetingInfo = targetingInfo;
    }
}
