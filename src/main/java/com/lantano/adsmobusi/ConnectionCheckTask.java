/*
 * Checks connectivity in the background and, when the check succeeds, pushes the current wireless
 * connection type to NetworkMonitor on the main thread.
 */
package com.lantano.adsmobusi;

import android.content.Context;
import android.os.AsyncTask;

import com.lantano.adsmobusi.utils.ConnectivityUtils;

final class ConnectionCheckTask
        extends AsyncTask {

    private Context context;

    @Override
    protected final Object doInBackground(Object[] params) {
        // The task must be executed with a Context as its first parameter; a null context makes
        // the result false, so onPostExecute never reads an unset context.
        Context[] contexts = (Context[]) params;
        if (contexts[0] != null) {
            this.context = contexts[0];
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
