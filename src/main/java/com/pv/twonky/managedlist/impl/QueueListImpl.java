/*
 * Supplies a managed list of media objects backed by a QueueCache for the given renderer bookmark.
 * The cache shares the supplied bitmap cache and uses the thumbnail size that ManagedListImpl.init
 * passes in. The constructor only stores its arguments; the cache is built later, when init calls
 * createCache.
 */
package com.pv.twonky.managedlist.impl;

import android.graphics.Bitmap;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.data.cache.AsyncCache;
import com.pv.data.cache.BitmapCache;
import com.pv.managedlist.CellInfo;
import com.pv.managedlist.ListStateInfo;
import com.pv.twonky.data.QueueCache;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.metadata.MediaObjectMetadata;

public class QueueListImpl extends ManagedListImpl<MediaObjectMetadata> {
	
	private BitmapCache<Bitmap> mBitmapCache;
	private Bookmark mRenderer;
	
	public QueueListImpl(AdapterView<? extends Adapter> list, BitmapCache<Bitmap> bitmapCache, Bookmark renderer, CellInfo cellInfo, ListStateInfo loadingStateInfo, ListStateInfo errorStateInfo, ListStateInfo emptyStateInfo) {
		super(list, cellInfo, loadingStateInfo, errorStateInfo, emptyStateInfo);
		
		mRenderer = renderer;
		mBitmapCache = bitmapCache;
	}

	@Override
	protected AsyncCache<MediaObjectMetadata, Bitmap> createCache(int bitmapWidth, int bitmapHeight) {
		// Called from init after construction, so the renderer and bitmap cache fields are already
		// set when the queue cache is built.
		return new QueueCache<Bitmap>(mRenderer, mBitmapCache, bitmapWidth, bitmapHeight);
	}

}
