/*
 * Process-wide singleton that tracks the selected media server, runs browsing work on a background
 * task queue and caches folder listings. Selecting a different server through setDMSServer clears
 * pending tasks, logs an analytics event, empties the folder cache and asks the listener to
 * rebuild the media tabs from the root categories. Cached listings are keyed by the current
 * server's ID, so they are only stored or found while a server is selected. A read-write lock
 * guards the cache.
 */
package com.selrovik.wdremote.localmedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.selrovik.wdremote.WDAnalytics;
import com.selrovik.wdremote.localmedia.cache.FolderLRUCache;
import com.selrovik.wdremote.localmedia.cache.ReleasableList;
import com.selrovik.wdremote.localmedia.dlna.LocalDMSScanner;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.queue.SimpleTaskQueue;
import com.selrovik.wdremote.localmedia.util.BitmapLRUCache;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LocalMediaController {
	private static final String tag = "LocalMediaController";

	/**
	 * volatile so that the double-checked locking in getInstance never hands another thread a
	 * partly constructed instance.
	 */
	private volatile static LocalMediaController instance = null;

	private SimpleTaskQueue globalTaskQueue;
	private SimpleTaskQueue thumbnailTaskQueue;

	private BitmapLRUCache<String, Bitmap> cacheManager = null;

	private LocalDevice _currentDMS;

	private ReadWriteLock cacheReadWriteLock;

	private FolderLRUCache<String, ReleasableList<WDMediaItem>> lruCache;

	private LocalDMSScanner localDMSScanner;

	private LocalMediaControllerListener listener;

	public static LocalMediaController getInstance() {
		if (instance == null) {
			synchronized (LocalMediaController.class) {
				if (null == instance) {
					instance = new LocalMediaController();
				}
			}
		}
		return instance;
	}

	/**
	 * Any exception while building the queues and caches is only logged, and the fields not yet
	 * assigned stay null.
	 */
	private LocalMediaController() {
		try {
			globalTaskQueue = new SimpleTaskQueue(3, 3, 250, "GlobalTaskQueue");
			thumbnailTaskQueue = new SimpleTaskQueue(3, 3, 250, "ThumbnailTaskQueue");

			cacheManager = new BitmapLRUCache<String, Bitmap>(2);

			cacheReadWriteLock = new ReentrantReadWriteLock(false);

			lruCache = new FolderLRUCache<String, ReleasableList<WDMediaItem>>(100);
		} catch (Exception e) {
			Log.e(tag, "LocalMediaController()", e);
		}
	}

	public void startDMSScanning(final Context context, final Handler btnHandler) {
		try {
			// Must run before setWDTVConnectedStatus, clearLocalMediaContents or clearUSBDevices,
			// which all use localDMSScanner without a null check.
			localDMSScanner = LocalDMSScanner.getInstance(context, btnHandler);
		} catch (Exception e) {
			Log.e(tag, "LocalMediaController startDMSScanning()", e);
		}
	}

	public void setWDTVConnectedStatus(boolean currentStatus){
		localDMSScanner.setWDTVConnectedStatus(currentStatus);
	}

	public BitmapLRUCache<String, Bitmap> getCacheManager() {
		return cacheManager;
	}

	public SimpleTaskQueue getGlobalTaskQueue() {
		return globalTaskQueue;
	}

	public SimpleTaskQueue getThumbnailTaskQueue() {
		return thumbnailTaskQueue;
	}

	public void setLocalMediaListener(LocalMediaControllerListener listener) {
		this.listener = listener;
	}

	public void clearLocalMediaContents() {
		localDMSScanner.clearDMSList();
		_currentDMS = null;
		// Posts a null server list to the listener through the task queue, before reporting the
		// lost network.
		dMSServerListUpdated(null);
		if (listener != null) {
			listener.networkLost();
		}
	}

	public void clearCurrentSelectedDevice(LocalDevice mediaDevice){
		Log.d(tag, "clearCurrentSelectedDevice");
		// Clears the selection only when the given device has the same device ID as the current
		// one; otherwise nothing changes and the listener is not called.
		if(_currentDMS != null && mediaDevice != null && _currentDMS.getDeviceID().equals(mediaDevice.getDeviceID())){
			_currentDMS = null;
			if (listener != null) {
				listener.networkLost();
			}
		}
	}

	public void enableDmsSelector(boolean enable, boolean isUiThread){
	}

	public void refreshMediaTabs() {
		if (listener != null) {
			listener.clearTabs();
			updateMediaTabs();
		}
	}

	public void clearMediaTabs() {
		if (listener != null) {
			listener.clearTabs();
		}
	}

	public void clearUSBDevices() {
		localDMSScanner.clearUSBDevices();
	}

	/**
	 * This method will remove local media tabs.
	 */
	public void clearCurrentSelectedDevice() {
		if (_currentDMS != null) {
			_currentDMS = null;
			if (listener != null) {
				listener.networkLost();
			}
		}
	}
	/**
	 * This method is used to set the current selected device.
	 * If the selected device differs from the current one, the pending tasks are cleared.
	 * @param localDevice the new device selected.
	 */
	public void setDMSServer(LocalDevice localDevice, Handler btnHandler) {
		Log.d(tag, "setDMSServer started");
		// Reselecting a device with the same ID does nothing, so queued tasks and cached folders
		// are kept; a first selection or any change of ID clears the global queue before
		// switching.
		if (_currentDMS == null || !_currentDMS.getDeviceID().equals(localDevice.getDeviceID())) {
			// Let's kill the current running tasks if we have a new server to talk to.
			getGlobalTaskQueue().clearTaskQueue();
				_currentDMS = localDevice;
				if(_currentDMS != null){
					Log.d(tag, String.format("setDMSServer device ID: %s, device type: %d",
						_currentDMS.getDeviceID(), _currentDMS.getDeviceType()));
				}
				updateDMSServer();
		}
	}

	public void updateDMSServer(){
		if(_currentDMS != null){
			Log.d(tag, String.format("updateDMSServer device ID: %s, device type: %d",
					_currentDMS.getDeviceID(), _currentDMS.getDeviceType()));
		}
		// With no server selected, getDeviceType throws inside fireWDAnalytic, which swallows the
		// exception, so no event is sent.
		fireWDAnalytic(_currentDMS);
		if (listener != null) {
			// The order is: disable the selector, drop every cached folder, announce the new
			// server, then queue the root browse.
			listener.onDmsEnable(false, false);
			clearFolderCache();
			Log.d(tag, "updateDMSServer mediaServerChanged");
			listener.mediaServerChanged(_currentDMS);
			updateMediaTabs();
		}
	}

	private void fireWDAnalytic(LocalDevice localDevice) {
		try {
			String eType = "Unknown";
			// Type 10 is labelled DLNA and 12 File; 11 is SMB when the name contains "smb" and USB
			// otherwise; any other type stays Unknown.
			if (localDevice.getDeviceType() == 10) {
				eType = "DLNA";
			} else if (localDevice.getDeviceType() == 11) {
				if(localDevice.getName().indexOf("smb")>-1){
					eType = "SMB";
				}
				else{
					eType = "USB";
				}
			} else if (localDevice.getDeviceType() == 12) {
				eType = "File";
			}
			Map<String, String> postMap = new HashMap<String, String>();
			postMap.put("Media Type", eType);
			WDAnalytics.logEvent("Media", postMap);
		} catch (Exception e) {
		}
	}

	/**
	 * Update the media tabs.
	 */
	private void updateMediaTabs() {
			// The task reads _currentDMS when it runs, not when it is queued, so a later selection
			// change is picked up; failures are only logged and no content is delivered.
			globalTaskQueue.addTask(new Runnable() {
				public void run() {
					Log.d(tag, "updateMediaTabs: run");
					try {
						List<WDMediaItem> rootCategories = LocalMediaBrowserBuilder
								.getLocalMediaBrowser(_currentDMS)
								.startDeviceBrowsing(_currentDMS);
						Log.d(tag, "updateMediaTabs: rootCategories are built");
						listener.newMediaContentReady(rootCategories);
					}
					catch(Exception e) {
						Log.e(tag, e.getMessage(), e);
					}
				}
			});
		}

	public void dMSServerListUpdated(final List<LocalDevice> dmsList) {
		if (listener != null) {
			Log.d(tag, "setDMSServer dMSServerListUpdated");
			// The listener is checked now but called later, from the queued task.
			globalTaskQueue.addTask(new Runnable() {
				public void run() {
					Log.d(tag, "setDMSServer dMSServerListUpdated in thread ");
					listener.newMediaServerList(dmsList);
				}
			});
		}
	}

	public LocalDevice getCurrentDMS(){
		return _currentDMS;
	}

	public void clearFolderCache() {
		try {
			// Taking the write lock waits for all readers, so no lookup sees a half-cleared cache.
			cacheReadWriteLock.writeLock().lock();
			Log.d(tag, "release Folder content cache");
			if (lruCache != null) {
				lruCache.clear();
			}
		} catch (Exception e) {
			Log.e(tag, "releaseFolderCache exception ", e);
		} finally {
			Log.d(tag, "clearFolderCache: finally");
			cacheReadWriteLock.writeLock().unlock();

		}
	}

	public List<WDMediaItem> getFolderContent(WDMediaItem wdMediaItem) {
		List<WDMediaItem> values = null;

		try {
			if(wdMediaItem != null && wdMediaItem.isDirectory()){
				String keyForFolder = buildKeyForFolder(wdMediaItem);
				values = getCachedFolderContent(keyForFolder);
			}
		} catch (Exception e) {
			Log.e(tag, "getFolderCotent exception ", e);
			values = null;
		}

		return values;
	}

	public void putFolderContent(WDMediaItem wdMediaItem, ReleasableList<WDMediaItem> value) {
		try {
			if(wdMediaItem != null && wdMediaItem.isDirectory()){
				String keyForFolder = buildKeyForFolder(wdMediaItem);
				putFolderContentCache(keyForFolder, value);
			}
		} catch (Exception e) {
			Log.e(tag, "putFolderContent exception ", e);
		}
	}

	private String buildKeyForFolder(WDMediaItem wdMediaItem) {
		String key = null;
		if(_currentDMS!=null){
			// For example, device ID "srv1", path "/Music" and title "Rock" give
			// "srv1-/Music-Rock"; with no server selected the key is null.
			key = _currentDMS.getDeviceID() + "-" + wdMediaItem.getPath() + "-" + wdMediaItem.getTitle();
		}
		return key;
	}

	private void putFolderContentCache(String key, ReleasableList<WDMediaItem> value) {
		try {
			cacheReadWriteLock.writeLock().lock();
			// A key rejected by StringUtils.isNull, such as the null key from buildKeyForFolder,
			// returns early, and finally still releases the write lock.
			if (StringUtils.isNull(key)) {
				return;
			}
			lruCache.put(key, value);
		} catch (Exception e) {
			Log.e(tag, "putFolderContent exception ", e);
		} finally {
			cacheReadWriteLock.writeLock().unlock();
		}
	}
	private List<WDMediaItem> getCachedFolderContent(String key) {
		ReleasableList<WDMediaItem> values = null;
		try {
			cacheReadWriteLock.readLock().lock();
			if (lruCache == null || StringUtils.isNull(key)) {
				return null;
			}

			values = lruCache.get(key);
			if(values!=null){
				// ReentrantReadWriteLock cannot upgrade a held read lock, so it is released before
				// the write lock is taken; taking the read lock again before releasing the write
				// lock leaves exactly one read lock for finally to release.
				if(values.isExpired() || values.isDirty()){
					// Evict the stale entry, re-acquiring the read lock before releasing the write lock
					cacheReadWriteLock.readLock().unlock();
					cacheReadWriteLock.writeLock().lock();
					lruCache.remove(key);
					values = null;
					cacheReadWriteLock.readLock().lock();
					cacheReadWriteLock.writeLock().unlock();
				}else{
					Log.d(tag, "hit folder cache for " + key);
				}
			}

		} catch (Exception e) {
			Log.e(tag, "getCachedFolderContent exception ", e);
			// Any failure is turned into a cache miss instead of an exception.
			values = null;
		} finally {
			cacheReadWriteLock.readLock().unlock();
		}

		// An expired or dirty entry is evicted and null is returned to this caller.
		return values;
	}
	/**
	 * newMediaContentReady and newMediaServerList are called from queued tasks; the other
	 * callbacks are called directly on the calling thread.
	 */
	public interface LocalMediaControllerListener {
		public void newMediaContentReady(List<WDMediaItem> itemContainers);

		public void newMediaServerList(List<LocalDevice> devices);

		void onDmsEnable(boolean enable, boolean reset);

		public void clearTabs();

		public void mediaServerChanged(LocalDevice localDevice);

		public void networkLost();
	}
}
