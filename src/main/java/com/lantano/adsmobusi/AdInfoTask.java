/*
 * Fetches a single AdInfo for an app id off the main thread and hands the result to an optional
 * callback. The user agent is read in onPreExecute, which runs on the calling thread before
 * doInBackground, so the background step can pass it to AdService.fetchAdInfo.
 */
package com.lantano.adsmobusi;

import android.content.Context;
import android.os.AsyncTask;

import com.lantano.adsmobusi.utils.ConnectivityUtils;

final class AdInfoTask extends AsyncTask {

    private final Context context;
    private final String appId;
    private String userAgent;
    private final AdInfoCallback callback;

    public AdInfoTask(Context context, String appId, AdInfoCallback callback) {
        this.context = context;
        this.appId = appId;
        this.callback = callback;
    }

    @Override
    protected final void onPreExecute() {
        userAgent = ConnectivityUtils.getUserAgent(context);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        RequestParams requestParams = new RequestParams(context);
        // Without an advertising id no request is made, and the null result reaches onPostExecute
        // as a failure.
        if (requestParams.getAdvertisingId() == null) {
            LantanoAdLog.d("Google Play Services is not installed on device");
            return null;
        }
        return AdService.fetchAdInfo(context, userAgent, appId);
    }

    @Override
    protected final void onPostExecute(Object o) {
        // A null result, whether from the missing id or from AdService, calls onAdInfoFailed; a
        // null callback silently drops either outcome.
        AdInfo adInfo = (AdInfo) o;
        super.onPostExecute(adInfo);
        if (adInfo != null) {
            if (callback != null) {
                callback.onAdInfoReceived(adInfo);
            }
        } else {
            if (callback != null) {
                callback.onAdInfoFailed();
            }
        }
    }

}
