package com.pv.twonky.mediacontrol;

/**
 * All callbacks are empty, so subclasses override only the events they need.
 */
public class MediaControlStatusAdapter implements MediaControlStatusListener {

	@Override
	public void onRunStateChanged(MediaControl.RunState state) {
	}

	@Override
	public void onNetworkConfigurationChanged() {
	}

	/**
	 * Critical errors and pending restarts are ignored too unless a subclass overrides these
	 * methods.
	 */
	@Override
	public void onCriticalError(String message) {
	}

	@Override
	public void onRestartPending(String message) {
	}
}
