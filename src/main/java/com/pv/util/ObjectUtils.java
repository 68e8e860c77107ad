/*
 * Equality test where a null first argument matches only null.
 */
package com.pv.util;

/**
 * Null-safe object helpers.
 */
public class ObjectUtils
{
	public static boolean equal( Object a, Object b )
	{
		return a == null ? b == null : a.equals( b );
	}
}
