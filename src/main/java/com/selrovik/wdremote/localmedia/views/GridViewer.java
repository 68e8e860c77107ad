/*
 * Shows one local-media folder as a grid and handles folder navigation, back steps and paging. The
 * constructor puts the root folder on a browsing stack and queues the first page load. Folder
 * changes push onto or pop the stack on the calling thread. Loading runs as tasks on the
 * controller's global task queue: each task uses the controller's cached folder content if there
 * is any, else fetches and caches a page. Adapter and view updates are then posted back to the UI
 * thread, and the progress dialog is closed there.
 */
package com.selrovik.wdremote.localmedia.views;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.cache.ArrayReleasableList;
import com.selrovik.wdremote.localmedia.cache.ReleasableList;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.views.adapter.CarouselAdapter;
import com.selrovik.wdremote.localmedia.views.adapter.CarouselPagingAdapter;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.ui.widget.Navigation;
import com.selrovik.wdremote.ui.widget.pulltorefresh.PullToRefreshBase;
import com.selrovik.wdremote.ui.widget.pulltorefresh.PullToRefreshGridView;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class GridViewer {
	private static final String tag = "CarouselViewerData";

	/**
	 * Thumbnail cache passed in by the caller; it goes to the paging adapter this class creates
	 * and is exposed through getThumbnailCache.
	 */
	LruCache<String, Bitmap> mThumbCache;

	private MainControlActivity mContext;
	private CarouselAdapter carouselAdapter;
	private int mediaType; // media content type
	private boolean showBackButton;
	/**
	 * Stays true until the first page has been handed to the adapter; it is written on the UI
	 * thread and read by isShowProgressBar.
	 */
	private volatile boolean isFirstShow = true;

	private BackButtonHandler mBackButtonHandler;
	/**
	 * Bottom entry is the root passed to the constructor and the top entry is the folder on
	 * screen. Each entry keeps the grid position that was selected when its folder was entered, so
	 * back navigation can restore it.
	 */
	private Stack<CarouselViewer.BrowsingHistory> browsingStack;

	private WDMediaItem mCrurrentMediaItem;
	private GridView mGallery;
	private View mGridLayout;
	private PullToRefreshGridView mPullToRefreshGallery;
	private ProgressBar mProgressBar;
	private ImageButton mButton;
	private Navigation mNavigation;
	/**
	 * Page size for every fetch. The constructor raises it so that a page fills whole grid rows.
	 */
	private int mBrowseSize = 30;

	public GridViewer(int columns, MainControlActivity context,
			CarouselAdapter adapter, Handler handler,
			WDMediaItem currentMediaItem, int type,
			LruCache<String, Bitmap> thumbCache,
			LruCache<Integer, CarouselAdapter.StyleEntry> folderStyleCache) {
		// Must run before any fetch, because every fetch reads mBrowseSize.
		calculateBulkCount(columns);
		this.mediaType = type;
		this.mContext = context;
		this.mCrurrentMediaItem = currentMediaItem;
		this.mThumbCache = thumbCache;
		this.mBackButtonHandler = new BackButtonHandler();

		if (adapter == null)
			carouselAdapter = new CarouselPagingAdapter(mContext, mediaType,
					thumbCache, folderStyleCache, context.isLowerOS());
		else
			carouselAdapter = adapter;

		browsingStack = new Stack<CarouselViewer.BrowsingHistory>();
		browsingStack.add(new CarouselViewer.BrowsingHistory(0,
				currentMediaItem));

		// Initial load goes to the tail of the shared queue; user navigation uses addTaskFirst and
		// so runs ahead of it.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				populateCarouselContent();
			}
		};
		LocalMediaController.getInstance().getGlobalTaskQueue().addTask(r);
	}

	// rounds the browse size up to a multiple of the column count
	private void calculateBulkCount(int columns) {
		// Raises mBrowseSize until it divides evenly by columns. With 4 columns, 30 becomes 31 and
		// then 32 (32 / 4 = 8); with 6 columns it stays 30. The column count must not be zero.
		int devideCount = mBrowseSize / columns;
		while (devideCount * columns != mBrowseSize) {
			mBrowseSize++;
			devideCount = mBrowseSize / columns;
		}
	}

	public LruCache<String, Bitmap> getThumbnailCache() {
		return this.mThumbCache;
	}

	public boolean isShowBackButton() {
		return this.showBackButton;
	}

	public boolean isShowProgressBar() {
		// True only while nothing has loaded yet: a progress bar is set, the adapter is empty,
		// only the root is on the stack, and the first load has not finished. Any exception gives
		// false.
		boolean ret = false;
		try {
			if (mProgressBar != null && carouselAdapter != null
					&& carouselAdapter.getCount() == 0
					&& browsingStack.size() == 1 && isFirstShow) {
				ret = true;
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public List<WDMediaItem> getBrowserList() {
		List<WDMediaItem> browseList = new ArrayList<WDMediaItem>();
		// A Stack iterates from bottom to top, so the list starts with the root and ends with the
		// current folder.
		Iterator<CarouselViewer.BrowsingHistory> iter = browsingStack
				.iterator();
		while (iter.hasNext()) {
			WDMediaItem item = iter.next().mediaItem;
			browseList.add(item);
		}
		return browseList;
	}

	public String getPropTitle() {
		// "Unknown" is returned when the stack is empty or reading the title fails.
		String value = "Unknown";
		try {
			if (!browsingStack.isEmpty()) {
				value = browsingStack.peek().mediaItem.getTitle();
			}
		} catch (Exception e) {
			Log.e(tag, "getNavigation exception ", e);
		}
		return value;
	}

	public void getNavigation() {
		try {
			mNavigation.getNavigation(browsingStack);
		} catch (Exception e) {
			Log.e(tag, "getNavigation exception ", e);
		}
	}

	public void setBrowsingHistory(Stack<CarouselViewer.BrowsingHistory> history) {
		// A null or empty history leaves the current stack as it is.
		if (history != null && !history.empty()) {
			browsingStack.clear();
			browsingStack.addAll(history);
		}
	}

	public void setCurrentMediaItem(WDMediaItem item) {
		mCrurrentMediaItem = item;
	}

	public void setImageButton(ImageButton b) {
		mButton = b;
	}

	public void setNavigation(Navigation navigation) {
		mNavigation = navigation;
		// The listener is registered right away, so navigation must not be null.
		mNavigation.setOnHistoryClickListener(historyListener);
	}

	public void setGridView(PullToRefreshGridView gallery) {
		mPullToRefreshGallery = gallery;
		// The inner grid is used for reading and setting the selection, so this must be called
		// before any browsing starts.
		mGallery = mPullToRefreshGallery.getRefreshableView();
	}

	public void setProgressBar(ProgressBar progressBar) {
		mProgressBar = progressBar;
	}

	public void setGridLayout(View layout) {
		mGridLayout = layout;
	}

	public CarouselAdapter getAdapter() {
		return this.carouselAdapter;
	}

	public BackButtonHandler getButtonHandler() {
		return this.mBackButtonHandler;
	}

	public void refresh() {
		if (mCrurrentMediaItem != null && mCrurrentMediaItem.isDirectory()) {

			setCurrentMediaItem(mCrurrentMediaItem);
			// Browsing the current folder again makes addTobrowsingStack match it at the top and
			// pop nothing. The task then reuses cached content if there is any.
			startFolderBrowsing(mCrurrentMediaItem, true);
		}
	}

	private void populateCarouselContent() {

		try {
			// Runs on the task-queue thread and fetches items from offset 0 up to mBrowseSize,
			// plus the total count. The result is cached in the controller so later visits skip
			// the fetch.
			final ArrayList<WDMediaItem> items = LocalMediaBrowserBuilder
					.getLocalMediaBrowser(null).startFolderBrowsing(
							mCrurrentMediaItem, 0, mBrowseSize);
			final int count = LocalMediaBrowserBuilder.getLocalMediaBrowser(
					null).getFolderCount(mCrurrentMediaItem);
			ReleasableList<WDMediaItem> value = new ArrayReleasableList<WDMediaItem>(
					items);
			LocalMediaController.getInstance().putFolderContent(
					mCrurrentMediaItem, value);
			mContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						// Cleared before the adapter update, so isShowProgressBar turns false even
						// if the update throws.
						isFirstShow = false;
						carouselAdapter.setFolder(mCrurrentMediaItem);
						carouselAdapter.setTotalCount(count);
						carouselAdapter.updateCarouselAdapter(items);
						if (mProgressBar != null)
							mProgressBar.setVisibility(View.GONE);
					} catch (Exception e) {
						Log.e(tag, "populateCarouselContent exception ", e);
					}
				}
			});
		} catch (Exception e) {
			Log.e(tag, "populateVCarouselContent exception ", e);
		}

	}

	public void startFolderBrowsing(final WDMediaItem folder, boolean addFirst) {
		// The dialog is closed only from the posted UI work: either on success, in the catch
		// branch, or after loadFolderContent finishes.
		mContext.showProgressDialog();
		// The stack is updated on the calling thread, before the task runs, so the grid selection
		// saved for the folder is the one on screen now.
		addTobrowsingStack(folder);
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					final List<WDMediaItem> items = LocalMediaController
							.getInstance().getFolderContent(folder);

					// A null result means the folder is not cached; loadFolderContent then fetches
					// it in a second task queued at the tail.
					if (items != null) {
						final int count = LocalMediaBrowserBuilder
								.getLocalMediaBrowser(null).getFolderCount(
										folder);
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The back button appears only when there is a level above the
								// current folder.
								showBackButton = browsingStack.size() > 1;
								carouselAdapter.setFolder(folder);
								carouselAdapter.setTotalCount(count);
								carouselAdapter.updateCarouselAdapter(items);
								mGallery.setSelection(0);
								updateView(folder);
								mContext.closeProgressDialog();
							}
						});

					} else {
						loadFolderContent(folder, 0, addFirst);
					}

				} catch (Exception e) {
					Log.e(tag, "startFolderBrowsing exception ", e);
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mContext.closeProgressDialog();
						}
					});
				}

			}
		};

		LocalMediaController.getInstance().getGlobalTaskQueue()
				.addTaskFirst(r);
	}

	/**
	 * A folder with the same title and browsing level that is already on the stack becomes the top
	 * again. For example, a match at index 1 in a stack of 4 pops 2 entries and leaves 2.
	 */
	private void addTobrowsingStack(WDMediaItem folder) {
		boolean contain = false;
		int size = browsingStack.size();

		for (int i = 0; i < size; i++) {
			WDMediaItem item = browsingStack.get(i).mediaItem;
			if (item != null
					&& StringUtils.isEquals(item.getTitle(), folder.getTitle())
					&& item.getBrowsingLevel() == folder.getBrowsingLevel()) {
				int popNum = size - i - 1;
				while (popNum > 0) {
					browsingStack.pop();
					popNum--;
				}
				return;
			}

		}

		// Level-0 folders are never pushed. A new folder is stored with the grid's current
		// selection, which back navigation restores later.
		if (!contain && folder.getBrowsingLevel() != 0) {
			browsingStack.add(new CarouselViewer.BrowsingHistory(mGallery
					.getSelectedItemPosition(), folder));
		}
	}

	public void updateView(WDMediaItem folder) {
		try {
			if (mButton != null) {
				// The button's visibility follows showBackButton, which callers set from the stack
				// size before calling this.
				if (showBackButton) {
					mButton.setVisibility(View.VISIBLE);
				} else {
					mButton.setVisibility(View.GONE);
				}
			}
			if (mNavigation != null && folder != null) {
				getNavigation();
			}

		} catch (Exception e) {
			Log.e(tag, "showImageButton exception ", e);
		}

	}

	private void loadFolderContent(final WDMediaItem folder,
			final int historyPosition, boolean addFirst) {
		// Fetches the first page and the total count, caches them, then shows the folder on the UI
		// thread with historyPosition selected.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {

					final ArrayList<WDMediaItem> items = LocalMediaBrowserBuilder
							.getLocalMediaBrowser(null).startFolderBrowsing(
									folder, 0, mBrowseSize);
					final int count = LocalMediaBrowserBuilder
							.getLocalMediaBrowser(null).getFolderCount(folder);
					ReleasableList<WDMediaItem> value = new ArrayReleasableList<WDMediaItem>(
							items);
					LocalMediaController.getInstance().putFolderContent(folder,
							value);
					mContext.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showBackButton = browsingStack.size() > 1;
							carouselAdapter.setFolder(folder);
							carouselAdapter.setTotalCount(count);
							carouselAdapter.updateCarouselAdapter(items);
							// 0 when a folder is opened forward; on back navigation it is the
							// position saved when the child folder was entered.
							mGallery.setSelection(historyPosition);
							updateView(folder);
							mContext.closeProgressDialog();
						}
					});

				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mContext.closeProgressDialog();
						}
					});
				}

			}
		};

		LocalMediaController.getInstance().getGlobalTaskQueue().addTask(r);
	}

	public void closeDialog() {
	}

	class BackButtonHandler implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			try {
				final WDMediaItem folder;
				// Popping the child entry gives the position that was selected in the parent when
				// the child was opened. If only the root was on the stack, peek on the now-empty
				// stack throws and the outer catch logs it.
				final int historyPosition = browsingStack.pop().visitPosition;
				if (browsingStack.size() <= 1) {
					showBackButton = false;
				}

				// The new top is the parent folder, and it becomes the current item so that
				// refresh reloads it.
				folder = browsingStack.peek().mediaItem;
				setCurrentMediaItem(folder);

				mContext.showProgressDialog();
				Runnable r = new Runnable() {

					@Override
					public void run() {
						try {
							if (folder != null) {
								final List<WDMediaItem> list = LocalMediaController
										.getInstance().getFolderContent(folder);
								if (list == null) {
									// Not cached: the fetch is queued and restores the same saved
									// position.
									loadFolderContent(folder, historyPosition,
											true);
								} else {
									final int count = LocalMediaBrowserBuilder
											.getLocalMediaBrowser(null)
											.getFolderCount(folder);
									mContext.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// Computed again on the UI thread, because the stack
											// may have changed since the click.
											showBackButton = browsingStack
													.size() > 1;
											carouselAdapter.setFolder(folder);
											carouselAdapter.setTotalCount(count);
											carouselAdapter
													.updateCarouselAdapter(list);
											mGallery.setSelection(historyPosition);
											updateView(folder);
											mContext.closeProgressDialog();
										}
									});
								}
							}

						} catch (Exception e) {
							Log.e(tag, e.getMessage(), e);
							mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mContext.closeProgressDialog();
								}
							});
						}
					}
				};

				LocalMediaController.getInstance().getGlobalTaskQueue()
						.addTaskFirst(r);
			} catch (Exception e) {
				Log.e(tag, "BackButtonHandler on click exception ", e);
			}
		}
	}

	private Navigation.OnHistoryClickListener historyListener = new Navigation.OnHistoryClickListener() {

		@Override
		public void onClick(WDMediaItem folder) {
			// Only directory entries are browsed. Going through startFolderBrowsing pops the stack
			// down to the clicked entry.
			if (folder.isDirectory()) {
				setCurrentMediaItem(folder);
				startFolderBrowsing(folder, true);

			}
		}
	};

	/**
	 * Pull-down loads nothing and only ends the refresh animation.
	 */
	private class GetDataDownTask extends
			AsyncTask<WDMediaItem, Integer, List<WDMediaItem>> {

		@Override
		protected List<WDMediaItem> doInBackground(WDMediaItem... params) {
			return null;
		}

		@Override
		protected void onPostExecute(List<WDMediaItem> result) {
			mPullToRefreshGallery.onRefreshComplete();
		}
	}

	private class GetDataUpTask extends
			AsyncTask<WDMediaItem, Integer, List<WDMediaItem>> {

		@Override
		protected List<WDMediaItem> doInBackground(WDMediaItem... params) {
			// The next page starts at the number of items the adapter already holds. For example,
			// with 32 items and a page size of 32 it fetches items 32 to 63.
			final WDMediaItem folder = carouselAdapter.getFolder();
			final int fromCount = carouselAdapter.getCount();

			try {
				ArrayList<WDMediaItem> items = LocalMediaBrowserBuilder
						.getLocalMediaBrowser(null).startFolderBrowsing(folder,
								fromCount, mBrowseSize);
				return items;
			} catch (Exception e) {
				Log.e(tag, "GetDataUpTask exception ", e);
				// On failure null is returned, so onPostExecute only ends the refresh animation.
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<WDMediaItem> result) {
			if (result != null) {
				// New items are appended to the adapter's own list in place, and
				// notifyDataSetChanged then redraws the grid.
				carouselAdapter.getCurrentAdapterItems().addAll(result);
				carouselAdapter.notifyDataSetChanged();
			}
			mPullToRefreshGallery.onRefreshComplete();
		}
	}

	public PullToRefreshBase.OnRefreshListener2<GridView> getOnRefreshListener() {
		return this.refreshListener;
	}

	/**
	 * Pull-down and pull-up each start a new AsyncTask on every gesture.
	 */
	private PullToRefreshBase.OnRefreshListener2<GridView> refreshListener = new PullToRefreshBase.OnRefreshListener2<GridView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
			new GetDataDownTask().execute();

		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			new GetDataUpTask().execute();
		}
	};

}
