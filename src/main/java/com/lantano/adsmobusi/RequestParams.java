/*
 * Builds the query parameters for ad requests from device state. The constructor fails at once
 * when the network permissions are missing. buildRequestParams collects app, advertising,
 * connection, carrier and optional location values under the wire keys in ParamKey, then drops
 * entries with no value. getAdvertisingId is also used by the tasks, which treat null as a reason
 * to skip the request.
 */
package com.lantano.adsmobusi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.lantano.adsmobusi.exceptions.LantanoRuntimeException;
import com.lantano.adsmobusi.utils.ConnectivityUtils;
import com.lantano.adsmobusi.utils.UAdUtils;

import java.util.ArrayList;
import java.util.Iterator;

final class RequestParams {

    private final Context context;

    public RequestParams(Context context) {
        this.context = context;

        // Any code that creates RequestParams, including the background tasks, throws
        // LantanoRuntimeException when a permission is missing.
        if (this.context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            throw new LantanoRuntimeException("Missing <uses-permission android:name=\"android.permission.INTERNET\" /> entry in the AndroidManifest.xml file");
        }

        if (this.context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            throw new LantanoRuntimeException("Missing <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" /> entry in the AndroidManifest.xml file");
        }
    }

    /**
     * Returns the pairs in insertion order; only entries whose value is null are removed, so empty
     * strings are still sent.
     */
    final ArrayList<Pair<String, String>> buildRequestParams() {
        ArrayList<Pair<String, String>> queryParams = new ArrayList<>();

        queryParams.add(new Pair<>(ParamKey.APP_ID.getValue(), context.getPackageName()));
        queryParams.add(new Pair<>(ParamKey.DEFAULT_OPTION.getValue(), "sdk_ips"));
        queryParams.add(new Pair<>(ParamKey.UAD_ID.getValue(), this.getAdvertisingId()));
        // Without a known connection type the value is null, and the entry is removed below.
        queryParams.add(new Pair<>(ParamKey.CONNECTION_TYPE.getValue(), ConnectivityUtils.getConnectionWirelessType(context) != null ? ConnectivityUtils.getConnectionWirelessType(context).getString() : null));

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The carrier code needs a ready SIM; the carrier name is also left out on CDMA phones and
        // when it is empty.
        queryParams.add(new Pair<>(ParamKey.CARRIER_CODE.getValue(), telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY ? telephonyManager.getSimOperator() : null));
        queryParams.add(new Pair<>(ParamKey.CARRIER_NAME.getValue(), (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && telephonyManager.getNetworkOperatorName() != null && !telephonyManager.getNetworkOperatorName().equalsIgnoreCase("") ? telephonyManager.getNetworkOperatorName() : null)));

        Location lastloc = null;

        boolean hasAccessFineLocation = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Location comes only from the last fix cached by the passive provider, and only with
        // fine-location permission; no update is requested, so it may be stale or missing.
        if (locationManager != null && hasAccessFineLocation && locationManager.isProviderEnabled("passive")) {
            lastloc = locationManager.getLastKnownLocation("passive");

            if (lastloc != null) {
                if (lastloc.hasAccuracy()) {
                    lastloc.getAccuracy();
                }
            }
        }

        // Latitude and longitude are added together or not at all.
        if (lastloc != null) {
            queryParams.add(new Pair<>(ParamKey.LATITUDE.getValue(), String.valueOf(lastloc.getLatitude())));
            queryParams.add(new Pair<>(ParamKey.LONGITUDE.getValue(), String.valueOf(lastloc.getLongitude())));
        }

        // Drop parameters without a value
        Iterator<Pair<String, String>> iterator = queryParams.iterator();
        while (iterator.hasNext()) {
            Pair<String, String> param = iterator.next();
            if (param.second == null) {
                iterator.remove();
            }
        }

        return queryParams;
    }

    final String getAdvertisingId() {
        return UAdUtils.getAdvertisingUId(context);
    }

    /**
     * Maps each parameter to the key name sent in the request.
     */
    enum ParamKey {

        APP_ID("appId"),
        UAD_ID("advId"),
        DEFAULT_OPTION("option"),
        CONNECTION_TYPE("connection"),
        CARRIER_CODE("carrierCode"),
        CARRIER_NAME("carrier"),
        LATITUDE("lat"),
        LONGITUDE("long");

        String value = "";

        ParamKey(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }
}
