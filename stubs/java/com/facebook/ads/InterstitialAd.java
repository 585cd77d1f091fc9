// Stand-in for Meta Audience Network (not served here): loads answer through adstub.AdStub.
package com.facebook.ads;

import android.content.Context;

import adstub.AdStub;

public class InterstitialAd implements Ad {
    private final Context context;
    private final String placementId;
    private boolean loaded, invalidated;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public InterstitialLoadAdConfig.Builder buildLoadAdConfig() {
        return new InterstitialLoadAdConfig.Builder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        AdStub.load(context, placementId, () -> {
            loaded = true;
            invalidated = false;
            if (listener != null) listener.onAdLoaded(this);
        }, m -> { if (listener != null) listener.onError(this, new AdError(m)); });
    }

    public boolean isAdLoaded() { return loaded; }

    /**
     * True here only after show; in Audience Network a loaded ad also turns invalidated when it
     * expires.
     */
    public boolean isAdInvalidated() { return invalidated; }

    /** Shown once: the ad is used up, and its dismissal comes later. */
    public boolean show() {
        if (!loaded || invalidated) return false;
        loaded = false;
        invalidated = true;
        if (listener != null) listener.onInterstitialDisplayed(this);
        AdStub.later(() -> { if (listener != null) listener.onInterstitialDismissed(this); });
        return true;
    }

    public static class InterstitialLoadAdConfig {
        InterstitialAdListener listener;

        public static class Builder {
            private final InterstitialLoadAdConfig config = new InterstitialLoadAdConfig();

            public Builder withAdListener(InterstitialAdListener listener) {
                config.listener = listener;
                return this;
            }

            public InterstitialLoadAdConfig build() {
                return config;
            }
        }
    }
}
