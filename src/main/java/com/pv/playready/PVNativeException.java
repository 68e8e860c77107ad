/*
 * Checked exception carrying only a message string, passed unchanged to Exception.
 */
package com.pv.playready;

public class PVNativeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PVNativeException(String str)
	{
		super(str);
	}
}
