/*
 * Forwards log calls to android.util.Log, either at a level chosen at run time through log() or
 * through fixed-level helpers. Each helper passes tag, message and throwable through unchanged.
 */
package com.pv.util.impl;

import android.util.Log;

import com.pv.util.LogLevel;

/**
 * Provides a very simple console logging facility through {@link android.util.Log}.
 */
public class LogImpl
{
	public static void log( String aTag, LogLevel aLevel, String message, Throwable t )
	{
		// A null level throws NullPointerException at the switch, and a LogLevel with no case here
		// writes nothing.
		switch( aLevel )
		{
			// NONE is written at error priority, the same as ERROR, so a message at this level
			// still reaches the log.
			case NONE:
				Log.e( aTag, message, t );
				break;

			case ALL:
			case VERBOSE:
				Log.v( aTag, message, t );
				break;

			case DEBUG:
				Log.d( aTag, message, t );
				break;

			case INFO:
				Log.i( aTag, message, t );
				break;

			case WARN:
				Log.w( aTag, message, t );
				break;

			case ERROR:
				Log.e( aTag, message, t );
				break;
		}
	}

	public static void d( String aTag, String message, Throwable t )
	{
		Log.d( aTag, message, t );
	}

	public static void e( String aTag, String message, Throwable t )
	{
		Log.e( aTag, message, t );
	}

	public static void i( String aTag, String message, Throwable t )
	{
		Log.i( aTag, message, t );
	}

	public static void w( String aTag, String message, Throwable t )
	{
		Log.w( aTag, message, t );
	}

	public static void v( String aTag, String message, Throwable t )
	{
		Log.v( aTag, message, t );
	}

	public static String getStackTraceString( Throwable t )
	{
		return Log.getStackTraceString( t );
	}
}
