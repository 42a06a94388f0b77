/*
 * Reports one name and value pair to AdService in the background; nothing is sent when either one
 * is null, empty or only whitespace.
 */
package com.lantano.adsmobusi;

import android.os.AsyncTask;

final class PairReportTask extends AsyncTask {

	private String eventValue = null;
	private String eventName = null;

	PairReportTask(String eventName, String eventValue) {
		this.eventName = eventName;
		this.eventValue = eventValue;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		if (eventName == null || eventName.trim().equalsIgnoreCase("")) {
			return null;
		}

		if (eventValue == null || eventValue.trim().equalsIgnoreCase("")) {
			return null;
		}

		AdService.reportPair(eventName, eventValue);
		return null;
	}

}
