/*
 * Static helpers that read device state through Android services: WebView's default user agent,
 * and whether the active network is connected and of which kind.
 */
package com.lantano.adsmobusi.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebSettings;

public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    public static String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    public static ConnectionType getConnectionWirelessType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no network, rather than failing.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // Null means no usable network; AdService.checkConnection then returns false without
        // pinging.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return null;
        }
        // Any connected type other than Wi-Fi, such as Ethernet or Bluetooth, counts as MOBILE.
        return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? ConnectionType.WIFI : ConnectionType.MOBILE;
    }
}
