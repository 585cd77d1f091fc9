// Stand-in for AppLovin MAX (not served here): loads answer through adstub.AdStub.
package com.applovin.mediation;

/**
 * Only getNetworkName is declared in this stub; AppLovin's MaxAd also has getters such as
 * getAdUnitId and getFormat.
 */
public interface MaxAd {
    String getNetworkName();
}
