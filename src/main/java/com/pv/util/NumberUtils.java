package com.pv.util;

/**
 * Small arithmetic helpers.
 */
public class NumberUtils
{
	public static double clip( double value, double min, double max )
	{
		// When min exceeds max, the result is min.
		return Math.max( min, Math.min( max, value ) );
	}

	public static int clip( int value, int min, int max )
	{
		return Math.max( min, Math.min( max, value ) );
	}

	/** The quotient rounded up, for positive operands. */
	public static int roundUpDivide( int dividend, int divisor )
	{
		// 7 and 3 give 3. The sum overflows when dividend + divisor - 1 exceeds Integer.MAX_VALUE.
		return ( dividend + divisor - 1 ) / divisor;
	}

	/** The quotient as a float, so that integer operands are not truncated. */
	public static float divide( int dividend, int divisor )
	{
		// A zero divisor gives infinity or NaN rather than an exception.
		return (float) dividend / divisor;
	}
}
