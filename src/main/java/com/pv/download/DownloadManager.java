package com.pv.download;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.pv.download.dtcpmove.DtcpMoveDownloadItem;
import com.pv.download.dtcpmove.DtcpMoveSession;
import com.pv.download.http.HttpDownloadItem;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the downloads in four queues and runs them one after another. A new item waits in the
 * pending queue until it is its turn; then it moves to the download queue and runs. The download
 * queue also keeps the items that were paused or stopped, which wait there until they are started
 * again. A finished item moves to the completed queue, a failed one to the failed queue. The
 * queues are saved to the application's preferences and read back by the next manager, which
 * resumes the items that were running. The manager is also the lock that guards every item and
 * queue.
 */
public class DownloadManager {
	private static final String TAG="DownloadManager";
	private static final String PREFS_NAME="DownloadManager";
	/**
	 * Each queue saves under its own prefix, e.g. "queue-2-" for the failed queue.
	 */
	private static final String KEY_QUEUE="queue-";

	/**
	 * These indexes are also the numbers in the saved keys; renumbering them would load a saved
	 * queue into a different queue.
	 */
	private static final int QUEUE_DOWNLOAD=0;
	private static final int QUEUE_PENDING=1;
	private static final int QUEUE_FAILED=2;
	private static final int QUEUE_COMPLETED=3;
	private static final int QUEUE_COUNT=4;

	/** How many items download at the same time. */
	private static final int MAX_DOWNLOADS=1;

	/**
	 * Where the files of one download category go.
	 */
	public static class CategoryInfo {
		private final File directory;

		public CategoryInfo(File directory) {
			this.directory=directory;
		}

		public File getDirectory() {
			return directory;
		}
	}

	private final Application app;
	private final Map<String, CategoryInfo> categories=new LinkedHashMap<String, CategoryInfo>();
	private final DownloadQueue[] queues=new DownloadQueue[QUEUE_COUNT];
	private final List<DownloadListener> listeners=new CopyOnWriteArrayList<DownloadListener>();
	private boolean showNotifications=true;
	private boolean started;
	private boolean closed;

	/**
	 * Reads the queues the last manager saved; nothing downloads before start().
	 */
	public DownloadManager(Application app, DownloadNotificationListener notificationListener,
			ArrayList<Map.Entry<String, CategoryInfo>> categoryList) {
		this.app=app;
		if (categoryList != null) {
			for (Map.Entry<String, CategoryInfo> category : categoryList)
				categories.put(category.getKey(), category.getValue());
		}

		SharedPreferences prefs=app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for (int i=0; i < QUEUE_COUNT; i++) {
			queues[i]=new DownloadQueue(this, i);
			try {
				// An IllegalArgumentException is taken to mean that nothing was saved, and the
				// queue stays empty.
				queues[i].load(prefs, KEY_QUEUE+i+"-");
			} catch (IllegalArgumentException e) {
				Log.v(TAG, "no saved queue "+i);
			}
		}
	}

	/**
	 * Adds the finished media files of the download folders that no item owns to the completed
	 * queue, and starts downloading, first the items that ran when the last manager closed.
	 */
	public synchronized void start() {
		// Runs once; a closed manager never starts again.
		if (started || closed)
			return;
		started=true;

		for (File dir : getDownloadDirectories())
			queues[QUEUE_COMPLETED].syncCompletedItemsInFolder(dir, false);

		// A reload turns a downloading or paused item into PENDING, so those still PENDING in the
		// download queue are the ones that ran. Stopped items keep other states and stay where
		// they are.
		List<AnyDownloadItem> interrupted=new ArrayList<AnyDownloadItem>();
		for (AnyDownloadItem item : queues[QUEUE_DOWNLOAD]) {
			if (item.getDownloadState() == AnyDownloadItem.PENDING)
				interrupted.add(item);
		}
		// Putting them in front in reverse keeps their order. For A, B, C, first C goes in front,
		// then B, then A, which leaves A, B, C ahead of the older pending items.
		for (int i=interrupted.size()-1; i >= 0; i--)
			queues[QUEUE_PENDING].addItemInFront(interrupted.get(i));

		fireQueuesUpdated();
		processQueue(true);
	}

	/**
	 * Stops the running downloads, which resume when the next manager starts, and saves the queues.
	 */
	public synchronized void close() {
		if (closed)
			return;
		closed=true;

		// Only items with a thread are running; the others are left as they are.
		for (AnyDownloadItem item : queues[QUEUE_DOWNLOAD]) {
			if (item.thread != null)
				item.stopDownload(false, false);
		}
		// The save comes after the stops, so it holds the state the stops leave behind.
		save();
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	/**
	 * @param queue 0 download, 1 pending, 2 failed, 3 completed
	 */
	public DownloadQueue getQueue(int queue) {
		return queues[queue];
	}

	public void addDownloadListener(DownloadListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void showNotifications(boolean show) {
		showNotifications=show;
	}

	/**
	 * The folder for the files of a category; the application's download folder for no or an
	 * unknown category.
	 */
	public File getDownloadDirectory(String category) {
		CategoryInfo info=category == null ? null : categories.get(category);
		if (info != null && info.getDirectory() != null)
			return info.getDirectory();

		File dir=app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		return dir != null ? dir : new File(app.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
	}

	private Set<File> getDownloadDirectories() {
		Set<File> dirs=new LinkedHashSet<File>();
		dirs.add(getDownloadDirectory(null));
		for (String category : categories.keySet())
			dirs.add(getDownloadDirectory(category));
		return dirs;
	}

	/**
	 * Queues a download of uri; returns null, after an error event, when the same URL is already
	 * downloading or pending.
	 */
	public HttpDownloadItem addDownloadURL(String uri, String name, String category) throws URISyntaxException {
		URI location=new URI(uri);
		// The URI is parsed before the lock is taken, so a malformed one throws without holding
		// the manager.
		synchronized (this) {
			HttpDownloadItem item=new HttpDownloadItem(this, location, name, category);
			return addNewItem(item) ? item : null;
		}
	}

	/**
	 * Queues a DTCP move of the object with the given bookmark; returns null, after an error
	 * event, when it is already downloading or pending.
	 */
	public synchronized AnyDownloadItem addDtcpMoveDownload(String bookmark, String name, String category) {
		DtcpMoveDownloadItem item=new DtcpMoveDownloadItem(this, name, new DtcpMoveSession(bookmark, name), category);
		return addNewItem(item) ? item : null;
	}

	private boolean addNewItem(AnyDownloadItem item) {
		// Only the download and pending queues are checked, so an item that completed or failed
		// can be added again.
		if (queues[QUEUE_DOWNLOAD].hasItem(item)) {
			fireEvent(item, DownloadListener.ERROR_ALREADY_IN_DOWNLOAD_QUEUE, null);
			return false;
		}
		if (queues[QUEUE_PENDING].hasItem(item)) {
			fireEvent(item, DownloadListener.ERROR_ALREADY_IN_PENDING_QUEUE, null);
			return false;
		}

		queues[QUEUE_PENDING].addItem(item);
		fireQueuesUpdated();
		processQueue(true);
		return true;
	}

	public ArrayList<AnyDownloadItem> findItemsWithURL(URI uri, ArrayList<AnyDownloadItem> urlItems) {
		if (urlItems == null)
			urlItems=new ArrayList<AnyDownloadItem>();
		for (DownloadQueue queue : queues)
			queue.findItemsWithURL(uri, urlItems);
		return urlItems;
	}

	public ArrayList<DtcpMoveDownloadItem> findItemsWithBookmark(String bookmark, ArrayList<DtcpMoveDownloadItem> bookmarkItems) {
		if (bookmarkItems == null)
			bookmarkItems=new ArrayList<DtcpMoveDownloadItem>();
		for (DownloadQueue queue : queues)
			queue.findItemsWithBookmark(bookmark, bookmarkItems);
		return bookmarkItems;
	}

	/**
	 * Drops the items of a queue whose files are gone.
	 */
	public synchronized void syncItemsForQueue(int queue) {
		queues[queue].syncItems();
		save();
	}

	/**
	 * Puts the item at the end, or with inFront at the head, of the pending queue, so that it
	 * downloads when its turn comes; a paused or stopped item leaves the download queue for it.
	 */
	public synchronized void downloadItem(AnyDownloadItem item, boolean inFront) {
		// A running item is left alone.
		if (item.thread != null)
			return;

		// With inFront, an item that is already pending moves to the head; without it, it keeps
		// its place.
		if (inFront)
			queues[QUEUE_PENDING].addItemInFront(item);
		else if (item.getQueue() != queues[QUEUE_PENDING])
			queues[QUEUE_PENDING].addItem(item);
		item.downloadState=AnyDownloadItem.PENDING;

		fireEvent(item, DownloadListener.PROGRESS_PENDING, null);
		fireQueuesUpdated();
		processQueue(true);
	}

	/**
	 * Stops the item; it waits in the download queue until it is started again.
	 */
	public synchronized void stopDownload(AnyDownloadItem item) {
		item.stopDownload(false, true);
		// A pending item stopped before it ran moves to the download queue, where stopped items
		// wait.
		if (item.getQueue() == queues[QUEUE_PENDING]) {
			queues[QUEUE_DOWNLOAD].addItem(item);
			fireQueuesUpdated();
		}
		processQueue(true);
	}

	/**
	 * Stops the item if it runs and drops it from its queue.
	 */
	public void cancelDownload(AnyDownloadItem item) {
		// Not synchronized here; remove() calls back into removeItem, which takes the lock.
		item.remove();
	}

	/**
	 * The second half of AnyDownloadItem.remove and delete: takes the item out of its queue.
	 */
	public synchronized void removeItem(AnyDownloadItem item) {
		DownloadQueue queue=item.getQueue();
		// A removed item has no queue.
		if (queue != null)
			queue.removeItem(item);
		if (item.notification != null) {
			item.notification.cancel();
			item.notification=null;
		}

		fireEvent(item, DownloadListener.PROGRESS_REMOVED, null);
		fireQueuesUpdated();
		processQueue(true);
	}

	/**
	 * While fewer than MAX_DOWNLOADS run, moves the head of the pending queue to the download
	 * queue and starts it. With save, the queues are saved as well.
	 */
	synchronized void processQueue(boolean save) {
		// Before start() or after close() nothing is started, but a requested save still happens.
		if (started && !closed) {
			DownloadQueue downloads=queues[QUEUE_DOWNLOAD];
			DownloadQueue pending=queues[QUEUE_PENDING];

			int running=0;
			// Running items are counted by their threads, not by their states.
			for (AnyDownloadItem item : downloads) {
				if (item.thread != null)
					running++;
			}

			boolean moved=false;
			while (running < MAX_DOWNLOADS && pending.count() > 0) {
				AnyDownloadItem item=pending.dequeue();
				downloads.addItem(item);
				item.startDownload();
				running++;
				moved=true;
			}
			if (moved)
				fireQueuesUpdated();
		}

		if (save)
			save();
	}

	private synchronized void save() {
		SharedPreferences.Editor editor=app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// Clearing first keeps the keys of items removed since the last save from being read back.
		editor.clear();
		for (int i=0; i < QUEUE_COUNT; i++)
			queues[i].save(editor, KEY_QUEUE+i+"-");
		// apply() writes in the background, so callers holding the lock do not wait on the disk.
		editor.apply();
	}

	/**
	 * Tells the listeners of an event of an item. A finished item moves to the completed queue, a
	 * failed one to the failed queue, and the next pending item starts.
	 */
	public synchronized void fireEvent(AnyDownloadItem item, int event, Object arg) {
		DownloadQueue target=null;
		if (event == DownloadListener.PROGRESS_COMPLETE)
			target=queues[QUEUE_COMPLETED];
		else if (event == DownloadListener.PROGRESS_ERROR)
			target=queues[QUEUE_FAILED];

		// A removed item has no queue and is not put back into one.
		boolean moved=target != null && item.getQueue() != null && item.getQueue() != target;
		if (moved)
			target.addItem(item);

		// Listeners run while the manager lock is held.
		for (DownloadListener listener : listeners)
			listener.downloadManagerEvent(this, item, event, arg);

		// A move out of the download queue frees a slot, so the next pending item starts.
		if (moved) {
			fireQueuesUpdated();
			processQueue(true);
		}
	}

	void fireQueuesUpdated() {
		for (DownloadListener listener : listeners)
			listener.downloadManagerQueuesUpdated(this);
	}

	/**
	 * Asks the listeners whether file, which exists, may be replaced by the item's download: the
	 * first answer other than OVERWRITE_NA counts.
	 */
	public int confirmOverwrite(AnyDownloadItem item, File file) {
		for (DownloadListener listener : listeners) {
			int answer=listener.downloadManagerConfirmOverwrite(this, item, file);
			// The first listener with an answer decides; the rest are not asked.
			if (answer != DownloadListener.OVERWRITE_NA)
				return answer;
		}
		return DownloadListener.OVERWRITE_NA;
	}

	/**
	 * True if the item's size is unknown or the rest of it, beyond offset bytes already on disk,
	 * fits in the free space of its folder.
	 */
	public boolean checkSizeAndFreeSpace(AnyDownloadItem item, long offset) {
		long size=item.getContentSize();
		// A size of 0 or less means unknown, and the check passes.
		if (size <= 0)
			return true;

		File target=item.getTargetFile();
		File dir=target != null ? target.getAbsoluteFile().getParentFile() : getDownloadDirectory(item.getCategory());
		if (dir == null)
			return true;
		// The folder is made first because getUsableSpace() returns 0 for a path that does not
		// exist.
		dir.mkdirs();

		long free=dir.getUsableSpace();
		// Only the rest is needed: with a size of 100 MB and 40 MB on disk, 60 MB of free space is
		// enough.
		if (free < size-offset) {
			Log.w(TAG, "not enough free space: need "+(size-offset)+", have "+free);
			return false;
		}
		return true;
	}

	/**
	 * Shows the item's notification; null while notifications are off.
	 */
	public synchronized AnyDownloadNotification startNotification(AnyDownloadItem item, boolean error) {
		// Callers get null here; endNotification() accepts null.
		if (!showNotifications)
			return null;
		AnyDownloadNotification notification=new AnyDownloadNotification(app, item, error);
		notification.update();
		return notification;
	}

	public void endNotification(AnyDownloadNotification notification, boolean error) {
		if (notification != null)
			notification.end(error);
	}
}
