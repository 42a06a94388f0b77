/*
 * Sends one tracking URL to AdService on a background thread, ignoring any result.
 */
package com.lantano.adsmobusi;

import android.os.AsyncTask;

final class EventReportTask extends AsyncTask {

	private final String trackingUrl;

	EventReportTask(String trackingUrl) {
		this.trackingUrl = trackingUrl;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		AdService.reportEvent(trackingUrl);
		return null;
	}

}
