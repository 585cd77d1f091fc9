// Stand-in for Meta Audience Network (not served here): loads answer through adstub.AdStub.
package com.facebook.ads;

public class AdSize {
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(250);
    public final int height;

    AdSize(int height) {
        this.height = height;
    }
}
