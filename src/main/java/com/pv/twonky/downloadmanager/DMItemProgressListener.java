package com.pv.twonky.downloadmanager;

/**
 * Receives the progress of one download of the DMHelper, identified by its key.
 */
public interface DMItemProgressListener {
	/**
	 * Every call carries the key the download was started with, so one listener can serve several
	 * downloads.
	 */
	void onStart(String key);

	/** @param progress percent done */
	void onProgressChange(String key, int progress);

	void onCompleted(String key, String targetName);

	void onError(String key, int errorCode);

	void onPause(String key);

	void onStop(String key);

	void onCancel(String key);
}
