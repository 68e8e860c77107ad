/*
 * Device lists that fall back to the empty state when no device arrives in time. A successful init
 * schedules setEmpty on the main thread after the timeout, and setReady cancels that pending call
 * before handing over to the superclass.
 */
package com.pv.twonky.managedlist.impl;

import android.os.Handler;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.managedlist.CellInfo;
import com.pv.managedlist.ListStateInfo;
import com.pv.twonky.metadata.DeviceMetadata;

public abstract class DeviceListImpl<METADATA extends DeviceMetadata> extends ManagedListImpl<METADATA>
{	
	private long mTimeout = 0;
	private Runnable mTimeoutRunnable;
	private Handler mTimer;

	
	public DeviceListImpl( AdapterView<? extends Adapter> listView, long timeout, CellInfo cellInfo, 
							ListStateInfo loadingStateInfo, ListStateInfo errorStateInfo, 
							ListStateInfo emptyStateInfo )
	{
		super(listView, cellInfo, loadingStateInfo, errorStateInfo, emptyStateInfo );
		this.mTimeout = timeout;
	}
	
	@Override
	public boolean init()
	{	
		final boolean result = super.init();
		if ( result ) 
		{			
			mTimer = new Handler(Looper.getMainLooper());
    		mTimeoutRunnable = new Runnable() 
    		{
				@Override
				public void run() 
				{	
					setEmpty();					
				}
			};			
	        // The delay is in milliseconds. A timeout of 0 runs setEmpty on the main looper's next
	        // pass.
	        mTimer.postDelayed(mTimeoutRunnable, mTimeout);
		}
		return result;
	}	
	
	@Override
	protected void setReady()
	{
		mTimer.removeCallbacks(mTimeoutRunnable);	
		super.setReady();
	}	
}
