/*
 * Polls the device for its status on a background thread and mirrors the foreground media service
 * onto the main control screen's seek bar, time fields and gesture mode. startGrabber stores the
 * activity in static fields and starts a thread whose run loop calls doStatusUpdate until
 * mIsRunning is cleared. A null status clears that flag and shuts down gesture media on the UI
 * thread. All state is static and shared by the polling thread, the UI thread and the listener
 * from setListener, which turns a drag into a time and queues a play request on the global task
 * queue.
 */
package com.selrovik.wdremote.status;

import android.widget.SeekBar;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.model.MediaModel;
import com.selrovik.wdremote.status.model.Service;
import com.selrovik.wdremote.status.model.Status;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;

public class StatusGrabber implements Runnable {
	private static final String TAG = "StatusGrabber";
	
	private static StatusGrabber mGrabber = null;
	private static MainControlActivity mActivity = null;
	private static SeekBar mSeekBar = null;
	private static TextView mTextFieldPosition = null;
	private static TextView mTextFieldLength = null;
	/**
	 * Current position in seconds, parsed from the service's time string; updateSeekbar turns it
	 * and mLength into a percentage.
	 */
	private static float mPosition = 0.0f;
	private static float mLength = 0.0f;
	/**
	 * Last service chosen by processServiceStatus, including the id "0" placeholder; updateSeekbar
	 * picks music or video views by its category and does nothing while it is null.
	 */
	private static Service mService = null;

	
	/**
	 * Volatile so that a stop requested from another thread is seen by the polling loop.
	 */
	private static volatile boolean mIsRunning = true;

	/**
	 * Call this method to stop the grabber thread
	 */
	public static void stopGrabberThread() {
		mIsRunning = false;
	}
	
	
   public static synchronized void startGrabber(MainControlActivity context) {
    	// Set before the thread starts so an earlier stopGrabberThread call does not make the new
    	// loop exit at once.
    	mIsRunning = true;
    	mGrabber = new StatusGrabber(context);
    	Thread grabberThread = new Thread(mGrabber);
    	grabberThread.start();    
   }

    /**
     * The constructor only fills static fields, so every instance shares the same activity and
     * seek bar.
     */
    private StatusGrabber(MainControlActivity context) {
		mActivity = context;
		mSeekBar = mActivity.getMediaViewSeekBar();
	}

	/**
	 * Callers must pass a status whose service list is non-null. When several services are
	 * foreground, only the first is returned.
	 */
	public static Service getActiveService(Status status) {
		Service service = null;

		/**
		 * This loop checks to see if there is a service
		 * with foreground on it.  If not, 
		 * service will still be created but have 
		 * an id of 0 and a content category of "" so
		 * processing is not done on it further down 
		 * in the code
		 */
		for(int i = 0; i < status.getServiceList().size(); i++) {
			if (status.getServiceList().get(i).getmProcessType().equals("foreground")) {
				service = status.getServiceList().get(i);
				break;
			}
		}

		if (service == null) {
			service = new Service();
			service.setmServiceId("0");
			service.setmContentCategory("");
		}
		return service;
	}

	
	/**
	 * Sets the callback listener for seek control 
	 */
	public static void setListener(SeekBar seekbar) {
		SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){

			// Shadows the static mPosition and holds the last raw progress reported while
			// dragging; the static field is not touched here.
			private int mPosition = 0;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mPosition = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.i(TAG, "onStartTrackingTouch");
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.i(TAG, "onStopTrackingTouch");
				
				try {				
					final int progress = mPosition;
					
					Status status = WDRemoteState.getStatus();
					if (status != null && status.getServiceList() != null && status.getServiceList().size() > 0) {
						Service service = getActiveService(status);

						if (service != null && !service.getmServiceId().equals("0")){

							//Get the correct base length value
							final float posLength = StringUtils.getSecondsFromTimeString(service.getmContentLength());

							// The cast to float comes before the division, so progress below 100
							// is not truncated to zero. For example, progress 25 with a 200-second
							// length gives 25 / 100 * 200 = 50 seconds.
							final float proposedProgressInSeconds = (float)progress / 100 * posLength;
							
							/**
							 * Send the new position to the device
							 * on the global background task queue
							 */
							
							LocalMediaController.getInstance().getGlobalTaskQueue().addTask(new Runnable() {
								// Runs later on the task queue's thread and reads the service
								// captured when the drag ended.
								public void run() {
									NetworkHelper helper = NetworkHelper.getNetworkHelper();
									String mediaContentType = service.getmContentCategory();
									
									// Stays 0 for video, or when no list entry matches.
									int currentlyPlayingItemIndex = 0;

									String currentPosition = StringUtils.getTimeStringFromSeconds(proposedProgressInSeconds);
									
									ArrayList<MediaModel> modelList = new ArrayList<MediaModel>();

									// For music, this finds the shared list entry with the same
									// content URL, stamps the new time on that entry itself, and
									// sends only that entry. If nothing matches, the list stays
									// empty.
									if (WDRemoteState.getMediaModelList() != null && mediaContentType != null && mediaContentType.equals("Music")) {
										for (int i = 0; i < WDRemoteState.getMediaModelList().size(); i++) {
											MediaModel item = WDRemoteState.getMediaModelList().get(i);
											if (item.getContentURL().equals(service.getmContentURL())) {
												item.setTime(currentPosition);
												currentlyPlayingItemIndex = i;
												modelList.add(item);
												break;
											}
										}
									}
									else if (mediaContentType != null && mediaContentType.equals("Video")) {
										// For video, a single model is built from the service's
										// own fields.
										MediaModel model = new MediaModel();
										model.setTitle(service.getmTitle());
										model.setTime(currentPosition);
										model.setContentURL(service.getmContentURL());
										model.setMimeType(service.getmMimeType());
										model.setProtocolInfo(service.getmProtocolInfo());
										modelList.add(model);
									}


									int mediaDeviceType = 10;

									// The scheme strings are matched anywhere in the URL, not only
									// at its start.
									if (service.getmContentURL().indexOf("usb://") > -1 || service.getmContentURL().indexOf("smb://") > -1 || service.getmContentURL().indexOf("file://") > -1) {
										mediaDeviceType = 11;
									}

									// A category other than Music or Video reaches here with an
									// empty model list.
									helper.sendPlayAllWithIndexRequest(mediaDeviceType, mediaContentType, modelList, currentlyPlayingItemIndex);															
								}
							});
							
							// Logged as soon as the task is queued, before the request has run.
							Log.d(TAG, "media progress moved to: " + StringUtils.getTimeStringFromSeconds(proposedProgressInSeconds));
						}
					}
				}
				catch (Exception e) {
					Log.e(TAG, e.getStackTrace()[0].getMethodName(), e);    
				}
				Log.i(TAG, "onStopTrackingTouch");
			}
		};


		// With a null seek bar, the listener is built but never attached.
		if (seekbar != null) {
			try {
				seekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
			} catch (Exception e) {
				Log.e(TAG, e.getStackTrace()[0].getMethodName(), e);
			}
		}
	}
	
	
	@Override
	public void run() {

			// The loop has no pause of its own; every path through doStatusUpdate that keeps the
			// loop going sleeps three seconds.
			while(mIsRunning) {
				doStatusUpdate();
			}
		Log.w(TAG, ">>---------------------->> StatusGrabber is stopped! ");

	}
	public void doStatusUpdate() {
		try {
			// While the media view is open, no status is fetched; the thread only waits.
			if (mActivity.isMediaViewOpened()) {
				Thread.sleep(3000);
			}
			else {
				Log.d(TAG, "doStatusUpdate: get status");
				NetworkHelper helper = NetworkHelper.getNetworkHelper();

				Status status = helper.getWDTVStatus();

				// Stored even when null, so the seek listener then finds no status and does
				// nothing.
				WDRemoteState.setStatus(status);

				// A null status ends the loop after this pass, and no sleep follows.
				if (status == null) {
					stopGrabberThread();
					Log.d(TAG, "doStatusUpdate, status is null");
					if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mActivity.shutDownGestureMedia();
							}
						});
					}
				}	
				else {

					if (WDRemoteState.getShowConnectedMedia()) {
						processServiceStatus(status);
					}

					// The input layout is opened only when the device reports a keyboard and the
					// activity's keyboard is not already open.
					if (status.getKeyboard() != null && !mActivity.isKeyboardOpen()) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.showInputLayout(true);
							}
						});
					}
					Thread.sleep(3000);
				}

			}
		}
		catch(Exception e) {
			Log.e(TAG, "doStatusUpdate Exception: " + e.getClass().getName());
			e.printStackTrace();
			// Backs off three seconds after any failure, so a repeating error does not spin the
			// loop.
			try {Thread.sleep(3000);}catch(InterruptedException ie) {Log.e(TAG, "doStatusUpdate InterruptedException: " + e.getClass().getName());}
		}
	}
	
	private void processServiceStatus(Status status) {
		// Skip service processing while the gesture view is shown
		if (!mActivity.isGestureShown()){

			if (status.getServiceList() != null && status.getServiceList().size() > 0) {
				Service service = getActiveService(status);

				// Stored before the id check, so the placeholder service also becomes mService.
				mService = service;			

				if (service != null && mActivity != null && !service.getmServiceId().equals("0")){

					try {
						mSeekBar = mActivity.getMediaViewSeekBar();
						// A parse failure here is only logged, and processService still runs
						// below.
						mPosition = StringUtils.getSecondsFromTimeString(service.getmContentPosition());
						mLength = StringUtils.getSecondsFromTimeString(service.getmContentLength());

						updateSeekbar();
					}
					catch(Exception e) {
						Log.v(TAG, "doStatusUpdate seekbar Exception: " + e.getClass().getName());
					}

					//Service has been found so process it
					processService(mService);

				}
				else {
					// Resets only once: after position is zero, later passes with no foreground
					// service skip the UI post. With a zero length, 0 / 0 is NaN, and (int) NaN is
					// 0, so the bar shows 0.
					if (mPosition != 0.0f) {
						mPosition = 0.0f;
						mLength = 0.0f;
						updateSeekbar();
					}
				}
			}
		}
	}
    
	private void processService(Service service) {
		if (mActivity != null) {
			mActivity.setGestureType(service.getContentCategoryInt());
		}
		try{
			// Category 10 sets the gesture type only. Any other value goes to the factory, whose
			// IncorrectMediaException for unknown types is logged below.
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

	/**
	 * View lookup runs on the caller's thread, and only the update is posted to the UI thread. Any
	 * category other than "music", ignoring case, uses the video views.
	 */
	private static void updateSeekbar(){
		if (mService != null) {
			//Set the right text fields and Seekbars on the main controller
			if (mService.getmContentCategory().equalsIgnoreCase("music")) {
				mTextFieldPosition = (TextView) mActivity.findViewById(R.id.seekbar_music_position);
				mTextFieldLength = (TextView)mActivity.findViewById(R.id.seekbar_music_length);
				mSeekBar = (SeekBar) mActivity.findViewById(R.id.music_seekbar_media); 
			}
			else {
				mTextFieldPosition = (TextView) mActivity.findViewById(R.id.video_progress);
				mTextFieldLength = (TextView)mActivity.findViewById(R.id.video_total_time);
				mSeekBar = (SeekBar) mActivity.findViewById(R.id.video_seekbar_media); 
			}
			mActivity.runOnUiThread(new Runnable(){
				public void run() {		
					if (mSeekBar != null) {
						mSeekBar.setMax(100);
						// The static fields are read when the post runs, so they may be newer than
						// at posting time. For example, 30 of 120 seconds gives progress 25.
						mSeekBar.setProgress((int) (mPosition/mLength*100));

						//Set the fields
						if (mTextFieldPosition != null && mTextFieldLength != null) {
							mTextFieldPosition.setText(StringUtils.getTimeStringFromSeconds(mPosition));
							mTextFieldLength.setText(StringUtils.getTimeStringFromSeconds(mLength));
						}
					}
				}
			});
		}
	}

	/**
	 * Resets the seek position and length to zero
	 * and refreshes the seekbar
	 */
	public static void resetSeekBar(){
		mPosition = 0.0f;
		mLength = 0.0f;
		updateSeekbar();
	}
}
