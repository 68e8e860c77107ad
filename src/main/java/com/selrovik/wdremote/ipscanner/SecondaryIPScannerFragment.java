package com.selrovik.wdremote.ipscanner;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.util.Log;

/**
 * Fragment managing WDTV scanner detects devices in different local subnet
 */
public class SecondaryIPScannerFragment extends Fragment {
	private static final String TAG = "SecondaryIPScannerFragment";
	
    private SecondaryIPScannerTask mTask;
    private String mActivityName;
    private IPScannerCallbacks mCallback;
    
    public SecondaryIPScannerFragment () {
        Log.d( TAG, "SecondaryIPScannerFragment" );
    }

    /*
     * Cancel the scanner task
     */
    public void cancelTask() {
        // Clearing the callback first means a scan that ends during cancellation finds no activity
        // to report to.
        mCallback = null;
        if( mTask != null ) {
        	mTask.setCallbacks( null );
        	// Wakes the task if it is blocked waiting for a callback, so the thread can run on to
        	// its end.
        	mTask.cancel();
        	mTask = null;
        }
    }

    /**
     * Hold a reference to the parent Activity so we can report the
     * task's current progress and results. The Android framework
     * will pass us a reference to the newly created Activity after
     * each configuration change.
     */
    @Override
    public void onAttach( Activity activity ) {
        super.onAttach(activity);
        Log.d( TAG, "onAttach" );
        // Captured before onCreate so the task thread can be named after the hosting activity.
        mActivityName = activity.getLocalClassName();
        // The hosting activity must implement IPScannerCallbacks, or this cast throws
        // ClassCastException.
        mCallback = (IPScannerCallbacks) activity;
        if( mTask != null ) {
            // After a configuration change the retained task keeps running and is pointed at the
            // new activity instance.
            mTask.setCallbacks( mCallback );
        }
    }

    /**
     * Set the callback to null so we don't accidentally leak the
     * Activity instance.
     */
    @Override
    public void onDetach() {
        Log.d( TAG, "onDetach" );
        mCallback = null;
        mActivityName = null;
        if( mTask != null ) {
            mTask.setCallbacks( null );
        }

        super.onDetach();
    }

    /**
     * This method will only be called once when the retained
     * Fragment is first created.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Log.d( TAG, "onCreate" );

        // Retain this fragment across configuration changes.
        setRetainInstance( true );

        // Create and kick of background task
        mTask = new SecondaryIPScannerTask( mCallback, "SecondaryIPScanner_" + mActivityName );
        // The task is started in onCreate, which runs only once for a retained fragment, so each
        // fragment starts one scan.
        mTask.start();
        mTask.setPriority( Thread.MIN_PRIORITY );
    }
    
    /*
     * Cancel the scanner task
     */
    @Override
    public void onDestroy() {
        Log.d( TAG, "onDestroy" );
    	// Cleanup our background thread
        cancelTask();
    	super.onDestroy();
    }

    /**
     * Callback interface through which the fragment can report the
     * task's progress and results back to the Activity.
     */
    public interface IPScannerCallbacks
    {
        /**
         * Called when a subnet search has found a device
         */
        void refreshFoundDevice( LocalDevice device, boolean updateSelectedDevice );
        
        /**
         * Called when the scan has finished without being cancelled
         */
        void connectFirstFoundDevice();
        
        /**
         * Called when the scan has finished 
         */
        void onScanEnd();
    }
}
