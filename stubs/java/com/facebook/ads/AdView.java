// Stand-in for Meta Audience Network (not served here): loads answer through adstub.AdStub.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import adstub.AdStub;

/** A banner: a plain view that reads "Ad" once loaded. */
public class AdView extends TextView implements Ad {
    private final String placementId;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
        setBackgroundColor(Color.LTGRAY);
    }

    public AdViewLoadConfig.Builder buildLoadAdConfig() {
        return new AdViewLoadConfig.Builder();
    }

    public void loadAd(AdViewLoadConfig config) {
        AdStub.load(getContext(), placementId, () -> {
            setText("Ad");
            if (config.listener != null) config.listener.onAdLoaded(this);
        }, m -> { if (config.listener != null) config.listener.onError(this, new AdError(m)); });
    }

    /**
     * Empty in this stub, unlike Audience Network, where destroy releases the banner and its
     * resources.
     */
    public void destroy() {
    }

    public static class AdViewLoadConfig {
        AdListener listener;

        public static class Builder {
            private final AdViewLoadConfig config = new AdViewLoadConfig();

            public Builder withAdListener(AdListener listener) {
                config.listener = listener;
                return this;
            }

            public AdViewLoadConfig build() {
                return config;
            }
        }
    }
}
