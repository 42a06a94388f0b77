/*
 * Receives the slots' ads as a list, or a bare failure notice.
 */
package com.lantano.adsmobusi;

import java.util.ArrayList;

public interface AdListCallback {

    void onAdListReceived(ArrayList<AdInfo> adList);

    void onAdListFailed();
}
