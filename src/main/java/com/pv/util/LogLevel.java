package com.pv.util;

/**
 * The levels of {@link Log}, from NONE (nothing is loggable) through ALL (everything is) to the
 * single levels of android.util.Log.
 */
public enum LogLevel
{
	/**
	 * Declaration order is not severity order: NONE and ALL come first.
	 */
	NONE,
	ALL,
	VERBOSE,
	DEBUG,
	INFO,
	WARN,
	ERROR
}
