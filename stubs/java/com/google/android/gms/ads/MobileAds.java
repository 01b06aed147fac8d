/*
 * Stand-in for Google Mobile Ads' MobileAds (the SDK is not served here): plain, no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
