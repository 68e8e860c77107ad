package com.pv.twonky.mediacontrol;

/**
 * Snapshot of a renderer's state, as returned by {@link RendererContext#getState()}.
 */
public class RendererState {
	/**
	 * All fields are final, so a snapshot never follows later changes on the renderer; call
	 * getState again for fresh values.
	 */
	private final RendererStatus mStatus;
	private final RendererErrorStatus mErrorStatus;
	private final long mPositionMillis;
	private final long mDurationMillis;

	RendererState(RendererStatus status, RendererErrorStatus errorStatus, long positionMillis, long durationMillis) {
		mStatus = status;
		mErrorStatus = errorStatus;
		mPositionMillis = positionMillis;
		mDurationMillis = durationMillis;
	}

	public RendererStatus getStatus() {
		return mStatus;
	}

	public RendererErrorStatus getErrorStatus() {
		return mErrorStatus;
	}

	/** Playback position of the current media in milliseconds. */
	public long getPositionMillis() {
		return mPositionMillis;
	}

	/** Duration of the current media in milliseconds, 0 if unknown. */
	public long getDurationMillis() {
		return mDurationMillis;
	}

	@Override
	public String toString() {
		// Reads as status, position/duration and error status, e.g. "PLAYING 1500/240000 ms (...)"
		// with both times in milliseconds.
		return mStatus + " " + mPositionMillis + "/" + mDurationMillis + " ms (" + mErrorStatus + ")";
	}
}
