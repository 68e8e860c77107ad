package com.pv.twonky.mediacontrol;

/**
 * Transport state of a renderer.
 */
public enum RendererStatus {
	STOPPED(0), PLAYING(1), PAUSED_PLAYBACK(2), TRANSITIONING(3), NO_MEDIA_PRESENT(4), RECORDING(5), PAUSED_RECORDING(6);

	private final int mCode;

	RendererStatus(int code) {
		mCode = code;
	}

	/** The code exchanged with the native layer. */
	public int getCode() {
		return mCode;
	}

	/** Returns the status of a native code; an unknown code gives STOPPED. */
	public static RendererStatus fromCode(int code) {
		// The stored codes are compared, not ordinals, so reordering constants keeps the mapping;
		// each new constant needs a code of its own.
		for (RendererStatus status : values()) {
			if (status.mCode == code) {
				return status;
			}
		}
		return STOPPED;
	}
}
