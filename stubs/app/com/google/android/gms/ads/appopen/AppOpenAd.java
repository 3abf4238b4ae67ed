package com.google.android.gms.ads.appopen;

/**
 * Stand-in for the ad SDK's app-open ad, which no registry here serves. No ad is ever loaded.
 */
public abstract class AppOpenAd {
}
