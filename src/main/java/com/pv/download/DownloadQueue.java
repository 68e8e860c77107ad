/*
 * Keeps an ordered list of download items under a numeric id and stores it in, and rebuilds it
 * from, SharedPreferences under a prefix. Adding, removing and most lookups lock the
 * DownloadManager, the same lock the items use. They keep each item's queue back-reference in step
 * with membership, and moving an item here takes it out of its previous queue. Loading picks the
 * item subclass from the stored type tag and drops completed items whose file is gone. Folder sync
 * adds completed items for untracked files.
 */
package com.pv.download;

import android.content.SharedPreferences;
import android.util.Log;

import com.pv.download.dtcpmove.DtcpMoveDownloadItem;
import com.pv.download.http.HttpDownloadItem;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadQueue implements Iterable<AnyDownloadItem> {
	private static final String TAG = "DownloadQueue";
	private static final String KEY_ID = "id";
	private static final String KEY_COUNT = "items";
	private static final String KEY_ITEM = "item-";

	private DownloadManager downloadManager;
	private int id; 
	private List<AnyDownloadItem> items;

	protected DownloadQueue(DownloadManager downloadManager, int queue) {
		this.items=new ArrayList<AnyDownloadItem>();
		this.downloadManager=downloadManager;
		this.id=queue;
	}

	/**
	 * The stored id must equal this queue's id, otherwise IllegalArgumentException; items are read
	 * from prefix+"item-"+i for i below the stored count, which defaults to 0.
	 */
	protected void load(SharedPreferences prefs, String prefix) {
		if (prefs.getInt(prefix+KEY_ID, -1) != id) 
			throw new IllegalArgumentException("invalid queue id");

		int count=prefs.getInt(prefix+KEY_COUNT, 0);
		AnyDownloadItem newItem;

		for (int i=0; i < count; i++) {
			newItem=readDownloadItem(prefs, prefix+KEY_ITEM+i);
			if (newItem != null) 
				items.add(newItem);
		}
	}

	/**
	 * A missing or unknown type tag is restored as an HttpDownloadItem.
	 */
	private AnyDownloadItem readDownloadItem(SharedPreferences prefs, String prefix) {
		int downloadType=prefs.getInt(prefix+AnyDownloadItem.KEY_DOWNLOAD_TYPE, -1);
		AnyDownloadItem item;

		if (downloadType == AnyDownloadItem.DOWNLOAD_DTCP_MOVE) 
			item=new DtcpMoveDownloadItem(downloadManager, this, prefs, prefix);
		else if (downloadType == AnyDownloadItem.DOWNLOAD_HTTP)
			item=new HttpDownloadItem(downloadManager, this, prefs, prefix);
		else
			item=new HttpDownloadItem(downloadManager, this, prefs, prefix);

		// A completed item whose target file no longer exists is dropped from the loaded queue.
		if (item != null && item.isCompleted() && !item.targetFileExists()) 
			item=null;

		return item;
	}

	/**
	 * Items are written at their list index, and the stored count is the number whose save
	 * returned true.
	 */
	protected void save(SharedPreferences.Editor prefs, String prefix) {
		prefs.putInt(prefix+KEY_ID, id);

		int realCount=0;
		int count=items.size();
		AnyDownloadItem item;

		for (int i=0; i < count; i++) {
			item=items.get(i);
			if (saveDownloadItem(item, prefs, prefix+KEY_ITEM+i)) 
				realCount++;
		}

		prefs.putInt(prefix+KEY_COUNT, realCount);
	}

	private boolean saveDownloadItem(AnyDownloadItem item, SharedPreferences.Editor prefs, String prefix) {
		if (item == null) 
			return false;

		// Only two tags exist, so every item that is not DTCP is tagged as HTTP.
		if (item instanceof DtcpMoveDownloadItem) 
			prefs.putInt(prefix+AnyDownloadItem.KEY_DOWNLOAD_TYPE, AnyDownloadItem.DOWNLOAD_DTCP_MOVE);
		else
			prefs.putInt(prefix+AnyDownloadItem.KEY_DOWNLOAD_TYPE, AnyDownloadItem.DOWNLOAD_HTTP);

		return item.save(prefs, prefix);
	}

	public int getId() {
		return id;
	}

	/**
	 * An item already in another queue is removed from it first, so its back-reference points only
	 * here.
	 */
	protected void addItem(AnyDownloadItem item) {
		synchronized (downloadManager) {
			DownloadQueue lastQueue=item.getQueue();
			if (lastQueue != null && lastQueue != this) 
				lastQueue.removeItem(item);

			item.setQueue(this);
			items.add(item);
		}
	}

	/**
	 * Unlike addItem, it also removes the item from this same queue, so re-adding an item moves it
	 * to the front without a duplicate.
	 */
	protected void addItemInFront(AnyDownloadItem item) {
		synchronized (downloadManager) {
			DownloadQueue lastQueue=item.getQueue();
			if (lastQueue != null) 
				lastQueue.removeItem(item);

			item.setQueue(this);
			items.add(0, item);
		}
	}

	/**
	 * Removes the item only when its back-reference is this queue; otherwise it just logs.
	 */
	protected void removeItem(AnyDownloadItem item) {
		synchronized (downloadManager) {
			if (item.getQueue() == this) {
				items.remove(item);
				item.setQueue(null);
			} else 
				Log.e(TAG, "!!! error: removing unknown item from queue!");
		}
	}

	/**
	 * Callers must check count first: on an empty list remove(0) throws IndexOutOfBoundsException
	 * after the log.
	 */
	protected AnyDownloadItem dequeue() {
		synchronized (downloadManager) {
			if (items.isEmpty()) 
				Log.e(TAG, "!!! dequeue called but queue is empty");

			AnyDownloadItem item=items.remove(0);
			item.setQueue(null);

			return item;
		}
	}

	/**
	 * Matches on the unique key rather than identity and returns the first match or null; takes no
	 * lock.
	 */
	protected AnyDownloadItem getFirstItem(AnyDownloadItem item) {
		AnyDownloadItem resItem;
		String itemKey=item.getUniqueKey();

		for (AnyDownloadItem cmpItem : items) {
			if (cmpItem.getUniqueKey().equals(itemKey)) {
				resItem=cmpItem;
				return resItem;
			}
		}
		resItem=null;

		return resItem;
	}

	public boolean hasItem(AnyDownloadItem item) {
		synchronized (downloadManager) {
			boolean res=false;
			String itemKey=item.getUniqueKey();

			for (AnyDownloadItem cmpItem : items) {
				if (cmpItem.getUniqueKey().equals(itemKey)) {
					res=true;
					break;
				}
			}
			return res;
		}
	}

	public int count() {
		synchronized (downloadManager) {
			return items.size();
		}
	}

	/**
	 * An out-of-range position gives null with a warning instead of an exception.
	 */
	public AnyDownloadItem getItemAt(int pos) {
		synchronized (downloadManager) {
			if (pos < 0 || pos >= items.size()) {
				Log.w(TAG, "warning: invalid queue position used. returning nil");
				return null;
			}
			return items.get(pos);
		}
	}

	/**
	 * Returns how many items were present. For queue 3 without file deletion, items only leave the
	 * list, with no removal step or event; clearing queue 0 then asks the manager to process its
	 * queue.
	 */
	protected int clear(boolean deleteCompletedFiles) {
		int count;

		synchronized (downloadManager) {
			count=items.size();
			if (count==0) 
				return 0;

			// items of queue 3 are only removed individually when file deletion is requested
			if (id != 3 || deleteCompletedFiles) {
				// Each item is marked REMOVED, detached and announced with PROGRESS_REMOVED before
				// the list is emptied.
				for (AnyDownloadItem item : items) {
					item.removeItem(deleteCompletedFiles);
					item.setQueue(null);

					downloadManager.fireEvent(item, DownloadListener.PROGRESS_REMOVED, null);
				}
			}
			items.clear();
			downloadManager.fireQueuesUpdated();

			if (id == 0) 
				downloadManager.processQueue(true);
		}
		return count;
	}

	/**
	 * Throws on an empty list because of the index size-1.
	 */
	protected AnyDownloadItem lastItem() {
		return items.get(items.size()-1);
	}

	/**
	 * Returns the first item whose downloadedFile accepts the file; takes no lock.
	 */
	protected AnyDownloadItem findItemWithFile(File file) {
		for (AnyDownloadItem item : items) {
			if (item.downloadedFile(file)) 
				return item;
		}
		return null;
	}

    @Override
    public Iterator<AnyDownloadItem> iterator() {
	    return items.iterator();
    }

	protected AnyDownloadItem getFirstItem(String key) {
		AnyDownloadItem item;
		for (Iterator<AnyDownloadItem> iter=items.iterator(); iter.hasNext(); ) {
			item=iter.next();
			if (item.getUniqueKey().equals(key)) 
				return item;
		}
		return null;
	}

	/**
	 * Appends HTTP items whose content location equals uri to the given list, or to a new one when
	 * null, and returns it.
	 */
	public ArrayList<AnyDownloadItem> findItemsWithURL(URI uri, ArrayList<AnyDownloadItem> urlItems) {
		if (urlItems==null) 
			urlItems=new ArrayList<AnyDownloadItem>();

		synchronized (downloadManager) {
			for (AnyDownloadItem item : items) {
				if (item != null && (item instanceof HttpDownloadItem)) {
					URI loc=((HttpDownloadItem)item).getContentLocation();
					if (loc != null && loc.equals(uri)) 
						urlItems.add(item);
				}
			}
			return urlItems;
		} 
	}

	/**
	 * Same pattern for DTCP items whose bookmark equals the given one; items with no bookmark
	 * never match.
	 */
	public ArrayList<DtcpMoveDownloadItem> findItemsWithBookmark(String bookmark, ArrayList<DtcpMoveDownloadItem> bookmarkItems) {
		if (bookmarkItems == null) 
			bookmarkItems=new ArrayList<DtcpMoveDownloadItem>();

		synchronized (downloadManager) {
			for (AnyDownloadItem item : items) {
				if (item instanceof DtcpMoveDownloadItem) {
					DtcpMoveDownloadItem dtcpItem=(DtcpMoveDownloadItem)item;
					if (dtcpItem != null && 
							dtcpItem.getBookmark() != null && 
							dtcpItem.getBookmark().equals(bookmark)) 
						bookmarkItems.add(dtcpItem);
				}
			}
			return bookmarkItems;
		}
	}

	public int indexOf(AnyDownloadItem item) {
		synchronized (downloadManager) {
			return items.indexOf(item);
		}
	}

	/**
	 * Iterates over a copy so items whose target file is missing can be removed from the live
	 * list; listeners are notified once, and only if something was removed.
	 */
	public void syncItems() {
        synchronized (downloadManager) {
            boolean queueUpdated = false;
            if (items != null) {
                ArrayList<AnyDownloadItem> tmpItems = new ArrayList<AnyDownloadItem>(items);
                for (AnyDownloadItem item : tmpItems) {
                    if (item != null && !item.targetFileExists()) {
                        items.remove(item);
                        queueUpdated = true;
                    }
                }
            }
            if (queueUpdated)
                downloadManager.fireQueuesUpdated();
        }
    }

	/**
	 * Skips files that are gone or already tracked. With dtcpEnabled, any file the DTCP check does
	 * not call partial becomes a DTCP item. Otherwise a file the HTTP check does not call partial
	 * becomes an HTTP item if MimeType recognises it as media.
	 */
	public void syncCompletedItemsInFolder(File dir, boolean dtcpEnabled) {
		File[] files;

		if (dir != null && dir.exists() && (dir.isDirectory())) {
			files = dir.listFiles();
			if (files != null && files.length != 0) {
				for (int i=0; i < files.length; i++) {
					if (!files[i].exists() || findItemWithFile(files[i]) != null)
						continue;

					if (dtcpEnabled && !DtcpMoveDownloadItem.isPartialDownloadFile(files[i])) {
						addItem(new DtcpMoveDownloadItem(downloadManager, this, files[i]));
					} else if (!HttpDownloadItem.isPartialDownloadFile(files[i])) {
						if (MimeType.checkForMedia(files[i].getPath()) != null) 
							addItem(new HttpDownloadItem(downloadManager,this,files[i]));
					}
				}
			}	
		}	
	}	
}
