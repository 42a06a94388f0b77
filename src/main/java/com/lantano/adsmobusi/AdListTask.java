/*
 * Requests a list of ads for several slots in the background, keyed by the device advertising id,
 * and reports the list or a failure to an optional callback.
 */
package com.lantano.adsmobusi;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

final class AdListTask extends AsyncTask {


	private final Context context;
    private final AdSlot[] slots;
    private final AdListCallback callback;

    public AdListTask(Context context, AdSlot[] adSlots, AdListCallback callback) {
		this.context = context;
		this.slots = adSlots;
        this.callback = callback;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
        // Building RequestParams checks the network permissions, so a missing permission throws
        // here, inside the background step.
        String advId = new RequestParams(context).getAdvertisingId();
		if (advId == null) {
            LantanoAdLog.d("Google Play Services is not installed on device");
            return null;
        }
        return AdService.fetchAdList(advId, slots);
	}

	@Override
	protected final void onPostExecute(Object o) {
		// Null, whether from a missing advertising id or from AdService, is reported as
		// onAdListFailed.
		ArrayList<AdInfo> adlist = (ArrayList<AdInfo>) o;
		super.onPostExecute(adlist);
		if (adlist != null) {
            if (callback != null) {
                callback.onAdListReceived(adlist);
            }
        } else {
            if (callback != null) {
                callback.onAdListFailed();
            }
        }
	}



}
