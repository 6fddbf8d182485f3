/*
 * Plain stand-in for the ad service's AdRequest (the ad service is not served here). It knows no
 * device's id, so no device is taken for a test device.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdRequest {

    private AdRequest() {
    }

    /**
     * Always false here. The ad library instead compares against ids added with addTestDevice.
     */
    public boolean isTestDevice(Context context) {
        return false;
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
