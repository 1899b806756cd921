// Stand-in for the Google Mobile Ads SDK's LoadAdError (ad service): a coded failure, 0 internal,
// 1 invalid request, 2 network, 3 no fill.
package com.google.android.gms.ads;

public final class LoadAdError {
    private final int code;

    public LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
