/*
 * Plain stand-in for the ad service's AdSize (the ad service is not served here): the one size
 * Publicidad asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /** As wide as the screen; the height in dp. */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
