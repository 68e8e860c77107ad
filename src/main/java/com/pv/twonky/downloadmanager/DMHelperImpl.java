package com.pv.twonky.downloadmanager;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.pv.download.AnyDownloadItem;
import com.pv.download.DownloadListener;
import com.pv.download.DownloadManager;
import com.pv.download.DownloadQueue;
import com.pv.download.dtcpmove.DtcpMoveDownloadItem;
import com.pv.download.http.HttpDownloadItem;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.impl.PlatformUtils;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * This DownloadHelper class act as aggregator of DownloadManager.
 * 
 *
 */
public class DMHelperImpl implements DMHelper {
	
	/**
	 * 
	 * The listener interface to communicate download queue updates from 
	 * this class to the caller who added the listener.
	 * 
	 *
	 */
	private interface DownloadQueuesListener {
		public void onDownloadCountChange();
	}

	/**
	 * 
	 * Options to search a download item within the download manager
	 * using the download item's unique key or URL.
	 * 
	 *
	 */
	public enum SearchType {
		UNIQUE_KEY,
		URL
	}

	/**
	 * Status of the download item 
	 */
	public enum ItemStatus {
		DOWNLOADING,
		PENDING,
		FAILED,
		COMPLETED,
		UNKNOWN;
	}
	
	private static DMHelper sInstance;
	private static final String TAG = DMHelper.class.getSimpleName();
	private static final String DTCP_MIME_TYPE = "application/x-dtcp1";
	/**
	 * These are static, so they are shared by every instance and are not synchronized. Manager
	 * callbacks and callers touch them from whatever thread they run on.
	 */
	private static final List<DownloadQueuesListener> mQueueListeners = new ArrayList<DownloadQueuesListener>();
	private static final Map<AnyDownloadItem, DMItemProgressListener> mProgressListeners = new HashMap<AnyDownloadItem, DMItemProgressListener>();
	

	/**
	 * The check is not synchronized, so two threads calling at once can each build and init an
	 * instance. If init fails, that failed instance is kept, and later calls return it without
	 * retrying.
	 */
	public static DMHelper getInstance(Object appContext) {
		if (sInstance == null) {
			sInstance = new DMHelperImpl();
			((DMHelperImpl)sInstance).init(appContext);
		}
		return sInstance;
	}
	


	private Application mApp;
	private DownloadManager mDownloadManager;
	private boolean mDTCPSupported;
	private boolean mIsInitialized;
	private DownloadQueue mDownloadQueue;
	private DownloadQueue mPendingQueue;
	private DownloadQueue mCompletedQueue;
	private DownloadQueue mFailedQueue;

	public DownloadStatus downloadMediaItem(Bookmark bookmark, String filename, DMItemProgressListener listener, StringBuffer downloadId) {
		Log.d("DMHelper", "DownloadMediaItem : bookmark: " + bookmark + " filename: " + filename);
		AnyDownloadItem tag;
		DownloadStatus status;
		if (bookmark == null) {
			status = DownloadStatus.DOWNLOAD_QUEUED_FAILURE;
		} else {
			ServerContext sContext = MediaControl.createServerContext();
			// The server context made here is never closed in this method.
			if (sContext == null) {
				status = DownloadStatus.DOWNLOAD_QUEUED_FAILURE;
			} else if (! sContext.goBookmark(bookmark)) {
				status = DownloadStatus.DOWNLOAD_QUEUED_FAILURE;
			} else {
				String fn = filename;
				if (fn == null) {
					String mediaTitle = sContext.extractMetadata(MediaObjectMetadata.TITLE, 0);
					String mediaExtension = sContext.extractMetadata(MediaItemMetadata.EXTENSION, 0);
					if (mediaExtension != null) {
						// A null title turns into the text "null" when it is joined to the
						// extension.
						fn = mediaTitle + "." + mediaExtension;
					} else {
						fn = mediaTitle;
					}
					fn = toFileName(fn);
				}
				String mediaURL = sContext.extractMetadata(MediaResource.RESOURCE_URI, 0);
				String mediaType = sContext.extractMetadata(MediaResource.RESOURCE_MIME_TYPE, 0);
				// DTCP content is detected by the MIME string containing the DTCP type, ignoring
				// case. It is then downloaded by bookmark rather than by URL.
				if (mediaType != null && mediaType.toLowerCase().contains(DTCP_MIME_TYPE)) {
					if (! mDTCPSupported) {
						Log.d("DMHelper", "DTCP Move/Copy NOT Supported!!");
						return DownloadStatus.DOWNLOAD_NOT_SUPPORTED;
					}
					tag = downloadDtcpItem(bookmark.toString(), fn);
				} else {
					tag = downloadItem(mediaURL, fn);
				}
				
				Log.d("DMHelper", "Tag to dl: " + tag);
				if (tag == null) {
					return DownloadStatus.DOWNLOAD_QUEUED_FAILURE;
				}
				if (listener != null) {
					setItemProgressListener(tag, listener);
				}
				// downloadId must not be null, because it is used after queuing succeeds.
				downloadId.append(tag.getUniqueKey());
				
				status = DownloadStatus.DOWNLOAD_QUEUED_SUCCESS;
			}
		}
		return status;
	}

	public DownloadStatus downloadURL(String url, String filename, DMItemProgressListener listener, StringBuffer downloadId) {
		Log.d("DMHelper", "DownloadURL : url: " + url + " filename: " + filename);
		DownloadStatus status;
		if (url == null) {
			status = DownloadStatus.DOWNLOAD_QUEUED_FAILURE;
		} else {
			AnyDownloadItem tag = downloadItem(url, filename);
			Log.d("DMHelper", "Tag to dl: " + tag);
			if (tag == null) {
				return DownloadStatus.DOWNLOAD_QUEUED_FAILURE;
			}
			if (listener !=  null) {
				setItemProgressListener(tag, listener);
			}
			downloadId.append(tag.getUniqueKey());
			status = DownloadStatus.DOWNLOAD_QUEUED_SUCCESS;
		}
		return status;
	}

	public void cancelDownload(String downloadId) {
		if (mIsInitialized) {
			AnyDownloadItem item = getItemByUniqueKey(downloadId);
			if (item != null) {
				mDownloadManager.cancelDownload(item);
			}
		}
	}
	
	/**
	 * Starts the download manager service and sets up the download queues.
	 * @param appContext
	 */
	private void init(Object appContext) {
		// The host context must be an Application, or this cast throws.
		mApp = (Application)PlatformUtils.instance().hostContext(appContext);
		mIsInitialized = false;
		if (mDownloadManager == null || mDownloadManager.isClosed() == true) {
			mDownloadManager = null;
			// start the download manager service
			Intent intent = new Intent(mApp, DMService.class);
			// startService returns null when the service cannot be found or started. The helper
			// then stays uninitialized and every request fails.
			if (mApp.startService(intent) == null) {
				mIsInitialized = false;
			} else {
				// now initialize the download manager
				mDownloadManager = DMService.getDownloadManagerInstance(mApp, null, null);
				if (mDownloadManager == null) {
					mIsInitialized = false;
				} else {
					DownloadQueue pendingQ = mDownloadManager.getQueue(1);
					// delete all pending items as they are in a Queue
					for (int i = pendingQ.count() - 1; i >= 0; i--) {
						AnyDownloadItem item = pendingQ.getItemAt(i);
						item.delete();
					}
					
					mDownloadManager.start();
					mDownloadManager.addDownloadListener(new DownloadListenerImpl());
					mDownloadManager.showNotifications(false);
					
					// grab the download queues
					mDownloadQueue = mDownloadManager.getQueue(0);
					mPendingQueue = mDownloadManager.getQueue(1);
					mFailedQueue = mDownloadManager.getQueue(2);
					mCompletedQueue = mDownloadManager.getQueue(3);
					mIsInitialized = true;
					try {
						// DTCP support is known only by whether the wrapper class is on the
						// classpath. A missing class throws ClassNotFoundException, which is
						// caught here.
						Class.forName("com.pv.twonky.dtcpu.DTCPUWrapper");
						mDTCPSupported = true;
						Log.d("DMHelper", "DTCP Move/Copy Supported");
					} catch (Exception e) {
						mDTCPSupported = false;
						Log.d("DMHelper", "DTCP Move/Copy NOT Supported!!");
					}
				}
			}
		} else {
			mIsInitialized = true;
		}
	}

	/**
	 * Turns a name taken from server metadata into a single file name component.
	 * @param name
	 * @return
	 */
	private static String toFileName(String name) {
		if (name == null) {
			return null;
		}
		// Path separators and NUL become underscores. For example, "a/b\\c" becomes "a_b_c", and
		// "." or ".." become "_" or "__". This keeps the name to one path component.
		String n = name.replace('/', '_').replace('\\', '_').replace('\0', '_');
		if (n.equals(".") || n.equals("..")) {
			n = n.replace('.', '_');
		}
		return n;
	}

	/**
	 * Adds the queues listener. This is private, used for internal call back
	 * @param listener
	 * @return
	 */
	private boolean addQueuesListener(DownloadQueuesListener listener) {
		// Null and duplicate listeners are rejected and return false.
		return listener == null || mQueueListeners.contains(listener) ? false
				: mQueueListeners.add(listener);
	}

	/**
	 * Clears the queues listeners.
	 */
	private void clearQueuesListeners() {
		mQueueListeners.clear();
	}

	/**
	 * Removes the queues listener.
	 * @param listener
	 * @return
	 */
	private boolean removeQueuesListener(DownloadQueuesListener listener) {
		return listener != null && mQueueListeners.contains(listener) ? mQueueListeners
				.remove(listener)
				: false;
	}
	
	/**
	 * Download the item given the URI and name
	 * @param uri
	 * @param name
	 * @return
	 */
	protected AnyDownloadItem downloadItem(String uri, String name) {
		HttpDownloadItem di = null;
		if (mIsInitialized) {
			try {
				di = mDownloadManager.addDownloadURL(uri, name, null);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return di;
	}

	/**
	 * Download the DTCP Move/Copy Item given the bookmark string and name.
	 * @param bookmark
	 * @param name
	 * @return
	 */
	protected AnyDownloadItem downloadDtcpItem(String bookmark, String name) {
		// The bookmark string is handed to the manager instead of a URL.
		return mIsInitialized ? mDownloadManager.addDtcpMoveDownload(bookmark, name, null) : null;
	}
	
	/**
	 * Returns an AnyDownloadItem with the given unique key
	 * @param key String representing the unique key for the download
	 * @return AnyDownloadItem or null
	 */
	private AnyDownloadItem getItemByUniqueKey(String key) {
		AnyDownloadItem item = null;
		if (key != null && mIsInitialized) {
			// The search goes active, then pending, then completed, then failed. The first match
			// wins.
			item = getItemByKeyFromQueue(key, mDownloadQueue);		
			if (item == null) {
				item = getItemByKeyFromQueue(key, mPendingQueue);
				if (item == null) {
					// also try to search through the completed/failed queues
					item = getItemByKeyFromQueue(key, mCompletedQueue);
					if (item == null) {
						item = getItemByKeyFromQueue(key, mFailedQueue);
					}
				}
			}
		}
		return item;
	}

	/**
	 * Returns an AnyDownloadItem for the given download URL
	 * @param key String representing the download URL
	 * @return AnyDownloadItem or null
	 */
	private AnyDownloadItem getItemByURL(String key) {
		
		AnyDownloadItem item = null;
		if (key != null && mIsInitialized) {
			ArrayList<AnyDownloadItem> v = new ArrayList<AnyDownloadItem>();
			URI uri;
			try {
				uri = new URI(key);
			} catch (URISyntaxException e) {
				return null;
			}
			mDownloadManager.findItemsWithURL(uri, v);
			if (v.size() > 0) {
				// at the moment we'll return the first found
				item = v.get(0);
			}
		}
		return item;
	}

	/**
	 * Returns an AnyDownloadItem for the given bookmark string.
	 * @param bookmark The bookmark string.
	 * @return AnyDownloadItem or null.
	 */
	private AnyDownloadItem getItemByBookmark(String bookmark) {
		AnyDownloadItem item = null;
		if (mIsInitialized) {
			ArrayList<DtcpMoveDownloadItem> downloadItems = new ArrayList<DtcpMoveDownloadItem>();
			mDownloadManager.findItemsWithBookmark(bookmark, downloadItems);
			if (downloadItems.size() > 0) {
				// at the moment we'll return the first found
				item = downloadItems.get(0);
			}
		}
		return item;
	}

	/**
	 * Helper method to search a specific queue for a Download Item
	 * @param key String representing the unique key for the download
	 * @param queue The type of queue to search
	 * @return AnyDownloadItem or null
	 */
	private AnyDownloadItem getItemByKeyFromQueue(String key, DownloadQueue queue) {
		AnyDownloadItem item = null;
		Iterator<AnyDownloadItem> iter = queue.iterator();
		while (iter.hasNext()) {			
			// This is a linear scan. getUniqueKey must be non-null for every queued item.
			AnyDownloadItem val = iter.next();
			if (val.getUniqueKey().equals(key)) {
				item = val;
				break;
			}
		}
		return item;
	}
	
	/**
	 * Method to add an item listener for a particular Download Item
	 * @param item AnyDownloadItem
	 * @param listener DMItemProgressListener
	 * @return old listener if there was one registered prior to this call
	 */
	private DMItemProgressListener setItemProgressListener(AnyDownloadItem item, DMItemProgressListener listener) {
		// Listeners are keyed by the item object, so lookups depend on the manager passing back
		// that same item in events.
		return mProgressListeners.put(item, listener);
	}
	
	/**
	 * Method to get the DMItemProgressListener for the specified DownloadItem
	 * @param item AnyDownloadItem
	 * @return DMItemProgressListener
	 */
	private DMItemProgressListener getListener(AnyDownloadItem item) {
		return  mProgressListeners.get(item);
	}
				
	/**
	 * Method to obtain the number of Download Items in the Download Manager
	 * @return items count
	 */
	private int getItemCount() {
		// This total and getItemByPosition both see the queues in the order active, pending,
		// failed, completed.
		return mDownloadQueue.count() + mPendingQueue.count()
				+ mFailedQueue.count() + mCompletedQueue.count();
	}
	
	/**
	 * Method to return the AnyDownloadItem for a given position
	 * @param pos int between 0 and the count return by getItemCount
	 * @return AnyDownloadItem
	 */
	private AnyDownloadItem getItemByPosition(int pos) {
		// Positions run through the queues one after another. For example, with counts 2, 1, 3,
		// position 4 is failed-queue index 1. Any leftover position goes to the completed queue.
		if (pos < mDownloadQueue.count()) {
			return mDownloadQueue.getItemAt(pos);
		} else {
			pos -= mDownloadQueue.count();
			if (pos < mPendingQueue.count()) {
				return mPendingQueue.getItemAt(pos);
			} else {
				pos -= mPendingQueue.count();
				if (pos < mFailedQueue.count()) {
					return mFailedQueue.getItemAt(pos);
				} else {
					pos -= mFailedQueue.count();
					return mCompletedQueue.getItemAt(pos);
				}
			}
		}
	}

	/**
	 * Method to query the Download Item status
	 * @param item The AnyDownloadItem object
	 * @return status
	 */
	public ItemStatus getStatus(AnyDownloadItem item) {
		ItemStatus status;
		DownloadQueue q = item.getQueue();

		// Queues are compared by identity against the four held at init.
		if (q == mDownloadQueue) {
			status = ItemStatus.DOWNLOADING;
		} else if (q == mPendingQueue) {
			status = ItemStatus.PENDING;
		} else if (q == mFailedQueue) {
			status = ItemStatus.FAILED;
		} else if (q == mCompletedQueue) {
			status = ItemStatus.COMPLETED;
		} else {
			status = ItemStatus.UNKNOWN;
		}
		return status;
	}
	
	private void syncItems() {
		if (mIsInitialized) {
			// sync the completed queue
			mDownloadManager.syncItemsForQueue(3);
		}
	}
	
	/**
	 * Method to query the number of items with a certain status
	 * @param status
	 * @return count
	 */
	private int getItemCount(ItemStatus status) {
		int count = 0;
		// UNKNOWN has no queue and so counts as 0.
		switch (status) {
		case DOWNLOADING:
			count = mDownloadQueue.count();
			break;
		case PENDING:
			count = mPendingQueue.count();
			break;
		case FAILED:
			count = mFailedQueue.count();
			break;
		case COMPLETED:
			count = mCompletedQueue.count();
			break;
		}
		return count;
	}

	/**
	 * The listener to get download state change callbacks from the Download manager.
	 * This is private internal class.
	 * 
	 */
	private class DownloadListenerImpl implements DownloadListener {

		public void downloadManagerEvent(DownloadManager manager,
				AnyDownloadItem item, int event, Object extraData) {

			Log.e(TAG + ":DownloadListener", "downloadManagerEvent, event: "
					+ event + ", name: " + item.getName() + ", targetName: "
					+ item.getTargetName() + ", contentSize: "
					+ item.getContentSize() + ", progress: "
					+ item.getProgress());
			if (event == 5) {
				Log.d(TAG, "Item ready");
				// Completion takes the listener out of the map, so only completion ends
				// registration. Errors and cancels leave the entry in place.
				DMItemProgressListener listener = mProgressListeners.remove(item);
				if (listener != null) {
					listener.onCompleted(item.getUniqueKey(), item.getTargetName());
				}
			} else if (event == 2) {
				Log.d(TAG, "Item progress changed");
				DMItemProgressListener listener = mProgressListeners.get(item);
				if (listener != null) {
					listener.onProgressChange(item.getUniqueKey(), item.getProgress());
				}
			} else if (event == 1) {
				Log.d(TAG, "Item progress start");					
				DMItemProgressListener listener = mProgressListeners.get(item);
				if (listener != null) {
					listener.onStart(item.getUniqueKey());
				}
			} else if (event == 8) {
				Log.d(TAG, "Item progress pending");
			} else if (event == 6) {
				Log.d(TAG, "Item progress error");
				DMItemProgressListener listener = mProgressListeners.get(item);
				if (listener != null) {
					// -1 is passed because the event carries no error code here.
					listener.onError(item.getUniqueKey(), -1);
				}
			}  else if (event == 3) {
				Log.d(TAG, "Item progress paused");
				DMItemProgressListener listener = mProgressListeners.get(item);
				if (listener != null) {
					listener.onPause(item.getUniqueKey());
				}
			} else if (event == 4) {
				Log.d(TAG, "Item progress stopped");
				DMItemProgressListener listener = mProgressListeners.get(item);
				if (listener != null) {
					listener.onStop(item.getUniqueKey());
				}
			} else if (event == 7) {
				Log.d(TAG, "Item download is cancelled/removed");
				DMItemProgressListener listener = mProgressListeners.get(item);
				if (listener != null) {
					listener.onCancel(item.getUniqueKey());
				}
			}
		}

		public int downloadManagerConfirmOverwrite(DownloadManager manager,
				AnyDownloadItem item, File file) {
			Log.e(TAG + ":DownloadListener", "downloadManagerConfirmOverwrite");
			// Returning 1 answers every overwrite prompt the same way, without asking the user.
			return 1;
		}

		public void downloadManagerQueuesUpdated(DownloadManager manager) {
			Log.e(TAG + ":DownloadListener",
					"downloadManagerQueuesUpdated, queueInfo: [" +
							mPendingQueue.count() + "," +
							mDownloadQueue.count() + "," +
							mCompletedQueue.count() + "," +
							mFailedQueue.count() + "]");
			// for now, simply defer to the listeners
			Log.d(TAG, "Queues updated");
			// The list is iterated directly. A listener that adds or removes listeners during the
			// callback causes ConcurrentModificationException.
			Iterator<DownloadQueuesListener> iter = mQueueListeners.iterator();
			while (iter.hasNext()) {
				DownloadQueuesListener listener = iter.next();
				listener.onDownloadCountChange();
			}
		}
	}
}
