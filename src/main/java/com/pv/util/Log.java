/*
 * Static logging calls that pass each tag, message and optional throwable to LogImpl; the
 * two-argument forms pass null as the throwable. isLoggable turns a LogLevel into a yes or no,
 * answering NONE and ALL itself and asking android.util.Log for every other level.
 */
package com.pv.util;

import com.pv.util.impl.LogImpl;

/**
 * The SDK's log facade; {@link LogImpl} writes it to android.util.Log.
 */
public class Log
{
	public static boolean isLoggable( String aTag, LogLevel aLevel )
	{
		// A null level throws NullPointerException here. ERROR is the one level without a case of
		// its own, so it reaches the default branch and is checked as android.util.Log.ERROR for
		// the tag.
		switch( aLevel )
		{
			case NONE:
				return false;
			case ALL:
				return true;
			case VERBOSE:
				return android.util.Log.isLoggable( aTag, android.util.Log.VERBOSE );
			case DEBUG:
				return android.util.Log.isLoggable( aTag, android.util.Log.DEBUG );
			case INFO:
				return android.util.Log.isLoggable( aTag, android.util.Log.INFO );
			case WARN:
				return android.util.Log.isLoggable( aTag, android.util.Log.WARN );
			default:
				return android.util.Log.isLoggable( aTag, android.util.Log.ERROR );
		}
	}

	/**
	 * Each short form passes null as the throwable, so both overloads of a level reach the same
	 * LogImpl call.
	 */
	public static void d( String aTag, String message )
	{
		LogImpl.d( aTag, message, null );
	}

	public static void d( String aTag, String message, Throwable t )
	{
		LogImpl.d( aTag, message, t );
	}

	public static void e( String aTag, String message )
	{
		LogImpl.e( aTag, message, null );
	}

	public static void e( String aTag, String message, Throwable t )
	{
		LogImpl.e( aTag, message, t );
	}

	public static void i( String aTag, String message )
	{
		LogImpl.i( aTag, message, null );
	}

	public static void i( String aTag, String message, Throwable t )
	{
		LogImpl.i( aTag, message, t );
	}

	public static void w( String aTag, String message )
	{
		LogImpl.w( aTag, message, null );
	}

	public static void w( String aTag, String message, Throwable t )
	{
		LogImpl.w( aTag, message, t );
	}

	public static void v( String aTag, String message )
	{
		LogImpl.v( aTag, message, null );
	}

	public static void v( String aTag, String message, Throwable t )
	{
		LogImpl.v( aTag, message, t );
	}

	/**
	 * Formatting of the trace is left wholly to LogImpl.
	 */
	public static String getStackTraceString( Throwable t )
	{
		return LogImpl.getStackTraceString( t );
	}
}
