package com.pv.twonky.managedlist.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pv.data.cache.AsyncCache;
import com.pv.data.cache.BitmapFetcher;
import com.pv.data.cache.impl.AsyncCacheImageView;
import com.pv.managedlist.CellInfo;
import com.pv.managedlist.IconResolver;
import com.pv.managedlist.ViewManager;
import com.pv.twonky.metadata.Metadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Managed list adapter.  Provides data view for managed data lists.
 * <p>
 *
 *
 * @param <METADATA> Metadata type.
 * 
 * @see CellInfo
 * @see BaseAdapter 
 * @see Metadata
 * 
 */
public class ManagedListAdapter<METADATA extends Metadata> extends BaseAdapter
                                                           implements AsyncCache.CacheObserver<METADATA, Bitmap>
{
    public static final String TAG = "ManagedListAdapter";

    private Context mContext;
    private AsyncCache<METADATA, Bitmap> mCache;
    private CellInfo mCellInfo;
	/**
	 * Cell views map to property keys by position, so getViews and getProperties must be the same
	 * length or the constructor throws.
	 */
	private HashMap<Integer, String> mViewMap = new HashMap<Integer, String>();
    private List<IconResolver<? super METADATA>> mIconResolvers;
	private Map<Integer, ViewManager<? super METADATA>> mViewManagers; 

	/**
	 * Two view types exist, normal and loading; getViewTypeCount depends on this being the highest
	 * type value.
	 */
	private static int LAST_DEFAULT_VIEW = 1;
	private static final int NORMAL_VIEW = 0;
	private static final int LOADING_VIEW = 1;

	private static class ViewHolder 
	{
		View[] mViews;
		int mBoundViewCount = 0;
		int mManagedViewCount = 0; 
		 
        public ViewHolder(View baseView, Set<Integer> boundViewIDs, Set<Integer> managedViewIDs, 
							int iconViewID)
        {
			mBoundViewCount = (boundViewIDs != null) ? boundViewIDs.size(): 0;
			mManagedViewCount = (managedViewIDs != null) ? managedViewIDs.size(): 0;
			// Views are stored in one array in this order: bound views, then managed views, then
			// the icon last; the getters below index into it by that order.
			mViews = new View[mBoundViewCount + mManagedViewCount + (iconViewID >0 ? 1 : 0)];
			int index = 0;
			
			// Store views to be bound...
			for (Integer viewID : boundViewIDs) {
				// This loop has no null check, so a null boundViewIDs set would throw here even
				// though the size line above allows it.
				mViews[index++] = baseView.findViewById(viewID);
			}
			
			// Store views to be managed
			if (managedViewIDs != null) {
				for (Integer viewID : managedViewIDs) { 
					mViews[index++] = baseView.findViewById(viewID);
				}
			}
			
			// Store icon view
			if (iconViewID > 0) {
				mViews[index++] = baseView.findViewById(iconViewID);
			}
        }	
		
		public View getBoundView(int index) {
			return mViews[index];
		}
		
		public View getManagedView(int index) {
			return mViews[index+mBoundViewCount];
		}
		
		public View getIconView() {
			return mViews[mBoundViewCount+mManagedViewCount];
		}
	}	
	

    /**
     * Constructor.  Initializes this instance required info and prepare it to be displayed.
     * <p>
     *
     *
     * @param context         {@link Context} from Android SDK.
     * @param cache           {@link AsyncCache} holding items data.
     * @param cellInfo        {@link CellInfo} specifying cell definitions for cell views.
     * @param viewManagers    {@link ViewManager} specifying {@link View} management.
     * @param iconResolvers   {@link IconResolver} specifying {@link Drawable} (icons) for data to be visualized.
     */
    public ManagedListAdapter( Context context, AsyncCache<METADATA, Bitmap> cache, CellInfo cellInfo, 
							Map<Integer, ViewManager<? super METADATA>> viewManagers,
							List<IconResolver<? super METADATA>> iconResolvers)
    {
        if (context == null)
        {
            throw new NullPointerException( "Context can't be null." );
        }
        mContext = context;

        if (cache == null)
        {
            throw new NullPointerException( "Cache can't be null." );
        }
        mCache = cache;
        // The adapter registers itself as an observer, so cache events trigger
        // notifyDataSetChanged.
        mCache.getObservers().add( this );

        if (cellInfo == null)
        {
            throw new NullPointerException( "Cell info must be defined." );
        }

        mCellInfo = cellInfo;
		for (int i=0; i<mCellInfo.getViews().length; i++) {
			this.mViewMap.put(mCellInfo.getViews()[i], mCellInfo.getProperties()[i]);	
		}

        mViewManagers = viewManagers;
        mIconResolvers = iconResolvers;		
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public int getCount()
    {
        return (mCache != null) ? mCache.getSize() : 0;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public Object getItem( int position )
    {
        return mCache.getItem( position );
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public long getItemId( int position )
    {
        return mCache.getItemID( position );
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View view = null;
		ViewHolder viewHolder = null;
		
		int viewType = getItemViewType(position);

		METADATA metadata = null;
        switch (viewType) {
        case NORMAL_VIEW:
            view = convertView;
            // Prepare view.  If convert view was not provided a new view will be created.
            if(view == null) {
                view = View.inflate( mContext, mCellInfo.getCellLayout(), null );
            }
			viewHolder = getViewHolder(view);
			metadata = mCache.getItem(position);
			
			// Fill and display view(s)...
			int index = 0;
			// The holder was filled by iterating this same key set, so the index lines up with the
			// views as long as the map is unchanged.
			for (Integer viewID : mViewMap.keySet())
			{
				View boundView = viewHolder.getBoundView(index++);
				String key = mViewMap.get(viewID);
				if (boundView instanceof TextView)						
				{
					// Show data in view;...
					((TextView)boundView).setText( metadata != null ? metadata.getValue( key, 0 ) : null );
				}
			}

	        // Display item icon if corresponding view defined...
	        if (mCellInfo.getIconView() > 0)
	        {
				
	            View v = viewHolder.getIconView();
	            if (v instanceof AsyncCacheImageView)
	            {
					// First, resolve icons.  Give it a try if cache is not ready...
					AsyncCacheImageView imageView = (AsyncCacheImageView) v;

	                // A cached bitmap wins over resolved icons; the resolvers and the fetcher run
	                // only when there is none.
	                Bitmap bmp = mCache.getItemBitmapSync( position );
	                if (bmp == null)
	                {
						if (mIconResolvers != null) {							
		                    for (IconResolver<? super METADATA> iconResolver : mIconResolvers) 
		                    {
		                        Drawable drawable = iconResolver.resolveIcon(metadata);
		                        if (drawable != null) {
		                            // The first resolver that returns a drawable wins, which makes
		                            // the order of the list matter.
		                            imageView.setImageDrawable(drawable);
		                            imageView.setVisibility(View.VISIBLE);
		                            break;
		                        }
		                    }
						}

	                    // If cache not ready then load image asynchronously.
	                    BitmapFetcher<Bitmap> fetcher = mCache.getBitmapFetcherSync( position );  // Get fetcher to load bitmap if required.
	                    if (fetcher != null)
	                    {                                           					
	                        // Setting the image bitmap to null after the fetcher removes any
	                        // resolved icon until the fetch completes.
	                        imageView.setFetcher( fetcher );
	                        imageView.setImageBitmap(null);
	                    }
	                }
	                else if (!(imageView.getDrawable() instanceof BitmapDrawable) ||
							 ((BitmapDrawable) imageView.getDrawable()).getBitmap() != bmp)
	                {
						// ... else show the cached bitmap directly.
	                    imageView.setImageDrawable( new BitmapDrawable( bmp ) );
	                    imageView.setVisibility( View.VISIBLE );
	                }
	            }
	        }

			callViewManagers(viewHolder, metadata);

            break;

        case LOADING_VIEW:
            // Recycled views are reused without a check; this is safe only because the view-type
            // split keeps loading and normal cells apart.
            view = (convertView != null) ? convertView : View.inflate( mContext, mCellInfo.getLoadingLayout(), null );
            break;
        }

        return view;
    }

	/**
	 * Return <code>ViewHolder</code> instance associated to view, creating and attaching one if needed.
	 * <p>
	 *
	 * 
	 * @param baseView The <code>View</code> instance to evaluate.
	 *
	 * @return Associated <code>ViewHolder</code>.
	 * 
	 * 
	 */ 
	private ViewHolder getViewHolder(View baseView) 
	{
		Object vh = baseView.getTag();
		if ( vh instanceof ViewHolder )
		{
			// The holder is attached as the view tag, so each recycled cell finds its views again
			// without calling findViewById.
			vh = (ViewHolder) vh;
		} 
		else 
		{	
			vh = new ViewHolder(baseView, mViewMap.keySet(), mViewManagers != null ? mViewManagers.keySet() : null, mCellInfo.getIconView());
			baseView.setTag(vh);
		}

		return (ViewHolder) vh;
	}

    /**
     * {@inheritDoc} 
     */
    @Override
    public int getItemViewType( int position )
    {
        // A missing item shows the loading row only when a loading layout is set; otherwise it is
        // drawn as a normal row with null metadata.
        return (mCache.getItem( position ) == null && mCellInfo.getLoadingLayout() != 0) ? LOADING_VIEW : NORMAL_VIEW;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public int getViewTypeCount()
    {
        return LAST_DEFAULT_VIEW+1;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public boolean isEnabled( int position )
    {
        // Rows whose data has not loaded yet cannot be clicked.
        return mCache.getItem( position ) != null;
    }

    /**
     * Notifies the list that its data changed.
     */
    public void onChange()
    {
    	notifyDataSetChanged();
    }

    /**
     * @see AsyncCache.CacheObserver#onReady(AsyncCache)
     */
    @Override
    public void onReady( AsyncCache<METADATA, Bitmap> cache )
    {
        this.onChange();
    }

    /**
     * @see AsyncCache.CacheObserver#onItemsAdded(AsyncCache, int, int)
     */
    @Override
    public void onItemsAdded( AsyncCache<METADATA, Bitmap> cache, int index, int count )
    {
        this.onChange();
    }

    /**
     * @see AsyncCache.CacheObserver#onItemsPurged(AsyncCache, int, int)
     */
    @Override
    public void onItemsPurged( AsyncCache<METADATA, Bitmap> cache, int index, int count ) {}

    /**
     * @see AsyncCache.CacheObserver#onItemDeleted(AsyncCache, int, Object)
     */
    @Override
    public void onItemDeleted( AsyncCache<METADATA, Bitmap> cache, int index, METADATA data )
    {
        this.onChange();
    }

    /**
     * @see AsyncCache.CacheObserver#onItemsUpdated(AsyncCache, int, int)
     */
    @Override
    public void onItemsUpdated( AsyncCache<METADATA, Bitmap> cache, int index, int count )
    {
        this.onChange();
    }

    /**
     * @see AsyncCache.CacheObserver#onBitmapLoaded(AsyncCache, int)
     */
    @Override
    public void onBitmapLoaded( AsyncCache<METADATA, Bitmap> cache, int index )
    {
        this.onChange();
    }

    /**
     * @see AsyncCache.CacheObserver#onCleared(AsyncCache)
     */
    @Override
    public void onCleared( AsyncCache<METADATA, Bitmap> cache )
    {
        this.onChange();
    }

    /**
     * @see AsyncCache.CacheObserver#onSizeChanged(AsyncCache, int, int)
     */
    @Override
    public void onSizeChanged( AsyncCache<METADATA, Bitmap> cache, int oldSize, int newSize )
    {
        this.onChange();
    }

    /**
     * @see AsyncCache.CacheObserver#onError(AsyncCache, Throwable)
     */
    @Override
    public void onError( AsyncCache<METADATA, Bitmap> cache, Throwable error ) {}

	/** 
	 * Manage {@link View}s associated with current item (metadata).  
	 * <p>
	 *
	 *
	 * @param viewHolder {@link ViewHolder} instance associated to cell for view(s) displaying data.
	 * @param metadata Metadata for item(s) executing view(s) logic.
	 * 
	 * @see View
	 * @see Metadata
	 */
	private void callViewManagers(ViewHolder viewHolder, METADATA metadata)
	{
		if ( viewHolder != null && mViewManagers != null)
    	{ 
    		final Set<Integer> ids = mViewManagers.keySet();
			int index = 0;
	        for ( Integer viewId : ids )  
	        {
				// Managed views are matched to managers by the order of the key set, the same
				// order used when the holder was built.
				View view = viewHolder.getManagedView(index++);
	            if ( view != null )
    			{
                	final ViewManager<? super METADATA> vm = mViewManagers.get(viewId);
                	if ( vm != null )
                	{
                		final boolean isManaged = vm.onManageView(metadata, view);
						if ( isManaged ) {
						
						}
					}
               	}								
			}
		}	
	}
	
}
