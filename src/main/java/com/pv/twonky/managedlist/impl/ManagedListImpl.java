/*
 * Binds an asynchronous cache of metadata items and their thumbnails to an Android AdapterView.
 * The view switches between the item adapter and single-message adapters for the loading, empty
 * and error states. init asks the subclass for a cache via createCache, then setupCache wires the
 * cache observer, scroll, selection and click listeners and the adapters. initCache starts the
 * cache, and the first state is picked from the cache's readiness and size. After that, cache
 * callbacks drive setReady, setEmpty and setError; these swap the adapter, toggle click handling,
 * collapse a GridView to one column for full-size states and notify ListObservers. close marks the
 * list CLOSED and tears everything down on the UI thread.
 */
package com.pv.twonky.managedlist.impl;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.GridView;

import com.pv.data.cache.AsyncCache;
import com.pv.data.cache.AsyncCache.CacheObserver;
import com.pv.managedlist.CellInfo;
import com.pv.managedlist.IconResolver;
import com.pv.managedlist.ListStateInfo;
import com.pv.managedlist.ManagedList;
import com.pv.managedlist.MenuAccess;
import com.pv.managedlist.ViewManager;
import com.pv.managedlist.impl.SingleItemAdapter;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.Metadata;
import com.pv.util.Log;
import com.pv.util.ObserverSet;
import com.pv.util.ThreadUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class ManagedListImpl<LISTITEM extends Metadata> implements ManagedList<LISTITEM> {
	
	public static final String TAG = "ManagedListImpl";
	
	/**
	 * UNINITIALIZED lasts only until the first state setter runs; isInitialized keys off it, so a
	 * second init after any state change is refused by setupCache.
	 */
	private static enum ListState { UNINITIALIZED, LOADING, READY, EMPTY, ERROR, CLOSED }
	
	public static final int RESCAN_UPDATE_INTERVAL = 10000;
	
	/**
	 * Each setter assigns this on the calling thread before any adapter swap it posts, so
	 * isLoading, isReady and the rest report the new state even while the view still shows the old
	 * adapter.
	 */
	private ListState mListState = ListState.UNINITIALIZED;
	
	/**
	 * Every notify method calls through proxy(), which forwards the call to the registered
	 * ListObservers.
	 */
	private ObserverSet<ManagedList.ListObserver<? super LISTITEM>> mObservers 
		= new ObserverSet<ManagedList.ListObserver<? super LISTITEM>>(ManagedList.ListObserver.class);
	
	/**
	 * The view whose adapter is swapped among mAdapter and the three single-message adapters as
	 * the state changes.
	 */
	private AdapterView<? extends Adapter> mList;
	/**
	 * The last item reported by the selection listener, or null once nothing is selected.
	 */
	private LISTITEM mFocusItem;
	
	/**
	 * True while setFullSizeView has forced a GridView to one column; because restoreViewState
	 * acts only when it is set, repeated restores or collapses are no-ops.
	 */
	private boolean mFullSizeView = false;
	/**
	 * Column count put back when leaving the one-column full-size view; saveViewState records the
	 * grid's column count, the value restoreViewState then passes to setNumColumns.
	 */
	private int mNumColumns = -1;
	
	/**
	 * Shows the cached items. The three adapters below each show one message and stay null when
	 * their ListStateInfo is null, in which case the matching setter only updates state and
	 * notifies.
	 */
	private ManagedListAdapter<LISTITEM> mAdapter;
	private SingleItemAdapter mLoadingAdapter;
	private SingleItemAdapter mErrorAdapter;
	private SingleItemAdapter mEmptyAdapter;
	
	private ListStateInfo mLoadingStateInfo;
	private ListStateInfo mErrorStateInfo;
	private ListStateInfo mEmptyStateInfo;
	
	/**
	 * Supplies the thumbnail width and height passed to createCache and the cell layout given to
	 * the list adapter.
	 */
	private CellInfo mCellInfo;
		
	private AsyncCache<LISTITEM, Bitmap> mCache;
	/**
	 * Kept as a field so closeCache can remove the same observer instance it registered.
	 */
	AsyncCache.CacheObserver<LISTITEM, Bitmap> mCacheObserver;

	/**
	 * One manager per view ID: a later registerViewManager for an ID already present replaces the
	 * earlier manager. The map is handed to the list adapter in initListAdapter.
	 */
	private HashMap<Integer, ViewManager<? super LISTITEM>> mViewManagers = new HashMap<Integer, ViewManager<? super LISTITEM>>();
	/**
	 * Resolvers are kept in registration order, and the same resolver may be added twice.
	 */
	private List<IconResolver<? super LISTITEM>> mIconResolvers = new LinkedList<IconResolver<? super LISTITEM>>();
	
	/**
	 * Only list and cellInfo are required; the constructor touches neither the view nor a cache,
	 * all of which waits for init.
	 */
	public ManagedListImpl(AdapterView<? extends Adapter> list, CellInfo cellInfo, ListStateInfo loadingStateInfo, ListStateInfo errorStateInfo, ListStateInfo emptyStateInfo) {
		if(list == null) {
			throw new NullPointerException("list is null");
		}
		if(cellInfo == null) {
			throw new NullPointerException("cellInfo is null");
		}
		
		mList = list;
		mCellInfo = cellInfo;
		mLoadingStateInfo = loadingStateInfo;
		mErrorStateInfo = errorStateInfo;
		mEmptyStateInfo = emptyStateInfo;
	}

	@Override
	public boolean init() {
		// Order matters: setupCache assigns mCache, which initCache and the state checks below
		// read instead of the local cache variable.
		try {
			//create a cache
			AsyncCache<LISTITEM, Bitmap> cache = createCache(mCellInfo.getThumbnailWidth(), mCellInfo.getThumbnailHeight());
			
			//set up the cache
			setupCache(cache);
			
			//start initialization of the cache
			initCache(mCache);
				
			//set the initial state of the list
			if(!mCache.isReady()) {
				// Example: a cache not yet ready gives LOADING; ready with 5 items gives READY;
				// ready with 0 items gives EMPTY.
				setLoading();
			} else if(mCache.getSize() > 0) {
				setReady();
			} else {
				setEmpty();
			}
			
			return true;
		} catch(Throwable err) {
			// Any Throwable from createCache, setup or cache start, including setupCache's own
			// checks thrown outside its try, lands here; the list goes to error state, observers
			// get the throwable and init returns false.
			onListError(err);
			return false;
		}
	}	
	
	@Override
	public boolean isInitialized() {
		// Stays true after close, since CLOSED is also not UNINITIALIZED.
		return mListState != ListState.UNINITIALIZED;
	}
	
	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#isLoading()
	 */
	@Override
	public  boolean isLoading() {
		return mListState == ListState.LOADING;
	}
	
	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#setLoading()
	 */
	@Override
	public  void setLoading() {
		mListState = ListState.LOADING;
		// The swap happens only when a loading adapter exists and is not already installed;
		// otherwise observers are just notified on the calling thread.
		if(mLoadingAdapter != null && mList.getAdapter() != mLoadingAdapter) {
			// Clicks are cut off first so positions in the message adapter are never looked up as
			// cache items.
			listenForClicks(false);
			mLoadingAdapter.setMessage(mLoadingStateInfo.getDefaultMessage());
	        
			ThreadUtils.runOnUiThread(new Runnable() {
				public void run() {
					// A full-size loading state collapses a GridView to one column; otherwise the
					// saved column count is put back.
					if(mLoadingStateInfo.isFullSize()) {
						setFullSizeView();
					} else {
						restoreViewState();
					}
					((AdapterView)mList).setAdapter(mLoadingAdapter);
		
					// Posted together with the swap so observers hear of loading only after the
					// loading adapter is in place.
					notifyLoading();
				}
			});
		} else {
			notifyLoading();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#isReady()
	 */
	@Override
	public  boolean isReady() {
		return mListState == ListState.READY;
	}
	
	protected void setReady() {
		
		// The guard turns repeated calls from cache callbacks into no-ops while the list is
		// already ready.
		if(!isReady()) {
			
			// checkServerError may itself switch to the error state and notify observers, in which
			// case the ready state is not entered.
			if(!checkServerError()) {
				mListState = ListState.READY;
				// Unlike the other setters, this runs on the calling thread: columns are restored
				// before the item adapter is installed, then clicks are enabled and observers
				// told.
				restoreViewState();
				((AdapterView)mList).setAdapter(mAdapter);
				listenForClicks(true);
		
				notifyReady();
			} else if(isLoading()) {
				mAdapter.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						mAdapter.unregisterDataSetObserver(this);
						setReady();
					}
				});
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#isError()
	 */
	@Override
	public  boolean isError() {
		return mListState == ListState.ERROR;
	}
	
	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#setError(java.lang.String)
	 */
	@Override
	public  void setError(final String err) {
		// Observers are not notified here; onListError and checkServerError follow their setError
		// call with notifyError.
		mListState = ListState.ERROR;
		
		if(mErrorAdapter != null && mList.getAdapter() != mErrorAdapter) {
			listenForClicks(false);
			
			ThreadUtils.runOnUiThread(new Runnable() {
				public void run() {
					// The message may be null when onListError finds no error state info.
					mErrorAdapter.setMessage(err);
			        if(mErrorStateInfo.isFullSize()) {
			        	setFullSizeView();
			        } else {
			        	restoreViewState();
			        }
					((AdapterView)mList).setAdapter(mErrorAdapter);
				}
			});
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return mListState == ListState.EMPTY;
	}
	
	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#setEmpty()
	 */
	@Override
	public  void setEmpty() {
		mListState = ListState.EMPTY;
		// Same pattern as setLoading: swap only when an empty adapter exists and is not already
		// shown, otherwise just notify.
		if(mEmptyAdapter != null && mList.getAdapter() != mEmptyAdapter) {
			listenForClicks(false);
			ThreadUtils.runOnUiThread(new Runnable() {
				public void run() {
					mEmptyAdapter.setMessage(mEmptyStateInfo.getDefaultMessage());
			        if(mEmptyStateInfo.isFullSize()) {
			        	setFullSizeView();
			        } else {
			        	restoreViewState();
			        }
					((AdapterView)mList).setAdapter(mEmptyAdapter);
					
					notifyEmpty();
				}
			});
		} else {
			notifyEmpty();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#getCount()
	 */
	@Override
	public int getCount() {
		
		// Reads the cache size directly, so the count is the same whichever adapter the view
		// currently shows.
		return mCache.getSize();
	}

	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#registerViewManager(int[], com.pv.managedlist.ViewManager)
	 */
	@Override
	public  void registerViewManager(int[] viewIDs, ViewManager<? super LISTITEM> manager) {
		
		// Each ID in the array maps to the same manager.
		for(int id : viewIDs) {
			mViewManagers.put(id, manager);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#registerIconResolver(com.pv.managedlist.IconResolver)
	 */
	@Override
	public  void registerIconResolver(IconResolver<? super LISTITEM>  iconResolver) {
		mIconResolvers.add(iconResolver);
	}

	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#close()
	 */
	@Override
	public  void close() {
		
		// close acts once and only after init; a repeat call or a call before init only logs a
		// warning.
		if(isInitialized()) {
			if(!isClosed()) {
				// CLOSED is set at once, so isClosed is true before the posted teardown runs.
				mListState = ListState.CLOSED;
				
				ThreadUtils.runOnUiThread(new Runnable() {
					public void run() {
						UI: {
							// Listeners come off before the adapter and cache go, so no scroll,
							// selection or item callbacks reach a cache being closed.
							setOnScrollListener(null);
							mList.setOnItemSelectedListener(null);
							mList.setAdapter(null);
							
							if(mAdapter != null) {
								mAdapter = null;
								mLoadingAdapter = null;
								mErrorAdapter = null;
							}
							
							// closeCache unhooks the observer and closes the cache; the list
							// observers are cleared last, so they get no later notifications.
							closeCache(mCache);
							mCache = null;
							mCacheObserver = null;
							mObservers.clear();	
						}
					}
				});
			} else {
				Log.w(TAG, "List closed more than once.");
			}
		} else {
			Log.w(TAG, "List closed before it was initialized.");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#isClosed()
	 */
	@Override
	public  boolean isClosed() {
		return mListState == ListState.CLOSED;
	}
	
	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#getObservers()
	 */
	@Override
	public Set<ListObserver<? super LISTITEM>> getObservers() {
		return mObservers;
	}

	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#getFocusedItem()
	 */
	@Override
	public LISTITEM getFocusedItem() {
		return mFocusItem;
	}
	
	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#refresh()
	 */
	@Override
	public void refresh() {
		// Asks the list adapter to redraw from the current cache contents.
		mAdapter.onChange();
	}
	
	/* (non-Javadoc)
	 * @see com.pv.managedlist.ManagedList#reload()
	 */
	@Override
	public void reload() {
		// Restarts the cache; its observer callbacks then move the list through ready or empty
		// again.
		mCache.init();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected boolean setOnScrollListener(OnScrollListener listener) {
		// AbsListView subclasses take the listener directly; any other AdapterView is searched by
		// reflection for a public setOnScrollListener(OnScrollListener). Returns false when no
		// such method exists or the call throws, and the exception is dropped.
		boolean result = false;
		if(mList instanceof AbsListView) {
			((AbsListView)mList).setOnScrollListener(listener);
			result = true;
		} else {
			Class<? extends AdapterView> clazz = mList.getClass();
			try {
				Method method = clazz.getMethod("setOnScrollListener", AbsListView.OnScrollListener.class);
				method.invoke(mList, listener);
				result = true;
			} catch (Exception ignored) {}
		}
		
		return result;
	}
	
	/**
	 * Factory hooks a subclass may override; each state adapter factory returns null when its
	 * state info is null.
	 */
	protected ManagedListAdapter<LISTITEM> initListAdapter(AsyncCache<LISTITEM, Bitmap> cache, CellInfo cellInfo) {
		return new ManagedListAdapter<LISTITEM>(getContext(), cache, cellInfo, mViewManagers, mIconResolvers);
	}

	protected SingleItemAdapter initLoadingAdapter(ListStateInfo loadingStateInfo) {
		return loadingStateInfo != null ? new SingleItemAdapter(getContext(), loadingStateInfo) : null;
	}

	protected SingleItemAdapter initErrorAdapter(ListStateInfo errorStateInfo) {
		return errorStateInfo != null ? new SingleItemAdapter(getContext(), errorStateInfo) : null;
	}
	
	protected SingleItemAdapter initEmptyAdapter(ListStateInfo emptyStateInfo) {
		return emptyStateInfo != null ? new SingleItemAdapter(getContext(), emptyStateInfo) : null;
	}
	
	/**
	 * The null and double-init checks throw outside the try, so they reach init's catch rather
	 * than the one below.
	 */
	protected void setupCache(AsyncCache<LISTITEM, Bitmap> cache) {
		
		if(cache == null) {
			throw new NullPointerException("Cache can't be null.");
		} else if(isInitialized()) {
			throw new IllegalStateException("Init called more than once.");
		} else {
			try {
				mCache = cache;
	
				// Runs before any state can collapse a GridView, so mNumColumns holds the grid's
				// configured column count and not 1.
				saveViewState();
				// Created first, before anything in the try can fail, so onListError from a later
				// step still has an error adapter to show.
				mErrorAdapter = initErrorAdapter(mErrorStateInfo);
				
				//create a cache observer
				mCacheObserver = new CacheObserver<LISTITEM, Bitmap>() {
					// Example: the cache reports ready with 3 items, so setReady; with 0 items,
					// setEmpty.
					public void onReady(AsyncCache<LISTITEM, Bitmap> cache) {
						if(cache.getSize() > 0) {
							setReady();
						} else {
							setEmpty();
						}
					}
					
					public void onItemsAdded(AsyncCache<LISTITEM, Bitmap> cache, int startIdx, int count) {
					
					}
	
					public void onItemsPurged(AsyncCache<LISTITEM, Bitmap> cache, int startIdx, int count) {						
					}
					
					// Only removing the last item changes state; other deletions leave it as is.
					public void onItemDeleted(AsyncCache<LISTITEM, Bitmap> cache, int index, LISTITEM item) {
						if(cache.getSize() == 0) {
							setEmpty();
						}
					}
					
					// Any non-empty update tries setReady, which returns early if the list is
					// already ready.
					public void onItemsUpdated(AsyncCache<LISTITEM, Bitmap> cache, int startIdx, int count) {
						if(count > 0) {
							setReady();
						}
					}
					
					public void onBitmapLoaded(AsyncCache<LISTITEM, Bitmap> cache, int index) {
						
					}
					
					public void onCleared(AsyncCache<LISTITEM, Bitmap> cache) {
						setEmpty();
					}
					
					// Example: 0 to 4 gives setReady, 4 to 0 gives setEmpty; a negative newSize
					// changes nothing.
					public void onSizeChanged(AsyncCache<LISTITEM, Bitmap> cache, int oldSize, int newSize) {
						if(newSize > 0) {
							setReady();
						} else if(newSize == 0) {
							setEmpty();
						}
					}
	
					public void onError(AsyncCache<LISTITEM, Bitmap> cache, Throwable err) {
						// A null error is replaced by a generic text; observers are not sent the
						// throwable from this path.
						setError(err != null ? err.toString() : "An error occurred.");
					}	
				};
				
				//register the cache observer
				cache.getObservers().add(mCacheObserver);
				
				//set up callback 
				setOnScrollListener(new OnScrollListener() {		
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// The check covers callbacks that arrive after close has set mCache to
						// null.
						if(mCache != null) {
							switch(scrollState) {
								// Bitmap loading pauses during a fling; any other scroll state,
								// idle and touch scrolling included, turns it back on.
								case OnScrollListener.SCROLL_STATE_FLING:
									mCache.setBitmapLoadEnabled(false);
									break;
								
								case OnScrollListener.SCROLL_STATE_IDLE:
								case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
								default:
									mCache.setBitmapLoadEnabled(true);
									break;
							}
						}
					}		
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// Passes the visible window, first index and count, to the cache's fetch
						// priority.
						mCache.setFetchPriority(firstVisibleItem, visibleItemCount);
					}
				});
				
				//track the focused item
				mList.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> list, View itemView, int index, long id) {
						try {
							// The selected index is used as a cache position; an exception from
							// the lookup is printed and the focused item stays unchanged.
							notifyFocusedItemChanged(mCache.getItem(index));
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					
					public void onNothingSelected(AdapterView<?> list) {
						notifyFocusedItemChanged(null);
					}
				});	
				
				// These adapters are built after the listeners, and the list adapter receives the
				// shared view manager map and resolver list.
				mAdapter = initListAdapter(mCache, mCellInfo);
				mLoadingAdapter = initLoadingAdapter(mLoadingStateInfo);
				mEmptyAdapter = initEmptyAdapter(mEmptyStateInfo);
				
				Activity activity = getActivity();
				// Context menus can only be registered through an Activity; with any other context
				// a warning with a stack trace is logged and setup carries on.
				if(activity != null) {
					activity.registerForContextMenu(mList);
				} else {
					IllegalStateException e = new IllegalStateException();
					Log.w(TAG, "The AdapterView's context is not an Activity", e);
				}
			} catch(Throwable err) {
				// A failure here is logged and the list is moved to the error state without
				// rethrowing, so init goes on to start the cache.
				Log.e(TAG, "List setup error", err);	
				onListError(err);
			}
		}
	}
	
	/**
	 * A subclass returns the cache holding its items, sized for thumbnails of the given width and
	 * height from CellInfo.
	 */
	protected abstract AsyncCache<LISTITEM, Bitmap> createCache(int bitmapWidth, int bitmapHeight);
	
	protected void initCache(AsyncCache<LISTITEM, Bitmap> cache) {
		mCache.init();
	}
	
	protected void closeCache(AsyncCache<LISTITEM, Bitmap> cache) {		
		// A null cache is ignored; otherwise the observer is removed first, so this list stops
		// receiving the cache's callbacks before the cache is closed.
		if(cache != null) {
			cache.getObservers().remove(mCacheObserver);
			cache.close();
		}
	}
	
	protected void onListError(Throwable err) {
		// the error state info is optional
		setError(mErrorStateInfo != null ? mErrorStateInfo.getDefaultMessage() : null);
		notifyError(err);
	}
	
	protected Context getContext() {
		return mList.getContext();
	}
	
	protected void notifyError(final Throwable err) {
		mObservers.proxy().onError(this, err);
	}
	
	protected void notifyReady() {
		mObservers.proxy().onReady(this);
	}
	
	protected void notifyLoading() {
		mObservers.proxy().onLoading(this);
	}
	
	protected void notifyEmpty() {
		mObservers.proxy().onEmpty(this);
	}
	
	protected void notifyItemClicked(LISTITEM item) {
		// Null items are never reported as clicked.
		if(item != null) {
			mObservers.proxy().onItemClicked(this, item);
		}
	}
	
	protected void notifyItemLongClicked(LISTITEM item, MenuAccess menu) {
		mObservers.proxy().onItemLongClicked(this, item, menu);
	}

	protected void notifySizeChanged() {
		
		// Example: when ready with 6 items, observers get 6; when empty and the cache has since
		// gained 2 items, the list moves to ready instead; in any other state nothing happens.
		if(isReady()) {
			mObservers.proxy().onSizeChanged(this, mCache.getSize());
		} else if(isEmpty() && mCache.getSize() > 0) {
			setReady();
		}
	}
	
	protected void notifyFocusedItemChanged(LISTITEM item) {
		// Compares by identity, so reselecting the same item object sends no second notification.
		if(mFocusItem != item) {
			mFocusItem = item;
			mObservers.proxy().onFocusedItemChanged(this, item);
		}
	}
	
	protected Activity getActivity() {
		Activity activity = null;
		Context context = mList.getContext();
		// Returns null for any context that is not itself an Activity.
		if(context instanceof Activity) {
			activity = (Activity)mList.getContext();
		}
		
		return activity;			
	}
	
	protected void listenForClicks(boolean enable) {
		
		// Enabling installs item click and context menu listeners together; disabling clears both.
		mList.setOnItemClickListener(enable ? new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Clicks on disabled item views are ignored, and positions are looked up in the
				// cache.
				if(v.isEnabled()) {
					LISTITEM item = mCache.getItem(position);
					if(item != null) {
						notifyItemClicked(item);
					}
				}
			}
		} : null);
		
		mList.setOnCreateContextMenuListener(enable ? new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				// The menu info is cast to AdapterContextMenuInfo and its position looked up in
				// the cache; the item, possibly null, goes to observers together with a MenuAccess
				// wrapping the menu.
				if(menuInfo != null) {
					int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
					LISTITEM item = mCache.getItem(position);			
					notifyItemLongClicked(item, new MenuAccess(menu, menuInfo));
				}
			}
		} : null);
	}
	
	protected void saveViewState() {
		// Only a GridView has a column count to save; other views are left alone.
		if(mList instanceof GridView) {
			mNumColumns = ((GridView)mList).getNumColumns();
		}
	}
	
	protected void restoreViewState() {
		
		if(mList instanceof GridView) {
			// Example: a 3-column grid saved at setup; setFullSizeView sets 1 column, and this
			// puts back 3 and clears the flag.
			if(mFullSizeView) {
				((GridView)mList).setNumColumns(mNumColumns);
				mFullSizeView = false;
			}
		}
	}
	
	
	protected void setFullSizeView() {
		if(mList instanceof GridView) {
			// The flag stops a second collapse before a restore.
			if(!mFullSizeView) {
				((GridView)mList).setNumColumns(1);
				mFullSizeView = true;
			}
		}
	}
	
	protected AdapterView<? extends Adapter> getList() {
		return mList;
	}
	

	
	/**
	 * Checks if an error occurred server side during the refresh
	 * and updates the list state accordingly.
	 * 
	 * @return true if an error occurred server side, false otherwise 
	 */
	private boolean checkServerError() {
		
		// The flag starts true and is cleared on the paths that find no server error.
		boolean hasServerError = true;
		String msg = null;
				
		// Only a cache holding exactly one item is examined; any other size, including an empty or
		// null cache, counts as no server error.
		if(mCache != null && mCache.getSize() == 1) { 
			LISTITEM item = mCache.getItem(0);
			
			if(item != null) {
				//if it is a server failure the object ID of the only item is '0'
				String id = item.getValue(MediaItemMetadata.OBJECT_ID, 0);
				if(id != null && id.equals("0")) {
					// The item's title becomes the error message, shown by setError and sent to
					// observers as an Exception.
					msg = item.getValue(MediaItemMetadata.TITLE, 0);
					//there was a server failure
					setError(msg);
					notifyError(new Exception(msg));
				} else {
					hasServerError = false;
				}
			}
		} else {
			hasServerError = false;
		}
				
		return hasServerError;
	}
}
