package com.pv.twonky.localrenderer.android;

/**
 * The error codes the PCS player passes as the extra value of an error. The codes are the
 * player's own event numbers for those errors; any other code is a plain failure.
 */
public enum PCSErrorMap {
	PCS_ERROR_Failure(-1),
	PCS_ERROR_MIRRORING_DETECTED(97),
	PCS_ERROR_CONTEXT_ACTIVITY_REQUIRED(98);

	private final int mCode;

	PCSErrorMap(int code) {
		mCode = code;
	}

	/**
	 * Never returns null: an unknown code gives PCS_ERROR_Failure.
	 */
	public static PCSErrorMap getPCSErrorMap(int extra) {
		// -1 matches PCS_ERROR_Failure directly, and any code not listed falls back to it as well.
		for (PCSErrorMap error : values()) {
			if (error.mCode == extra)
				return error;
		}
		return PCS_ERROR_Failure;
	}
}
