/*
 * Sets up the application process and keeps app-wide state. onCreate starts analytics, installs
 * ExceptionReporter as the default uncaught exception handler with its debug mode read from
 * preferences, creates the network, file system and database agents, configures the image loader,
 * and only then publishes the singleton and wakes threads blocked in getInstance. The class also
 * caches discovered devices and the selected device, forwards device refresh and removal to one
 * DeviceDLNAScanListener, tracks the main activity and its visibility, binds and unbinds
 * ScanDLNAService, and adds or removes a full-screen splash overlay through the WindowManager.
 */
package com.selrovik.wdremote;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.graphics.PixelFormat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.selrovik.wdremote.core.impl.DataBaseAgent;
import com.selrovik.wdremote.core.impl.FileSystemAgent;
import com.selrovik.wdremote.core.impl.NetworkAgent;
import com.selrovik.wdremote.localmedia.util.PrefStorage;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.service.ScanDLNAService;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.ExceptionReporter;
import com.selrovik.wdremote.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WdRemoteApplication extends Application {
	private final static String tag = Log.getTag(WdRemoteApplication.class);

	/**
	 * Written under the class lock in onCreate; volatile lets the unlocked null check in
	 * getInstance see the published value.
	 */
	private volatile static WdRemoteApplication instance;
	private List<LocalDevice> cachedDevices;
	private LocalDevice cachedSelectedDevice;
	private DeviceDLNAScanListener refreshListener;
	private NetworkAgent mNetworkAgent;
	private FileSystemAgent mFileSystemAgent;
	private DataBaseAgent mDataBaseAgent;
	private MainControlActivity mActivity;
	private AtomicBoolean mActivityVisible = new AtomicBoolean(false);
	/**
	 * Gates binding in startScanDeviceService; it becomes true only through setServiceState, so
	 * until that is called every start request binds again.
	 */
	private AtomicBoolean isServiceOpend = new AtomicBoolean(false);
	private AtomicBoolean isListViewScrolling;
    
    /**
     * Fixed at 1; there is no setter.
     */
    private int mConfigVersion = 1;

	public int getConfigVersion() {
		return mConfigVersion;
	}

	public WdRemoteApplication() {
		try {
			cachedDevices = new ArrayList<LocalDevice>();
			cachedSelectedDevice = null;
			isListViewScrolling = new AtomicBoolean(false);
		} catch (Exception e) {
			Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
		}
	}

	/**
	 * The singleton is published last, so a thread woken from getInstance sees agents and the
	 * image loader already created. If an earlier step throws, the catch skips the publish and
	 * instance stays null.
	 */
	@Override
	public void onCreate() {
		try {
			Log.i(tag, "----------->>> APP onCreate() <<<-----------");
			super.onCreate();
            
            WDAnalytics.initAnalytics(getApplicationContext());
            //init ExceptionReporter.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter());
            ExceptionReporter.setDebug(PrefStorage.GetLogEnabled(getApplicationContext()));
			initialize();
			initImageLoader(getApplicationContext());
			// notifyAll must be called while holding the same monitor that getInstance waits on.
			synchronized (WdRemoteApplication.class) {
				instance = this;
				WdRemoteApplication.class.notifyAll();
			}
		} catch (Exception e) {
			Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
		}
	}

	/**
	 * Fast path returns at once when already published; otherwise it waits on the class monitor,
	 * and the while loop re-checks after each wakeup. An interrupt breaks out of the loop, so the
	 * result can then be null.
	 */
	public static WdRemoteApplication getInstance() {
		if (instance == null) {
			synchronized (WdRemoteApplication.class) {
				while (instance == null) {
					try {
						WdRemoteApplication.class.wait();
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}
		return instance;
	}

	/**
	 * The device, possibly null, is passed straight to the listener; with no listener the event is
	 * dropped and cachedDevices is not updated.
	 */
	public void refreshDevices(LocalDevice device) {
		Log.d(tag, "refreshDevices");
		if (device != null) {
			Log.d(tag, "refreshDevices, device: " + device.getName());
		}

		if (refreshListener != null) {
			refreshListener.refreshDevice(device);
		}
	}

	/**
	 * With a listener registered, removal is left entirely to it; otherwise the device is removed
	 * from the local cache by equals.
	 */
	public void removeScanDMR(LocalDevice dmrlocalDevice) {
		if (refreshListener != null) {
			refreshListener.removeDevice(dmrlocalDevice);
		} else {
			cachedDevices.remove(dmrlocalDevice);
		}

	}

	public void setRefreshListener(DeviceDLNAScanListener rl) {
		this.refreshListener = rl;
	}

	/**
	 * Compares references, so a component unregistering after another has registered does not
	 * clear the newer listener.
	 */
	public void removeRefreshListener(DeviceDLNAScanListener rl) {
		if (this.refreshListener == rl) {
			this.refreshListener = null;
		}
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers alter the cache.
	 */
	public List<LocalDevice> getCachedDevices() {
		return this.cachedDevices;
	}

	public LocalDevice getCachedSelectedDevice() {
		return this.cachedSelectedDevice;
	}

	public void setCachedSelectedDevice(LocalDevice device) {
		this.cachedSelectedDevice = device;
	}

	public void resetCachedDevice() {
		if (this.cachedDevices != null) {
			this.cachedDevices.clear();
		}
	}

	/**
	 * Appends rather than replaces: passing [A, B] twice leaves four entries, so callers wanting a
	 * fresh list call resetCachedDevice first. A null argument makes addAll throw.
	 */
	public void setCachedDevices(List<LocalDevice> cachedDevices) {
		this.cachedDevices.addAll(cachedDevices);
		Log.d(tag,
				"setCachedDevices, cachedDevices.size: "
						+ this.cachedDevices.size());
		for (LocalDevice dev : this.cachedDevices) {
			Log.d(tag, "setCachedDevices, device: " + dev);
		}
	}

	public void setActivityVisible(boolean visible) {
		Log.d(tag, "setActivityVisible, visible: " + visible);
		mActivityVisible.set(visible);
	}

	public boolean getActivityVisible() {
		return mActivityVisible.get();
	}

	/**
	 * Returns the visibility flag only when hashcode matches the currently registered activity;
	 * any other instance, or no registered activity, gets false.
	 */
	public boolean getActivityVisible(int hashcode) {
		if (mActivity != null && mActivity.hashCode() == hashcode) {
			return mActivityVisible.get();
		}

		return false;
	}

	public void setServiceState(boolean isOpened) {
		Log.d(tag, "setServiceState, isOpen: " + isOpened);
		isServiceOpend.set(isOpened);
	}

	public boolean getServiceState() {
		return isServiceOpend.get();
	}

	public void initialize() {
		try {
			mNetworkAgent = new NetworkAgent(this);
			mFileSystemAgent = new FileSystemAgent(this);
			mDataBaseAgent = new DataBaseAgent(this);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	/**
	 * @return the mNetworkAgent
	 */
	public NetworkAgent getNetworkAgent() {
		return mNetworkAgent;
	}

	/**
	 * @return the mFileSystemAgent
	 */
	public FileSystemAgent getFileSystemAgent() {
		return mFileSystemAgent;
	}

	/**
	 * @return the mDataBaseAgent
	 */
	public DataBaseAgent getDataBaseAgent() {
		return mDataBaseAgent;
	}

	/**
	 * Registering an activity resets visibility to false, so the new activity must call
	 * setActivityVisible(true) itself.
	 */
	public void setActivity(MainControlActivity activity) {
		Log.d(tag, "setActivity");
		mActivity = activity;
		mActivityVisible.set(false);

		if (mActivity != null) {
			Log.d(tag, "setActivity, hashcode: " + mActivity.hashCode());
		}
	}

	public MainControlActivity getActivity() {
		return mActivity;
	}

	/**
	 * BIND_AUTO_CREATE starts the service if needed; this method does not mark the service as
	 * open.
	 */
	public void startScanDeviceService() {
		Log.d(tag, "startScanDeviceService");
		if (isServiceOpend.get()) {
			Log.d(tag, "startScanDeviceService _1_");
		} else {
			Log.d(tag, "startScanDeviceService _2_");
			getApplicationContext().bindService(getServiceIntent(),
					mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private Intent getServiceIntent() {
		Intent serviceIntent = new Intent(this, ScanDLNAService.class);
		return serviceIntent;
	}

	/**
	 * The flag is cleared before unbinding, so if unbindService throws the state already reads
	 * closed and stopService is skipped.
	 */
	public void stopScanDeviceService() {
		Log.d(tag, "stopScanDeviceService");
		try {
			if (isServiceOpend.get()) {
				setServiceState(false);
				unbindService(mServiceConnection);
				boolean stopped = stopService(getServiceIntent());
				Log.d(tag, "stopScanDeviceService, stopped = " + stopped);
			}
		} catch (Exception e) {
			Log.e(tag, "stopScanDeviceService Exception:");
			Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
		}
	}

	/**
	 * Both callbacks only log; the binder passed to onServiceConnected is not kept.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(tag, "onServiceDisconnected " + name.getClassName());
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(tag, "onServiceConnected" + name.getClassName());
		}
	};

	public interface DeviceDLNAScanListener {
		public void refreshDevice(LocalDevice device);

		public void removeDevice(LocalDevice device);
	}

	@Override
	public void onTerminate() {
		try {
			Log.i(tag, "----------->>> APP onTerminate() <<<-----------");
			super.onTerminate();
		} catch (Exception e) {
			Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
		}
	}

	/**
	 * Thread priority is NORM_PRIORITY - 2, i.e. 5 - 2 = 3; LIFO order loads the most recently
	 * requested image first. This must run before any ImageLoader use, which is why onCreate calls
	 * it during startup.
	 */
	public static void initImageLoader(Context context) {
		// This configuration tuning is custom. You can tune every option, you
		// may tune some of them,
		// or you can create default configuration by
		// ImageLoaderConfiguration.createDefault(this);
		// method.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.enableLogging() // Not necessary in common
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * @return the isListViewScrolling
	 */
	public AtomicBoolean getBusyStatus() {
		// The same AtomicBoolean object is returned to every caller, so a set by one is seen by
		// all.
		return isListViewScrolling;
	}

	/**
	 * The overlay currently added to the window manager, or null when none is shown.
	 */
	View mSplash = null;

	/**
	 * TYPE_SYSTEM_ALERT requires the SYSTEM_ALERT_WINDOW permission, and addView throws without
	 * it. The window covers the whole screen from the top-left corner and does not take key focus.
	 */
	public void showSplash() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mSplash = inflater.inflate(R.layout.splash, null);

		WindowManager mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type        = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags       = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format      = PixelFormat.RGBA_8888;        
        params.gravity     = Gravity.TOP | Gravity.LEFT;
        params.width       = WindowManager.LayoutParams.MATCH_PARENT;
        params.height      = WindowManager.LayoutParams.MATCH_PARENT;

		mWindowManager.addView(mSplash, params);
        
        Log.w(tag, "showSplash");
	}
    
    /**
     * removeViewImmediate detaches the view synchronously; clearing mSplash makes a second call a
     * no-op.
     */
    public void dismissSplash() {
        Log.w(tag, "dismissSplash");
        WindowManager manager = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        
        if((manager != null) && (mSplash != null)) {
            manager.removeViewImmediate(mSplash);
            mSplash = null;
            Log.w(tag, "dismissSplash: splash removed");
        }      
    }
}
