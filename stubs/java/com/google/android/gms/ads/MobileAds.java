// Stand-in for Google Mobile Ads' MobileAds: there is no ad service here, so setup does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
