/*
 * Receives a placement's ads as an array, or a bare failure.
 */
package com.lantano.adsmobusi;

public interface AdInfosCallback {

    void onAdInfosReceived(AdInfo[] adInfos);

    void onAdInfosFailed();
}
