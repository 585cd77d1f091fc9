// Stand-in for Google Mobile Ads (not served here): loads answer through adstub.AdStub.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
