/*
 * Exposes AdView to JavaScript as a native view component named AdView. Each prop setter copies
 * one value onto the view and then calls createAdIfReady. The ad is therefore built only once both
 * the unit id and the size list are set, and it is rebuilt whenever any of those props or the
 * targeting prop is set again. The isUnmounting prop tears the ad down, and five direct event
 * names are exported for JavaScript to register.
 */
package com.pelreza.petfinder.ad;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdManager extends ViewGroupManager<AdView> {
    public static final String EVENT_AD_CLOSED = "EVENT_AD_CLOSED";
    /**
     * The constant's name and its string differ: JavaScript registers the failure event as
     * EVENT_AD_LOAD_FAILED.
     */
    public static final String EVENT_AD_FAILED_TO_LOAD = "EVENT_AD_LOAD_FAILED";
    public static final String EVENT_AD_LOADED = "EVENT_AD_LOADED";
    public static final String EVENT_AD_OPENED = "EVENT_AD_OPENED";
    public static final String EVENT_AD_SIZE_CHANGED = "EVENT_AD_SIZE_CHANGED";
    private static final String REACT_CLASS = "AdView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Accepts only keys in AdView.sizeMap, such as SIZE_BANNER. Any other string, including null,
     * raises IllegalArgumentException, which propagates out of setSizes.
     */
    private AdSize parseAdSize(String s) {
        AdSize size = (AdSize) AdView.sizeMap.get(s);
        if (size != null) {
            return size;
        }
        throw new IllegalArgumentException(s + " is not a supported sizes");
    }

    @Override
    protected AdView createViewInstance(ThemedReactContext reactContext) {
        return new AdView(reactContext);
    }

    @Override
    public void addView(AdView adView, View child, int index) {
        // Children passed from JavaScript are refused; the only child is the banner that AdView
        // adds itself.
        throw new RuntimeException("AdView cannot have subviews");
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder b = MapBuilder.builder();
        for (String event : new String[]{EVENT_AD_LOADED, EVENT_AD_FAILED_TO_LOAD, EVENT_AD_OPENED, EVENT_AD_CLOSED, EVENT_AD_SIZE_CHANGED}) {
            // Each event maps to {registrationName: event}, so JavaScript receives it through a
            // prop with the same name as the event.
            b.put(event, MapBuilder.of("registrationName", event));
        }
        return b.build();
    }

    @ReactProp(name = "isUnmounting")
    public void isUnmounting(AdView adView, boolean isUnmounting) {
        if (isUnmounting) {
            adView.destroyAdView();
        }
    }

    @ReactProp(name = "id")
    public void setId(AdView adView, String adId) {
        adView.setAdId(adId);
        adView.createAdIfReady();
    }

    @ReactProp(name = "sizes")
    public void setSizes(AdView adView, ReadableArray adSizes) {
        List<AdSize> list = new ArrayList();
        // A null array leaves the list empty. An empty list is still non-null, so it counts as set
        // for createAdIfReady.
        if (adSizes != null) {
            for (int i = 0; i < adSizes.size(); i++) {
                list.add(parseAdSize(adSizes.getString(i)));
            }
        }
        adView.setSizes(list);
        adView.createAdIfReady();
    }

    @ReactProp(name = "targetingInfo")
    public void setTargetingInfo(AdView adView, ReadableMap targetingInfo) {
        adView.setTargetingInfo(targetingInfo);
        adView.createAdIfReady();
    }
}
