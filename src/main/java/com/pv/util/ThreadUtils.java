package com.pv.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Thread helpers: the UI thread, and sleeps and waits that do not throw InterruptedException.
 */
public class ThreadUtils
{
	private static final String TAG = "ThreadUtils";

	public static boolean isOnUiThread()
	{
		// False on a thread without a Looper, where myLooper returns null.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** Runs the runnable at once on the UI thread, or posts it there from another thread. */
	public static void runOnUiThread( Runnable runnable )
	{
		if( isOnUiThread() )
			runnable.run();
		else
			new Handler( Looper.getMainLooper() ).post( runnable );
	}

	public static void sleep( long millis )
	{
		try
		{
			Thread.sleep( millis );
		}
		catch( InterruptedException e )
		{
			Log.v( TAG, "sleep interrupted" );
			// Restores the interrupt flag so callers can still see it; the sleep ends early.
			Thread.currentThread().interrupt();
		}
	}

	/** Waits on a lock whose monitor the caller holds. */
	public static void wait( Object lock )
	{
		try
		{
			// The caller must hold the lock's monitor. The wait can end without a notify, so
			// callers check their condition again.
			lock.wait();
		}
		catch( InterruptedException e )
		{
			Log.v( TAG, "wait interrupted" );
			Thread.currentThread().interrupt();
		}
	}
}
