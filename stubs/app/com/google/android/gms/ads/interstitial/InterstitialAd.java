package com.google.android.gms.ads.interstitial;

/**
 * Stand-in for the ad SDK's interstitial ad, which no registry here serves. No ad is ever loaded.
 */
public abstract class InterstitialAd {
}
