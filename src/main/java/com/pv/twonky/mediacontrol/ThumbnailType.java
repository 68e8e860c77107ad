package com.pv.twonky.mediacontrol;

/**
 * What a thumbnail is looked for: the icon of the current device, or the current item of a server.
 */
public enum ThumbnailType {
	/**
	 * The codes are fixed for the native side rather than taken from ordinal(), so the constants
	 * can be reordered without changing them.
	 */
	DEVICE(0), ITEM_ON_SERVER(1);

	/** Code passed to the native thumbnail functions. */
	final int mCode;

	ThumbnailType(int code) {
		mCode = code;
	}
}
