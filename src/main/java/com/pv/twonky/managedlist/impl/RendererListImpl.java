/*
 * Supplies renderer metadata lists through DeviceListImpl, forwarding the rescan timeout to it.
 * Its cache is a RendererCache that shares the given bitmap cache at the thumbnail size init
 * requests. The bitmap cache is only stored by the constructor and used when createCache runs.
 */
package com.pv.twonky.managedlist.impl;

import android.graphics.Bitmap;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.data.cache.AsyncCache;
import com.pv.data.cache.BitmapCache;
import com.pv.managedlist.CellInfo;
import com.pv.managedlist.ListStateInfo;
import com.pv.twonky.data.RendererCache;
import com.pv.twonky.metadata.RendererMetadata;

public class RendererListImpl extends DeviceListImpl<RendererMetadata> {

	private BitmapCache<Bitmap> mBitmapCache;
	
	public RendererListImpl(AdapterView<? extends Adapter> list, BitmapCache<Bitmap> bitmapCache, long rescanTimeout, CellInfo cellInfo, ListStateInfo loadingStateInfo, ListStateInfo errorStateInfo, ListStateInfo emptyStateInfo) {
		super(list, rescanTimeout, cellInfo, loadingStateInfo, errorStateInfo, emptyStateInfo);
		
		mBitmapCache = bitmapCache;
	}
	
	@Override
	protected AsyncCache<RendererMetadata, Bitmap> createCache(int bitmapWidth, int bitmapHeight) {	
		// The cache is built from the stored bitmap cache and the width and height init derives
		// from CellInfo.
		return new RendererCache<Bitmap>(mBitmapCache, bitmapWidth, bitmapHeight);
	}

}
