/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.lantano.adsmobusi;

import android.util.Log;

final class LantanoAdLog {

    private static final String TAG = "LantanoAd";

    static void d(String message) {
        Log.d(TAG, message);
    }
}
