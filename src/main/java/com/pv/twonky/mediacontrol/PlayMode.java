package com.pv.twonky.mediacontrol;

import java.util.Collection;
import java.util.EnumSet;

/**
 * Play modes of a renderer's queue; any combination may be set. No mode is normal play.
 */
public enum PlayMode {
	SHUFFLE(0x01), REPEAT_ALL(0x02), REPEAT_ONE(0x04);

	private final int mBit;

	PlayMode(int bit) {
		mBit = bit;
	}

	/** The bits the native layer takes for a set of modes. */
	static int toBits(Collection<PlayMode> modes) {
		// Example: {SHUFFLE, REPEAT_ONE} gives 0x01 | 0x04 = 0x05; null or an empty set gives 0,
		// which is normal play.
		int bits = 0;
		if (modes != null) {
			for (PlayMode mode : modes) {
				bits |= mode.mBit;
			}
		}
		return bits;
	}

	static EnumSet<PlayMode> fromBits(int bits) {
		EnumSet<PlayMode> modes = EnumSet.noneOf(PlayMode.class);
		// Bits other than the three mode bits are dropped; 0x07 gives all three modes.
		for (PlayMode mode : values()) {
			if ((bits & mode.mBit) != 0) {
				modes.add(mode);
			}
		}
		return modes;
	}
}
