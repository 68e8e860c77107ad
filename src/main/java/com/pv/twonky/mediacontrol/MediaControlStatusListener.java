package com.pv.twonky.mediacontrol;

/**
 * Receives the state notifications of MediaControl.
 * 
 * @see MediaControl#addStateListener(MediaControlStatusListener)
 */
public interface MediaControlStatusListener {
	/**
	 * Called when the run state of MediaControl changes.
	 */
	void onRunStateChanged(MediaControl.RunState state);

	/**
	 * Called when the network configuration (interfaces, addresses) changed.
	 */
	void onNetworkConfigurationChanged();

	/**
	 * Called on an error that stops MediaControl.
	 */
	void onCriticalError(String message);

	/**
	 * Called when MediaControl is about to restart.
	 */
	void onRestartPending(String message);
}
