// Stand-in for Google Mobile Ads (not served here): loads answer through adstub.AdStub.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
