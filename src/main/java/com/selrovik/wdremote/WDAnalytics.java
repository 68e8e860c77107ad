/*
 * Wraps the Flurry analytics agent in static helpers. initAnalytics configures the agent and opens
 * a session for a Context, and shutdownAnalytics ends that session. Both logEvent overloads
 * forward an event title, with an optional map of string parameters, to Flurry and echo it to the
 * debug log. The error helpers send two events per error: a generic AppError event carrying the
 * error type, then an event titled with that type carrying the message and optional detail. The
 * public constants are the event names, parameter keys and values that callers put into those
 * maps.
 */
package com.selrovik.wdremote;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.selrovik.wdremote.util.Log;

import java.util.HashMap;
import java.util.Map;

public class WDAnalytics {

	public static final String FLURRY_API_KEY = "FLURRY_API_KEY_PLACEHOLDER";
	/**
	 * A compile-time constant set to true, so every isEnabled guard below passes; setting it to
	 * false stops only the Flurry calls, and the debug logging still runs.
	 */
	private static final boolean isEnabled = true;
	private static final String tag = "WDAnalytics";
	
	public static final String VALUE_UNKNOWN = "Unknown";

	public static final String KEY_SERVICE = "Used Service ";
	public static final String KEY_SUB_SERVICE = "service";
	public static final String KEY_SUB_MEDIA_TYPE = "Media Type";
	public static final String KEY_SUB_PLAY_TYPE = "Play Type";
	public static final String KEY_SUB_PLAY_TYPE_EXT = "Play Type Ext";
    public static final String KEY_SUB_TAB_TYPE = "Tab Type";
	public static final String KEY_SUB_DEVICE_TYPE = "DeviceType";
	public static final String KEY_SUB_VIDEO_COUNT = "Video Count";
	public static final String KEY_VOICE_RECOGNITION = "Voice Feature Used by ";
    public static final String KEY_DLNA = "DLNA";
	
	public static final String KEY_SUB_DLNA_TYPE = "Top Category";

    //Media Type
	public static final String VALUE_SUB_MEDIA_TYPE_FILE_API = "File";
	public static final String VALUE_SUB_MEDIA_TYPE_DLNA = "DLNA";
	public static final String VALUE_SUB_MEDIA_TYPE_USB = "USB";
    public static final String VALUE_SUB_MEDIA_TYPE_SMB = "SMB";

    //Play Type
	public static final String VALUE_SUB_PLAY_TYPE_PHOTO = "Photo";
	public static final String VALUE_SUB_PLAY_TYPE_VIDEO = "Video";
	public static final String VALUE_SUB_PLAY_TYPE_MUSIC = "Music";

    //Tab Type
    public static final String VALUE_SUB_TAB_TYPE_PHOTO = "Photo";
    public static final String VALUE_SUB_TAB_TYPE_VIDEO = "Video";
    public static final String VALUE_SUB_TAB_TYPE_MUSIC = "Music";
    public static final String VALUE_SUB_TAB_TYPE_SEARCH = "Search";

	/**
	 * Range labels for a video count, e.g. 250 videos falls in "100 - 500".
	 */
	public static final String VALUE_SUB_VIDEO_100 = "< 100";
	public static final String VALUE_SUB_VIDEO_500 = "100 - 500";
	public static final String VALUE_SUB_VIDEO_1000 = "> 500";

	public static final String KEY_RECOGNITION_REQUEST = "voice recognition";
	public static final String KEY_CONNECTED_TO = "Connected to Device Type";
	public static final String KEY_MEDIA = "Media";
	public static final String KEY_SUB_VERSION = "Version";

	/* Analytics Errors */
	public static final String AppError = "AppError";
	public static final String ErrorMessage = "ErrorMessage";
	public static final String ErrorType = "ErrorType";
	public static final String ErrorDetailedMessage = "DetailedMessage";


	/**
	 * Turns on agent logging, event logging, location reporting and HTTPS before starting the
	 * session, because these settings are applied before onStartSession. Any exception from the
	 * agent is caught and logged, so application startup carries on without analytics.
	 */
	public static void initAnalytics(Context ctx) {
		if (isEnabled) {
			try {
				FlurryAgent.setLogEnabled(true);
				FlurryAgent.setLogEvents(true);
				FlurryAgent.setReportLocation(true);
				FlurryAgent.setUseHttps(true);
				FlurryAgent.onStartSession(ctx, FLURRY_API_KEY);
			} catch (Exception e) {
				Log.e(tag, "WDAnalytics Error " + e.getMessage());
			}
		}
		Log.d(tag, "WDAnalytics initAnalytics");
	}

	public static void shutdownAnalytics(Context ctx) {
		FlurryAgent.onEndSession(ctx);
		Log.d(tag, "WDAnalytics shutdownAnalytics");
	}

	/**
	 * A null title or null map skips Flurry entirely, but the title is still written to the debug
	 * log, and each map entry is logged as a key/value line when the map exists.
	 */
	public static void logEvent(String title, Map<String, String> vars) {
		if (isEnabled && title != null && vars != null) {
			FlurryAgent.logEvent(title, vars);
		}
		Log.d(tag, "#### WDAnalytics logEvent " + title);
		if (vars != null) {
			for (java.util.Map.Entry<String, String> entry : vars.entrySet()) {
				Log.d(tag, "Key = " + entry.getKey() + ", Value = " + entry.getValue());
			}
		}
	}

	/**
	 * Parameterless variant; a null title is logged locally but never sent.
	 */
	public static void logEvent(String title) {
		if (isEnabled && title != null) {
			FlurryAgent.logEvent(title);
		}
		Log.d(tag, "WDAnalytics logEvent " + title);
	}

	/**
	 * Emits AppError with ErrorType=type, then an event titled type with ErrorMessage=msg and,
	 * when e has stack frames, ErrorDetailedMessage. Only frames whose class name starts with
	 * "com" are kept, so a trace made only of java or android frames yields an empty detail
	 * string. A failure while formatting the trace is swallowed so the message-only event is still
	 * sent; any other failure is only logged locally.
	 */
	public static void fireWDAnalyticsEventForAppError(String type, String msg, Exception e) {
		try {
			fireWDAnalyticsEventForError(type);
			Map<String, String> errorAnalyticsEvents = new HashMap<String, String>();
			errorAnalyticsEvents.put(ErrorMessage, msg);
			if (e != null) {
				try {
					StackTraceElement[] elements = e.getStackTrace();
					if (elements != null && elements.length > 0) {
						StringBuffer buf = new StringBuffer();
						for (StackTraceElement element : elements) {
							String className = element.getClassName();
							// A plain prefix test on the fully qualified class name, so any
							// package whose name begins with those letters matches.
							if (className.startsWith("com")) {
								buf.append(className.substring(className.lastIndexOf('.') + 1));
								buf.append('.');
								buf.append(element.getMethodName());
								buf.append('(');
								buf.append(':');
								buf.append(element.getLineNumber());
								buf.append(") ");
							}
						}
						errorAnalyticsEvents.put(ErrorDetailedMessage, buf.toString());
					}
				} catch (Exception ex) {
				}
			}
			logEvent(type, errorAnalyticsEvents);
		} catch (Exception ex) {
			Log.d(tag, "WDAnalytics logEvent error, type:" + type + ", errorMsg:" + msg);
		}
	}

    /**
     * Same two-event sequence as the Exception overload, but the caller supplies the detail text;
     * a null detail leaves ErrorDetailedMessage out of the map.
     */
    public static void fireWDAnalyticsEventForAppError(String type, String msg, String detailedMessage){
        try{
            fireWDAnalyticsEventForError(type);
            Map<String, String> errorAnalyticsEvents = new HashMap<String, String>();
            errorAnalyticsEvents.put(ErrorMessage, msg);
            if(detailedMessage != null){
                errorAnalyticsEvents.put(ErrorDetailedMessage, detailedMessage);
            }
            logEvent(type,errorAnalyticsEvents);
        }catch (Exception ex){
            Log.d(tag, "WDAnalytics logEvent error, type:" + type + ", errorMsg:" + msg);
        }
    }

	/**
	 * Sends the shared AppError event whose only parameter is ErrorType, so all errors can be
	 * counted under one event name whatever their type.
	 */
	private static void fireWDAnalyticsEventForError(String errorType) {
		Map<String, String> errorAnalyticsEvents = new HashMap<String, String>();
		errorAnalyticsEvents.put(ErrorType, errorType);
		logEvent(AppError, errorAnalyticsEvents);
	}

}
