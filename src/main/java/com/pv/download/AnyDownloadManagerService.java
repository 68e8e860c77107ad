/*
 * Holds one DownloadManager per process: getDownloadManagerInstance creates it lazily, and again
 * once it has been closed. onDestroy closes and discards it so the next call builds a fresh one.
 * The service accepts no binding and returns START_STICKY so the system restarts it after killing
 * it.
 */
package com.pv.download;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

public abstract class AnyDownloadManagerService extends Service {
	private final static String TAG="DownloadManagerService";
	private static DownloadManager downloadManager=null;
	
	/**
	 * Class-level synchronization makes concurrent callers share one instance; while an open one
	 * exists, later calls' arguments are ignored.
	 */
	public static synchronized final DownloadManager getDownloadManagerInstance(Application app, 
			DownloadNotificationListener notificationListener,
			ArrayList<Map.Entry<String, DownloadManager.CategoryInfo>> categoryList) {
		if (downloadManager==null || downloadManager.isClosed()) {
			downloadManager=new DownloadManager(app, notificationListener, categoryList);
		}
		return downloadManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand");
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");
		
		if (downloadManager!=null) {
			downloadManager.close();
			downloadManager=null;
		}
	}
}
