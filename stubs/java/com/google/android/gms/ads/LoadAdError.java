// Stand-in for Google Mobile Ads: the error given when an ad does not load.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
