// Stand-in for Meta Audience Network (not served here): loads answer through adstub.AdStub.
package com.facebook.ads;

public class AdSettings {
    public static String[] dataProcessingOptions;

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options;
    }
}
