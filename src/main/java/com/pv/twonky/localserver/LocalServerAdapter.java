/*
 * Implements every LocalServerListener callback as an empty method, so a subclass overrides only
 * the server and scan events it handles and inherits no-ops for the rest.
 */
package com.pv.twonky.localserver;

/**
 * All callbacks are empty, so subclasses override only the events they need.
 */
public class LocalServerAdapter implements LocalServerListener {

	public void onLocalServerScanStarted(LocalServer server) {
	}

	public void onLocalServerScanProgress(LocalServer server, int musicCount, int videoCount, int pictureCount) {
	}

	public void onLocalServerScanError(LocalServer server) {
	}

	public void onLocalServerScanCanceled(LocalServer server) {
	}

	public void onLocalServerScanCompleted(LocalServer server) {
	}

	public void onLocalServerStarted(LocalServer server) {
	}

	public void onLocalServerStopping(LocalServer server) {
	}

}
