package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which is not rebuilt
 * here: it takes the calls the app makes, reports nothing anywhere, and writes each call to the
 * log under the tag "FlurryAgent".
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
		// The flag is ignored here and every call is still logged. In Flurry, false silences its
		// log.
		log("setLogEnabled " + enabled);
	}

	public static void setLogEvents(boolean enabled) {
		log("setLogEvents " + enabled);
	}

	public static void setReportLocation(boolean enabled) {
		log("setReportLocation " + enabled);
	}

	public static void setUseHttps(boolean enabled) {
		log("setUseHttps " + enabled);
	}

	public static void onStartSession(Context context, String apiKey) {
		log("onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		log("onEndSession");
	}

	public static void logEvent(String eventId) {
		log("logEvent " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		log("logEvent " + eventId + " " + parameters);
	}

	private static void log(String message) {
		Log.i(TAG, message);
	}
}
