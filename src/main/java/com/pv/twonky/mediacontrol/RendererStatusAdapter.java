/*
 * Gives every RendererStatusListener callback an empty body, so a subclass overrides only the
 * notifications it cares about and ignores the rest. The class is abstract, so it must be
 * subclassed before use. A listener built on it is registered through
 * RendererContext.addRendererStatusListener. Each inherited method returns at once without
 * touching its arguments.
 */
package com.pv.twonky.mediacontrol;

/**
 * This adapter class provides empty implementations of the methods in the {@link RendererStatusListener} interface. Use this
 * adapter to override only the interested callbacks.
 */
public abstract class RendererStatusAdapter implements RendererStatusListener {

	/**
	 * {@inheritDoc}
	 */
	public void onRendererAvailableActionsChanged(final RendererContext context) {

	}

	/**
	 * Brightness, contrast, loudness and the other property callbacks receive only the renderer
	 * context and no new value.
	 */
	public void onRendererBrightnessChanged(RendererContext instance) {

	}

	public void onRendererContrastChanged(RendererContext instance) {

	}

	/**
	 * {@inheritDoc}
	 */
	public void onRendererDetected(final RendererContext context, Bookmark bookmark) {

	}

	public void onRendererDurationChanged(RendererContext instance) {

	}

	public void onRendererErrorStatusChanged(RendererContext context) {

	}

	/**
	 * {@inheritDoc}
	 */
	public void onRendererLost(final RendererContext context, final Bookmark renderer) {

	}

	public void onRendererLoudnessChanged(RendererContext instance) {

	}

	/**
	 * {@inheritDoc}
	 */
	public void onRendererMetadataChanged(final RendererContext context) {

	}

	/**
	 * {@inheritDoc}
	 */
	public void onRendererMuteChanged(final RendererContext context) {

	}

	public void onRendererNoMediaPresent(RendererContext context) {

	}

	/**
	 * Like detection and loss, this callback also receives a Bookmark for the renderer.
	 */
	public void onRendererOfflineLoaded(final RendererContext context, Bookmark renderer) {

	}

	public void onRendererParentalRatingChanged(RendererContext instance) {

	}

	/**
	 * {@inheritDoc}
	 */
	public void onRendererPausedPlayback(final RendererContext context) {

	}

	public void onRendererPausedRecording(RendererContext context) {

	}

	/**
	 * {@inheritDoc}
	 */
	public void onRendererPlaying(final RendererContext context) {

	}

	public void onRendererRecording(RendererContext context) {

	}

	/**
	 * Leaving a callback unoverridden means its event is silently dropped for that listener.
	 */
	public void onRendererStatusChanged(RendererContext context) {

	}

	/**
	 * {@inheritDoc}
	 */
	public void onRendererStopped(final RendererContext context) {

	}

	/**
	 * {@inheritDoc}
	 */
	public void onRendererTransitioning(final RendererContext context) {

	}

	/**
	 * {@inheritDoc}
	 */
	public void onRendererVolumeChanged(final RendererContext context) {

	}
}
