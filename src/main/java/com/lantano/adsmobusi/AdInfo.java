/*
 * Immutable ad built from a JSON object's id and trackingUrl strings; a missing key throws
 * JSONException, which AdService turns into a null result.
 */
package com.lantano.adsmobusi;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdInfo {

    private final String id;
    private final String trackingUrl;

    AdInfo(JSONObject json) throws JSONException {
        this.id = json.getString("id");
        this.trackingUrl = json.getString("trackingUrl");
    }

    public final String getId() {
        return id;
    }

    public final String getTrackingUrl() {
        return trackingUrl;
    }
}
