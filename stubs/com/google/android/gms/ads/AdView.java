package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ads banner view. No ad service is reached, so it stays an empty view.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Loads no ad here, unlike the real AdView.
     */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
