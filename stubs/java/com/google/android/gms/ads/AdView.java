// Stand-in for Google Mobile Ads (not served here): loads answer through adstub.AdStub.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import adstub.AdStub;

/** A banner: a plain view that reads "Ad" once loaded. */
public class AdView extends TextView {
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public void setAdListener(AdListener listener) { this.listener = listener; }

    /**
     * Unset size or unit id goes unchecked here; Google Mobile Ads throws unless both are set
     * first.
     */
    public void loadAd(AdRequest request) {
        AdStub.load(getContext(), adUnitId, () -> {
            setText("Ad " + (adSize == null ? "" : adSize.width + "x" + adSize.height));
            if (listener != null) listener.onAdLoaded();
        }, m -> { if (listener != null) listener.onAdFailedToLoad(new LoadAdError(m)); });
    }

    public void destroy() {
        listener = null;
    }
}
