/*
 * Fetches the device status once on a new thread. If a foreground service exists, it sets the
 * activity's gesture mode and runs the matching media status processor. Unlike StatusGrabber, it
 * does not store the status or touch the seek bar.
 */
package com.selrovik.wdremote.status;

import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.status.model.Service;
import com.selrovik.wdremote.status.model.Status;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;

/**
 * <p>
 * Basic, one-time status grab at startup,
 * run on a background thread
 *
 */
public class StatusGrabberStartup {
	private static String TAG = "StatusGrabberStartup";

	/**
	 * Read once at construction; if null, the gesture type is not set and the processor receives a
	 * null activity.
	 */
	MainControlActivity mActivity = WDRemoteState.getActivity();

	public void getStatusAndFlipScreen() {
		// Any exception from the status request is printed, and the thread then ends.
		Thread ggThread = new Thread(new Runnable() {
			public void run() {
				try {
					doStatusUpdate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ggThread.start();
	}
	
	private void doStatusUpdate() throws Exception {
		String logTag = "doStatusUpdate";

		Log.d(TAG, logTag);
		NetworkHelper helper = NetworkHelper.getNetworkHelper();

		Status status = helper.getWDTVStatus();

		// A null or empty status is ignored without logging.
		if (status != null && status.getServiceList() != null && status.getServiceList().size() > 0) {
			
			Service service = StatusGrabber.getActiveService(status);
			
			if (service != null && !service.getmServiceId().equals("0")){
				
				//Service has been found so process it
				processServiceStatus(service);
			}
		}
	}
	
	public void processServiceStatus(Service service) {
		if (mActivity != null) {
			mActivity.setGestureType(service.getContentCategoryInt());
		}
		
		try{
			// Category 10 only sets the gesture type; unknown categories are logged through
			// IncorrectMediaException.
			if (service.getContentCategoryInt() != 10){
				Log.i(TAG, ">>-------------------->> " + service.getmContentURL() + " : " + service.getContentCategoryInt() + " : " + service.getmContentCategory());
				MediaStatusProcessor processor = StatusProcessorFactory.getProcessor(service.getContentCategoryInt());
				
				/**
				 * This runs synchronously on the calling thread
				 */
				processor.$process(service, mActivity);
			}
		} catch (IncorrectMediaException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}	
}
