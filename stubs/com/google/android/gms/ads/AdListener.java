package com.google.android.gms.ads;

/**
 * Stand-in for the ads listener.
 */
public abstract class AdListener {
    /**
     * Only onAdLoaded exists here, unlike the Mobile Ads class, which also has onAdFailedToLoad
     * and onAdClosed.
     */
    public void onAdLoaded() {
    }
}
