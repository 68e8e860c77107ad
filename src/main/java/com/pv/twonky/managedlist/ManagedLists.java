package com.pv.twonky.managedlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.pv.data.cache.BitmapCache;
import com.pv.data.cache.impl.BitmapCacheImpl;
import com.pv.managedlist.CellInfo;
import com.pv.managedlist.ListStateInfo;
import com.pv.managedlist.ManagedList;
import com.pv.twonky.managedlist.impl.LibraryListImpl;
import com.pv.twonky.managedlist.impl.QueueListImpl;
import com.pv.twonky.managedlist.impl.RendererListImpl;
import com.pv.twonky.managedlist.impl.ServerListImpl;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.RendererMetadata;
import com.pv.twonky.metadata.ServerMetadata;

/**
 * Managed list factory builds specific implementations of <code>ManagedList</code>.
 * 
 * @see ManagedList
 * 
 */
public class ManagedLists {

	/**
     * Constructs a Renderer <code>ManagedList</code> implementation from listView.
     * <p>
     *
     *
     * @param listView       {@link AdapterView} from Android SDK.
     * @param context        {@link Context} from Android SDK. 
     * @param timeout        Fetching renderers timeout.
     * @param cellInfo       {@link CellInfo}.
     * @param loadingStateInfo {@link ListStateInfo}.
     * @param errorStateInfo {@link ListStateInfo}.
     * @param emptyStateInfo {@link ListStateInfo}.
     * @return {@link ManagedList}.
     */
    public static ManagedList<RendererMetadata> createRendererList(AdapterView<? extends Adapter> listView, Context context,
                                                       long timeout, CellInfo cellInfo, ListStateInfo loadingStateInfo,
                                                       ListStateInfo errorStateInfo, ListStateInfo emptyStateInfo )
    {
        // Each list gets its own bitmap cache, built here from the same cell info, so thumbnails
        // are decoded at the size the cell layout declares.
        return new RendererListImpl( listView, createBitmapCache(context, cellInfo), timeout, cellInfo, loadingStateInfo, 
        								errorStateInfo, emptyStateInfo );
    }

    /**
     * Constructs a Server <code>ManagedList</code> implementation from listView.
     * <p>
     *
     *
     * @param listView         {@link AdapterView} from Android SDK.
     * @param context          {@link Context} from Android SDK. 
     * @param timeout          Fetching servers timeout.
     * @param cellInfo         {@link CellInfo}.
     * @param loadingStateInfo {@link ListStateInfo}.
     * @param errorStateInfo   {@link ListStateInfo}.
     * @param emptyStateInfo   {@link ListStateInfo}.
     * @return {@link ManagedList}.
     */
    public static ManagedList<ServerMetadata> createServerList(AdapterView<? extends Adapter> listView, Context context, 
                                  long timeout, CellInfo cellInfo, ListStateInfo loadingStateInfo,
								  ListStateInfo errorStateInfo, ListStateInfo emptyStateInfo  )
    {
        // The timeout is handed on unchanged; a server list left without results for that long is
        // shown in its empty state, as with renderers.
        return new ServerListImpl( listView, createBitmapCache(context, cellInfo), timeout, cellInfo, loadingStateInfo,
								  errorStateInfo, emptyStateInfo );
    }

    /**
     * Constructs a Library <code>ManagedList</code> implementation from listView.
     * <p>
     *
     *
     * @param listView         {@link AdapterView} from Android SDK.
     * @param context          {@link Context} from Android SDK. 
     * @param navInfo          {@link NavigationInfo}.
     * @param cellInfo         {@link CellInfo}.
     * @param loadingStateInfo {@link ListStateInfo}.
     * @param errorStateInfo   {@link ListStateInfo}.
     * @param emptyStateInfo   {@link ListStateInfo}.
     * @return {@link ManagedList}.
     */
    public static ManagedList<MediaObjectMetadata> createLibraryList(AdapterView<? extends Adapter> listView, Context context, NavigationInfo navInfo,
                                   CellInfo cellInfo, ListStateInfo loadingStateInfo, ListStateInfo errorStateInfo, 
									ListStateInfo emptyStateInfo )
    {
        // Unlike the device lists there is no timeout here; the navigation info decides which
        // container the library cache browses.
        return new LibraryListImpl( listView, createBitmapCache(context, cellInfo), navInfo, cellInfo, loadingStateInfo, 
								    errorStateInfo, emptyStateInfo );
    }

    /**
     * Constructs a Queue <code>ManagedList</code> implementation from listView.
     * <p>
     *
     *
     * @param listView         {@link AdapterView} from Android SDK.
     * @param context          {@link Context} from Android SDK. 
     * @param rendererBookmark {@link Bookmark} of the renderer whose queue is listed.
     * @param cellInfo         {@link CellInfo}.
     * @param loadingStateInfo {@link ListStateInfo}.
     * @param errorStateInfo   {@link ListStateInfo}.
     * @param emptyStateInfo   {@link ListStateInfo}.
     * @return {@link ManagedList}.
     */
    public static ManagedList<MediaObjectMetadata> createQueueList(AdapterView<? extends Adapter> listView, Context context, Bookmark rendererBookmark,
                                CellInfo cellInfo, ListStateInfo loadingStateInfo, ListStateInfo errorStateInfo, 
									ListStateInfo emptyStateInfo )
    {
        // The renderer bookmark picks whose queue is listed; a new bitmap cache is built per call,
        // so two queue lists never share thumbnails.
        return new QueueListImpl( listView, createBitmapCache(context, cellInfo), rendererBookmark, cellInfo, loadingStateInfo, 
								    errorStateInfo, emptyStateInfo );
    }


    /**
     * Constructs the <code>BitmapCache</code> used by a list, sized to the cell thumbnails.
     * <p>
     *
     *
     * @return Newly constructed <code>BitmapCache</code>.
     */
    private static BitmapCache<Bitmap> createBitmapCache(Context context, CellInfo cellInfo )
    {
      // The cache size comes from the cell info's thumbnail width and height, so a null cellInfo
      // fails here before any list is built.
      return new BitmapCacheImpl( context, cellInfo.getThumbnailWidth(), cellInfo.getThumbnailHeight() );
    }
}
