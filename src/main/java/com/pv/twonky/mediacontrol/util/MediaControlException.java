package com.pv.twonky.mediacontrol.util;

import com.pv.twonky.mediacontrol.MediaControlResult;

/**
 * A MediaControl call that did not succeed, with its result.
 */
public class MediaControlException extends Exception {
	private static final long serialVersionUID = 1L;

	private final MediaControlResult mResult;

	public MediaControlException(String message, MediaControlResult result) {
		super(message + " (" + result + ")");
		mResult = result;
	}

	public MediaControlResult getResult() {
		return mResult;
	}

	/**
	 * Throws when the last result of the calling thread is not SUCCESS.
	 */
	public static void checkResult(String message) throws MediaControlException {
		// This is the calling thread's last result, so call this right after the MediaControl
		// call, before another call on the same thread replaces it.
		MediaControlResult result = MediaControlResult.getLastResult();
		if (result != MediaControlResult.SUCCESS) {
			throw new MediaControlException(message, result);
		}
	}
}
