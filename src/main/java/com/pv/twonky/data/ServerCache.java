/*
 * Keeps a cache of online UPnP servers and their device icons. The initializer creates a server
 * context, registers this cache as its status listener, then walks the context's indexes and adds
 * each server reported online. Later detection callbacks add servers, and loss callbacks remove
 * the matching entry on the UI thread. Icon lookups reuse the same context by moving it to a
 * server's bookmark, so mContext acts as a shared cursor that is set during init and closed in
 * close.
 */
package com.pv.twonky.data;

import com.pv.data.cache.BitmapCache;
import com.pv.data.cache.DataFetcher;
import com.pv.data.cache.FetchRange;
import com.pv.data.cache.Initializer;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.ServerStatusListener;
import com.pv.twonky.mediacontrol.ThumbnailInfo;
import com.pv.twonky.mediacontrol.ThumbnailType;
import com.pv.twonky.mediacontrol.util.MediaControlException;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.ServerMetadata;
import com.pv.util.Log;

import java.util.Set;

/**
 * The ServerCache holds UPnP servers around, with their icons. 
 * 
 *
 * @param <BITMAP> The platform-specific bitmap type.
 */
public class ServerCache<BITMAP> extends DeviceCache<ServerMetadata, BITMAP> implements ServerStatusListener {
	public static final String TAG = "ServerCache";

	/**
	 * Stays null until the initializer runs; getBitmapUri and onServerDetected dereference it
	 * without a null check.
	 */
	ServerContext mContext = null;
	
	public ServerCache(BitmapCache<BITMAP> bitmapCache, int bitmapWidth, int bitmapHeight) {
		super(bitmapCache, bitmapWidth, bitmapHeight);
	}

	@Override
	public void close() {
		super.close();
		// mContext is still null if close is called before the initializer has run.
		if (mContext != null)
			mContext.close();
	}
	
	@Override
	protected Initializer createInitializer() {
		return new Initializer() {
			@Override
			protected int init() throws MediaControlException {
				mContext = MediaControl.createServerContext();
				MediaControlException.checkResult("Error creating server context.");
				// Registering before the initial scan means servers announced while the loop runs
				// also reach onServerDetected.
				mContext.addServerStatusListener(ServerCache.this);
		
				Log.d("Fetcher", "Cache " + ServerCache.this.hashCode() + " initializing with " + mContext.getCount() + " servers.");

				// The count is read again on each pass, and indexes that goIndex cannot reach or
				// whose server is offline are skipped.
				for (int i=0; i < mContext.getCount(); i++) {
					if (mContext.goIndex(i)) {
						MediaControlException.checkResult("Error going to server at index " + i + ".");
						if (mContext.isServerOnline()) {
							ServerMetadata item = mContext.loadDeviceMetadata();
							MediaControlException.checkResult("Error extracting server data at index " + i + ".");
							Log.d("Fetcher", "Adding server " + item.getValue(DeviceMetadata.DEVICE_NAME, 0) + " (" + item.getBookmark() + ") to cache.");
							addItem(item);
						}
					}
				}
				
				return 0;
			}
		};
	}

	@Override
	protected String getBitmapUri(ServerMetadata item, int dw, int dh) {
		// Stays null when no thumbnail matches or any media-control step throws; errors are logged
		// rather than passed to the caller.
		String ret = null;
		try {
			// load the thumbnail URI
			mContext.goBookmark(item.getBookmark());
			MediaControlException.checkResult("Error going to bookmark " + item.getBookmark() + ".");
			// First asks for a PNG device icon sized against dw; dh is not used by either query.
			ThumbnailInfo thumb = mContext.getBestThumbnailUri(ThumbnailType.DEVICE, "image/png", dw, true);
			MediaControlException.checkResult("Error getting best thumbnail URI for server " + item.getBookmark() + ".");
			// A null result from the PNG-only query falls back to any image type before giving up.
			if (thumb == null) {
				// try again without specifying the image type
				thumb = mContext.getBestThumbnailUri(ThumbnailType.DEVICE, null, dw, true);
				MediaControlException.checkResult("Error getting best thumbnail URI for server " + item.getBookmark() + ".");
			}
			if (thumb != null) {
				ret = thumb.url;
			}
		} catch (MediaControlException e) {
			Log.e(TAG, e.toString());
		}
		return ret;
	}
	@Override
	protected String getBitmapKey(ServerMetadata item) {
		// The device ID at value index 0 keys the bitmap cache, so entries with equal IDs share
		// one icon.
		return item.getValue(DeviceMetadata.DEVICE_ID, 0);
	}
	@Override
	protected DataFetcher<ServerMetadata> createDataFetcher(FetchRange range) {
		// The server list is filled only by the initializer and the listener callbacks, so no
		// range fetcher exists and null is returned.
		Log.e(TAG, "Asynchronous data fetcher requested, should never happen.");
		return null;
	}

	public void onServerDetected(ServerContext context, Bookmark server) {
		Log.v(TAG, "Cache " + ServerCache.this.hashCode() + " detected server: " + server + ".");
		// Moves the shared mContext on the caller's thread; any failure is routed to notifyError
		// instead of propagating back into the listener's caller.
		try {
			mContext.goBookmark(server);
			MediaControlException.checkResult("Error going to server bookmark " + server + ".");
			ServerMetadata item = mContext.loadDeviceMetadata();
			MediaControlException.checkResult("Error extracting server for server bookmark " + server + ".");
			Log.d(TAG, "Cache " + ServerCache.this.hashCode() + " adding server " + item.getValue(DeviceMetadata.DEVICE_NAME, 0) + " (" + item.getBookmark() + ").");
			// add item to list 
			addItem(item);
		} catch (Throwable err) {
			notifyError(err);
		}
	}

    /**
     * Offline-loaded and update events leave the cache unchanged.
     */
    public void onServerOfflineLoaded(ServerContext context, Bookmark server) {
    }

    public void onServerLost(ServerContext context, Bookmark server) {
		Log.v(TAG, "Cache " + ServerCache.this.hashCode() + " received server lost: " + server + ".");
		// remove item from list
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ServerMetadata item;
				synchronized (mItems) {
					for (Integer key : mItems.keySet()) {
						item = mItems.get(key).getItem();
						if (item.getBookmark().equals(server)) {
							Log.d(TAG, "Cache " + ServerCache.this.hashCode() + " removing server " + item.getValue(DeviceMetadata.DEVICE_NAME, 0) + " (" + item.getBookmark() + ") from cache.");
							deleteItem(key);
							break;
						}
					}
				}
			}
		});
    }

    public void onServerUpdated(ServerContext context, Bookmark server, Set<Bookmark> containers) {
    }

}
