package com.lantano.adsmobusi;

import android.content.Context;
import android.os.AsyncTask;

import com.lantano.adsmobusi.utils.ConnectivityUtils;

final class ConnectionCheckTask
        extends AsyncTask {

    private Context context;

    @Override
    protected final Object doInBackground(Object[] params) {
        Context[] context = (Context[]) params;
        if (context[0] != null) {
            this.context = context[0];
            return AdService.checkConnection(this.context);
        }
        return false;
    }

    @Override
    protected final void onPostExecute(Object o) {
        if ((Boolean) o) {
            NetworkMonitor.getInstance().updateConnectionType(
                    ConnectivityUtils.getConnectionWirelessType(context));
        }
    }
}
