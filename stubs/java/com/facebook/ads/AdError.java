// Stand-in for Meta Audience Network (not served here): loads answer through adstub.AdStub.
package com.facebook.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
