/*
 * Static lookup of the advertising id through Google Play services.
 */
package com.lantano.adsmobusi.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public final class UAdUtils {

    private UAdUtils() {
    }

    /** The Google advertising id, or null when Google Play services is missing or the call fails. */
    public static String getAdvertisingUId(Context context) {
        try {
            // getAdvertisingIdInfo blocks and throws when called on the main thread, so this must
            // run on a background thread; that throw also ends up as null here.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            return null;
        }
    }
}
