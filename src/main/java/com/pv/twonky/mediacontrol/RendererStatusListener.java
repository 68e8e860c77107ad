package com.pv.twonky.mediacontrol;

/**
 * This interface defines callbacks that notify the listener when a renderer is detected or lost, or when a renderer state
 * changes.
 */
public interface RendererStatusListener {


	/**
	 * Called when the set of actions the renderer currently allows changes.
	 */
	public void onRendererAvailableActionsChanged(RendererContext instance);

	/**
	 * Called when the renderer reports a new brightness.
	 */
	public void onRendererBrightnessChanged(RendererContext instance);

	/**
	 * Called when the renderer reports a new contrast.
	 */
	public void onRendererContrastChanged(RendererContext instance);

	/**
	 * Called when a renderer is found, with its bookmark.
	 */
	public void onRendererDetected(final RendererContext instance, Bookmark renderer);

	/**
	 * Called when the duration of the current media changes.
	 */
	public void onRendererDurationChanged(RendererContext instance);

	/**
	 * Called when the renderer's error status changes.
	 */
	public void onRendererErrorStatusChanged(RendererContext instance);

	/**
	 * Called when a renderer is no longer available.
	 */
	public void onRendererLost(final RendererContext instance, Bookmark renderer);

	/**
	 * Called when the renderer reports a new loudness.
	 */
	public void onRendererLoudnessChanged(RendererContext instance);

	/**
	 * Called when the metadata of the current media changes.
	 */
	public void onRendererMetadataChanged(RendererContext instance);

	/**
	 * Called when the renderer's mute state changes.
	 */
	public void onRendererMuteChanged(final RendererContext instance);

	/**
	 * Called when the renderer reports that no media is present.
	 */
	public void onRendererNoMediaPresent(RendererContext instance);

	/**
	 * Called when a renderer is loaded while offline, with its bookmark.
	 */
	public void onRendererOfflineLoaded(final RendererContext instance, Bookmark bookmark);

	/**
	 * Called when the renderer's parental rating changes.
	 */
	public void onRendererParentalRatingChanged(RendererContext instance);

	/**
	 * Called when playback is paused.
	 */
	public void onRendererPausedPlayback(RendererContext instance);

	/**
	 * Called when recording is paused.
	 */
	public void onRendererPausedRecording(RendererContext instance);

	/**
	 * Called when playback starts.
	 */
	public void onRendererPlaying(final RendererContext instance);

	/**
	 * Called when recording starts.
	 */
	public void onRendererRecording(RendererContext instance);

	/**
	 * Called for status changes that have no more specific callback.
	 */
	public void onRendererStatusChanged(RendererContext instance);

	/**
	 * Called when playback stops.
	 */
	public void onRendererStopped(final RendererContext instance);

	/**
	 * Called while the renderer moves between states.
	 */
	public void onRendererTransitioning(final RendererContext instance);

	/**
	 * A change has been detected in the volume reported by a remote device.
	 * 
	 * @param instance
	 *            the renderer whose volume changed
	 */
	public void onRendererVolumeChanged(final RendererContext instance);
}
