// Stand-in for Google Mobile Ads (not served here): loads answer through adstub.AdStub.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(LoadAdError error) {}
    public void onAdOpened() {}
    public void onAdClicked() {}
    public void onAdClosed() {}
}
