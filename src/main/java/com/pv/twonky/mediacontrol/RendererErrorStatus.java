package com.pv.twonky.mediacontrol;

import java.util.HashMap;
import java.util.Map;

/**
 * List of various error conditions reported by a renderer.
 */
public enum RendererErrorStatus {

	/** No errors occurred during the recent actions */
	OK("OK"),

	/** An error occurred during the recent actions */
	ERROR_OCCURRED("ERROR_OCCURRED"),

	/** A foreign stop has been issued to the renderer outside of this app */
	ERROR_FOREIGN_STOP("ERROR_FOREIGN_STOP"),

	/** HDMI mirroring has been detected on this renderer */
	ERROR_HDMI_MIRRORING_DETECTED("ERROR_HDMI_DETECTED"),

	/** A context activity is necessary to fix the renderer error */
	ERROR_CONTEXT_ACTIVITY_REQUIRED("ERROR_CONTEXT_ACTIVITY_REQUIRED");

	/**
	 * An unknown or null code maps to OK instead of null. Note that the map key is the string
	 * code, and for the HDMI value that code is "ERROR_HDMI_DETECTED", not the constant name.
	 */
	static RendererErrorStatus getRendererErrorStatus(String code) {
		RendererErrorStatus errorStatus = sMap.get(code);
		if (errorStatus == null)
			return OK;
		else
			return errorStatus;
	}

	/**
	 * Filled in the static block below, which runs after all constants exist.
	 */
	private static Map<String, RendererErrorStatus> sMap = new HashMap<String, RendererErrorStatus>();

	/**
	 * The wire code, which can differ from name().
	 */
	private String mString;

	RendererErrorStatus(String stringCode) {
		mString = stringCode;
	}

	/**
	 * Returns the string code, which can differ from name().
	 */
	public String getStringCode() {
		return mString;
	}

	static {
		// If two constants shared a code, the later one would win.
		for (RendererErrorStatus status : values())
			sMap.put(status.mString, status);
	}
}
