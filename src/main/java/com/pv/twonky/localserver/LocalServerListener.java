package com.pv.twonky.localserver;

/**
 * Receives the state of the local media server and of its content scans.
 *
 * @see LocalServer#addLocalServerListener(LocalServerListener)
 */
public interface LocalServerListener {
	void onLocalServerStarted(LocalServer server);

	void onLocalServerStopping(LocalServer server);

	void onLocalServerScanStarted(LocalServer server);

	/** Number of music, video and picture items found so far. */
	void onLocalServerScanProgress(LocalServer server, int music, int video, int picture);

	void onLocalServerScanCompleted(LocalServer server);

	void onLocalServerScanCanceled(LocalServer server);

	void onLocalServerScanError(LocalServer server);
}
