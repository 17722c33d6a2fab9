package com.google.android.gms.ads;

/**
 * Stand-in for the ads banner sizes; -1 and -2 stand for the full width and a height that fits.
 */
public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    final int width, height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
