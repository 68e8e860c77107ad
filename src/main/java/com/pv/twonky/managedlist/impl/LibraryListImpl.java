/*
 * Library list that browses media objects. It keeps the navigation info and bitmap cache given to
 * its constructor, and when the superclass asks for a cache of a given thumbnail size, it builds a
 * LibraryCache from them.
 */
package com.pv.twonky.managedlist.impl;

import android.graphics.Bitmap;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.data.cache.AsyncCache;
import com.pv.data.cache.BitmapCache;
import com.pv.managedlist.CellInfo;
import com.pv.managedlist.ListStateInfo;
import com.pv.twonky.data.LibraryCache;
import com.pv.twonky.managedlist.NavigationInfo;
import com.pv.twonky.metadata.MediaObjectMetadata;

/**
 * Library implementation of <code>ManagedListImpl</code>.
 */
public class LibraryListImpl extends ManagedListImpl<MediaObjectMetadata>
{

    private NavigationInfo mNavInfo;
    private BitmapCache<Bitmap> mBitmapCache;

    public LibraryListImpl( AdapterView<? extends Adapter> listView, 
							BitmapCache<Bitmap> bitmapCache, NavigationInfo navInfo,
				  			CellInfo cellInfo, 
							ListStateInfo loadingStateInfo, ListStateInfo errorStateInfo, 
							ListStateInfo emptyStateInfo )
	{
		super(listView, cellInfo, loadingStateInfo, errorStateInfo, emptyStateInfo);
    	this.mNavInfo = navInfo;
    	this.mBitmapCache = bitmapCache;
	}

	@Override
	protected AsyncCache<MediaObjectMetadata, Bitmap> createCache( int width, int height )
	{
        // Every cache created here reuses the same navigation info and bitmap cache instances, and
        // passes only the requested width and height through.
        return new LibraryCache<Bitmap>( this.mNavInfo, this.mBitmapCache, width, height );
	}
}
