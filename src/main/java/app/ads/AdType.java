/*
 * The ordinals are the numbers AdManager uses, for example CONNECTED is 1 and FREE_TIME is 5.
 */
package app.ads;

/**
 * The ad types in the order of their numbers in AdManager.
 */
public enum AdType {
    INTERSTITIAL, CONNECTED, DISCONNECTED, LOADING, TRANSITION, FREE_TIME, REWARDED
}
