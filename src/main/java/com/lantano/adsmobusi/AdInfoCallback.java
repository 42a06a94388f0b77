/*
 * Receives one fetched ad, or a failure notice without detail.
 */
package com.lantano.adsmobusi;

public interface AdInfoCallback {

    void onAdInfoReceived(AdInfo adInfo);

    void onAdInfoFailed();
}
