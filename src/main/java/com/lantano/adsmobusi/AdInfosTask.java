/*
 * Fetches an array of AdInfo for one placement in the background and reports it to an optional
 * callback. The user agent is read in onPreExecute before the request starts, and the request also
 * carries the stored "company" preference and the screen width in pixels.
 */
package com.lantano.adsmobusi;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lantano.adsmobusi.utils.ConnectivityUtils;

final class AdInfosTask extends AsyncTask {

    private final Context context;
    private final String placementId;
    private String userAgent;
    private final AdInfosCallback callback;

    AdInfosTask(Context context, String placementId, AdInfosCallback callback) {
        this.context = context;
        this.placementId = placementId;
        this.callback = callback;
    }

    @Override
    protected final void onPreExecute() {
        userAgent = ConnectivityUtils.getUserAgent(context);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // A missing "company" preference is sent as an empty string, and widthPixels is the
        // current display width, so the value can change with orientation.
        return AdService.fetchAdInfos(userAgent, placementId,
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("company", ""),
                context.getResources().getDisplayMetrics().widthPixels);
    }

    @Override
    protected final void onPostExecute(Object o) {
        // A null array means the fetch failed and goes to onAdInfosFailed; an empty array still
        // counts as received.
        AdInfo[] adlist = (AdInfo[]) o;
        super.onPostExecute(adlist);
        if (adlist != null) {
            if (callback != null) {
                callback.onAdInfosReceived(adlist);
            }
        } else {
            if (callback != null) {
                callback.onAdInfosFailed();
            }
        }
    }
}
