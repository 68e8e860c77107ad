/*
 * Lists renderer actions, each with a bit code so a set can be combined into one int mask.
 */
package com.pv.twonky.localrenderer;

import java.util.Set;

public enum RendererAction {
	PLAY(1),
	STOP(1 << 1),
	PAUSE(1 << 2),
	NEXT(1 << 4),
	PREVIOUS(1 << 5),
	RECORD(1 << 6),
	SEEK_MILLIS(1 << 7),
	SEEK_BYTES(1 << 8);

	RendererAction(int code) {
		mCode = code;
	}

	/**
	 * For example, {PLAY, SEEK_MILLIS} gives 1 | 128 = 129, and the seek bit 8 then makes 137;
	 * null gives 0.
	 */
	static int toBits(Set<RendererAction> actions) {
		int r = 0;
		if(actions != null) {
			for(RendererAction a : actions)
				r |= a.mCode;
		}
		
		// any kind of seek also sets the generic seek bit
		if((r & (SEEK_MILLIS.mCode | SEEK_BYTES.mCode)) != 0)
			r |= 1 << 3;
		
		return r;
	}
	
	private final int mCode;

}
