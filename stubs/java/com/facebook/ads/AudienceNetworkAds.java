// Stand-in for Meta Audience Network (not served here): loads answer through adstub.AdStub.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static boolean initialized;

    public static void initialize(Context context) {
        // Only sets a flag; the real SDK starts initializing.
        initialized = true;
    }
}
