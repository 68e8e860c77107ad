/*
 * Shows the videos tab of a local media browser. A video category arrives through
 * newMediaContentReady, its child folders are browsed on the global task queue, and the result is
 * drawn on the UI thread into tabContainer. It is drawn as a single grid, a scrolling column of
 * carousel rows, or a ListView backed by a MediaAdapter. When there is nothing to show, the
 * local_loading layout used by showProgress is inflated again with the spinner hidden and the
 * no-movie texts set. The fields videoCategory and isScanning are written from both the browsing
 * task and UI callbacks, and they decide which screen appears; mediaServerChanged and clearContent
 * reset them and empty both thumbnail caches.
 */
package com.selrovik.wdremote.localmedia.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.handler.MetadataBuilder;
import com.selrovik.wdremote.localmedia.views.adapter.CarouselAdapter;
import com.selrovik.wdremote.localmedia.views.adapter.MediaAdapter;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * This class is used to populate the content of the Local videos tab
 * 
 * 
 */
public class VideoTabContent extends AbstractTabContent {

	/***
	 * tag for logging
	 */
	private static final String tag = VideoTabContent.class.getName();

	/**
	 * Adapter holding the rows of the videos category
	 */
	private MediaAdapter adapter;

	/**
	 * Local loading layout
	 */
	private LinearLayout loadingLayout;

	/**
	 * Category last handed to newMediaContentReady; null means no videos are known, which makes
	 * mediaBrowsingFinished and populateListViewContent show the empty screen instead of rows.
	 */
	private WDMediaItem videoCategory;

	/*
	 * progressbar for loading screen
	 */
	private ProgressBar progressBar;

	/*
	 * background icon of the loading screen
	 */
	private ImageView backgroundIcon;

	/*
	 * text view for title and content
	 */
	private TextView loadingText, loadingTextTitle;

	/**
	 * Set by mediaServerChanged and passed to MetadataBuilder whenever video metadata is built.
	 */
	private LocalDevice selectedDevice;

	/**
	 * @param context
	 * @param handler
	 * @param videoTabflipper
	 */
	public VideoTabContent(MainControlActivity context, Handler handler, FrameLayout videoTabflipper) {
		// The flipper must already contain layouts with the ids videoTab and videoTabSeeAll, since
		// both containers are looked up inside it here.
		this.mainFram = videoTabflipper;
		mContext = context;
		mHandler = handler;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tabContainer = (LinearLayout) mainFram.findViewById(R.id.videoTab);
		seeAllContainer = (LinearLayout) mainFram.findViewById(R.id.videoTabSeeAll);
		// Both caches are created with a size of 250 and handed to every CarouselViewer this tab
		// builds, so clearCache affects all rows at once.
		globalThumbCache = new LruCache<>(250);
		globalFolderThumbCache = new LruCache<>(250);
		
		initAnimation();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selrovik.wdremote.localmedia.views.AbstractTabContent#mediaBrowsingFinished
	 * ()
	 */
	@Override
	public void mediaBrowsingFinished() {
		// Scanning is marked finished even when no category arrived. Only in that case is the
		// loading screen switched to the no-movie message. That screen's views come from
		// showProgress or an earlier empty render; if none were inflated, the exception is caught
		// and logged.
		isScanning = false;
		if (videoCategory == null) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						progressBar.setVisibility(View.GONE);
						backgroundIcon.setVisibility(View.VISIBLE);
						loadingTextTitle.setText(R.string.local_no_movie_title);
						loadingText.setText(R.string.local_no_movie_content);
					} catch (Exception e) {
						Log.e(tag, e.getMessage(), e);
					}
				}
			});
		}
	}

	/**
	 * Builds a fresh empty screen on the UI thread and drops the known category, so later renders
	 * also treat the tab as empty. The views are inflated even when tabContainer is null, but they
	 * are attached only when it exists.
	 */
	@Override
	public void noMediaContent() {
		Log.d(tag, "ViewHasContnt");
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					loadingLayout = (LinearLayout) inflater.inflate(R.layout.local_loading, null);
					loadingTextTitle = (TextView) loadingLayout.findViewById(R.id.loading_text_title);
					loadingText = (TextView) loadingLayout.findViewById(R.id.loading_text);
					backgroundIcon = (ImageView) loadingLayout.findViewById(R.id.background_media_icon);
					backgroundIcon.setImageResource(R.drawable.background_default_icon_video);
					progressBar = (ProgressBar) loadingLayout.findViewById(R.id.progressBar_local);
					videoCategory = null;
					if (tabContainer != null){
						tabContainer.removeAllViews();
						progressBar.setVisibility(View.GONE);
						backgroundIcon.setVisibility(View.VISIBLE);
						loadingTextTitle.setText(R.string.local_no_movie_title);
						loadingText.setText(R.string.local_no_movie_content);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
						layoutParams.gravity = Gravity.CENTER_VERTICAL;
						tabContainer.addView(loadingLayout, layoutParams);
						// Raising both the message and tabContainer keeps the empty screen above
						// the see-all container inside the flipper.
						loadingLayout.bringToFront();
						loadingLayout.setVisibility(View.VISIBLE);
						tabContainer.bringToFront();
					}
				} catch (Exception e) {
					Log.e(tag, "noMediaContent exception ", e);
				}
			}
		});

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selrovik.wdremote.localmedia.views.AbstractTabContent#mediaServerChanged
	 * (com.selrovik.wdremote.model.LocalDevice)
	 */
	@Override
	public void mediaServerChanged(LocalDevice selectedLocalDevice) {
		// Order matters here. clearContent closes the old device's rows and caches before the new
		// device is stored. isScanning is set true, so an empty render before results arrive keeps
		// the spinner instead of the no-movie text. The argument must be non-null because its name
		// is logged.
		clearContent();
		selectedDevice = selectedLocalDevice;
		Log.d(tag, "VideoTabContent  mediaServerChanged " + selectedDevice.getName());
		videoCategory = null;
		isScanning = true;
	}

	@Override
	public void clearContent() {
		// clearData closes rows through the adapter first, then the thumbnails are dropped.
		clearData();
		clearCache();
		videoCategory = null;

	}

	@Override
	public void clearData() {
		// Each carousel row's dialog is closed and its own adapter cleared (passing false) before
		// the MediaAdapter is cleared. The MediaAdapter object is kept, so the next render reuses
		// it through updateData.
		if (adapter != null) {
			List<CarouselViewer> carouselElements = adapter.getListElements();
			if (carouselElements != null) {
				for (CarouselViewer carousel : carouselElements) {
					carousel.closeDialog();
					carousel.getAdapter().clearContent(false);
				}
			}
			adapter.clearContent();
		}

	}

	@Override
	public void removeViews() {
		if (tabContainer != null) {
			tabContainer.removeAllViews();
		}
	}

	@Override
	public void showProgress() {
		// Touches views directly, so it must run on the UI thread with tabContainer set. The
		// layout is added on top of any existing children without removing them.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingLayout = (LinearLayout) inflater.inflate(R.layout.local_loading, null);
		loadingTextTitle = (TextView) loadingLayout.findViewById(R.id.loading_text_title);
		loadingText = (TextView) loadingLayout.findViewById(R.id.loading_text);
		backgroundIcon = (ImageView) loadingLayout.findViewById(R.id.background_media_icon);
		backgroundIcon.setImageResource(R.drawable.background_default_icon_video);
		progressBar = (ProgressBar) loadingLayout.findViewById(R.id.progressBar_local);
		progressBar.setIndeterminate(true);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		tabContainer.addView(loadingLayout, layoutParams);
		loadingLayout.bringToFront();
		loadingLayout.setVisibility(View.VISIBLE);
		tabContainer.bringToFront();
	}

	/**
	 * This method clears the local caches
	 */
	public void clearCache() {
		if (globalThumbCache != null) {
			globalThumbCache.clear();
		}

		if (globalFolderThumbCache != null) {
			globalFolderThumbCache.clear();
		}
	
	}

	@Override
	public void newMediaContentReady(final WDMediaItem mediaItem) {

		// The category is recorded on the calling thread straight away. Browsing its children runs
		// later on the global task queue.
		videoCategory = mediaItem;
		Log.d(tag, "VideoTabContent  newMediaContentReady " + videoCategory.getTitle());
		LocalMediaController.getInstance().getGlobalTaskQueue().addTask(new Runnable() {
			public void run() {
				try {
					// Only the first 30 children (offset 0, count 30) are fetched, so the tab
					// never shows more than 30 rows.
					ArrayList<WDMediaItem> items = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(mediaItem, 0, 30);
					// For device types 11 and 12, the children are shown unfiltered and metadata
					// is built once with a null item. All other types go through the per-child
					// probe below.
					if(LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 11 || LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 12){
						isScanning = false;
						populateVideoTabContent(items);
						if(!mContext.isLowerOS()) MetadataBuilder.getInstance().buildMetadataForAllVideos(mContext, selectedDevice, null);
					}else{
						// Each child is browsed for a single entry, and children that return
						// nothing are dropped. When that first entry is not a directory, the child
						// holds videos directly, so metadata is built for it. For example,
						// children A (holding a folder), B (empty) and C (holding a video) give
						// rows A and C, with metadata built only for C.
						ArrayList<WDMediaItem> filteredITems = new ArrayList<WDMediaItem>();
						for (WDMediaItem item : items) {
							ArrayList<WDMediaItem> tempItems = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(item, 0, 1);
							if (tempItems.size() > 0) {
								filteredITems.add(item);
								if (!tempItems.get(0).isDirectory() && !mContext.isLowerOS()) {
									MetadataBuilder.getInstance().buildMetadataForAllVideos(mContext, selectedDevice, item);
								}
							}
						}
						// isScanning is cleared before rendering, so an empty filtered list shows
						// the no-movie message rather than the spinner.
						isScanning = false;
						populateVideoTabContent(filteredITems);
					}
					

				} catch (Exception e) {
					// On any failure the tab falls back to empty. videoCategory is nulled and an
					// empty list is rendered, which reaches the no-movie branch because isScanning
					// is now false.
					Log.e(tag, e.getMessage(), e);
					isScanning = false;
					videoCategory = null;
					populateVideoTabContent(new ArrayList<WDMediaItem>());
				}

			}
		});

	}

	void populateVideoTabContent() {

	}

	@Override
	public void showSeeAll(final CarouselAdapter adapter, final WDMediaItem item, final Stack<CarouselViewer.BrowsingHistory> bHistory) {
		// rightInAnimation is a shared field, so each call replaces its listener. The grid is
		// attached in onAnimationStart, so it appears as the slide-in begins.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					View convertView = populateGridContent(null, item, 4, true, bHistory);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					rightInAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							try {
								seeAllContainer.addView(convertView, params);
								seeAllContainer.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								Log.e(tag, e.getMessage(), e);
							}

						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
					// Raising seeAllContainer within the flipper makes the grid cover the tab rows
					// during and after the animation.
					mainFram.bringChildToFront(seeAllContainer);
					seeAllContainer.startAnimation(rightInAnimation);
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}
			}
		});

	}

	/**
	 * This method populates the listViews content
	 * 
	 * @param items
	 */
	void populateVideoTabContent(final ArrayList<WDMediaItem> items) {
		// A null list is ignored and leaves isPopulated untouched. Otherwise isPopulated is set on
		// the calling thread before the UI work runs, and old views are removed first so layouts
		// never stack.
		if (items != null) {
			isPopulated = true;
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (tabContainer != null) tabContainer.removeAllViews();
						populateListViewContent(items);
					} catch (Exception e) {
						Log.e(tag, e.getMessage(), e);

					}

				}
			});

		}

	}

	/**
	 * This method updates the contents in the listView
	 * 
	 * @param items
	 */
	private void populateListViewContent(ArrayList<WDMediaItem> items) {
		// The layout is chosen by child count. A null category or an empty list gives the loading
		// or empty screen. One child gives a grid. Two to fourteen give a ScrollView with every
		// row built at once. Fifteen or more give a ListView that builds rows as they scroll in.
		// For example, 14 children give a ScrollView with 14 rows, and 15 give a ListView. This
		// must run on the UI thread with a non-null list.
		if (videoCategory != null && !items.isEmpty()) {
			if (items.size() == 1) {
				try {
					// A lone category skips the carousel rows and is shown directly as a grid.
					View convertView = populateGridContent(null, items.get(0), 4, false, null);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					tabContainer.addView(convertView, params);
				} catch (Exception pe) {
					Log.e(tag, pe.getMessage(), pe);
				}

			} else if (items.size() < 15) {
				ScrollView scrollView = new ScrollView(mContext);
				scrollView.setVerticalFadingEdgeEnabled(true);
				scrollView.setFadingEdgeLength(100);
				scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
				LinearLayout contentview = new LinearLayout(mContext);
				contentview.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				scrollView.addView(contentview, params);
				tabContainer.addView(scrollView, params);
				List<CarouselViewer> list = new ArrayList<CarouselViewer>();
				for (WDMediaItem category : items) {
					// Each category becomes a carousel row that shares this tab's two caches, and
					// mTabView links the row back to this tab.
					CarouselViewer data = new CarouselViewer(mContext, mHandler, category, 4, globalThumbCache, globalFolderThumbCache);
					data.mTabView = this;
					list.add(data);
				}

				// The adapter is created once, with its row height taken from a dimension
				// resource. Later renders only swap its data, so clearData always reaches the
				// current rows.
				if (adapter == null) {
					adapter = new MediaAdapter(list, mContext);
					adapter.setItemHeight((int)mContext.getResources().getDimension(R.dimen.media_content_video_item_height));
				} else {
					adapter.updateData(list);
				}
				// Rows are taken from the adapter without view recycling and added directly, so
				// the ScrollView holds every row, with the footer last.
				for (int i = 0; i < adapter.getCount(); i++) {
					contentview.addView((View) adapter.getView(i, null, null));
				}
				contentview.addView(getFooterView(mContext));

			} else {
				ListView listView = new ListView(mContext);
				// The footer is added before setAdapter and is marked not selectable.
				listView.addFooterView(getFooterView(mContext), null, false);
				listView.setCacheColorHint(Color.TRANSPARENT);
				listView.setVerticalFadingEdgeEnabled(true);
				listView.setFadingEdgeLength(100);
				listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
				listView.setPadding(0, 0, -4, 0);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				tabContainer.addView(listView, params);
				List<CarouselViewer> list = new ArrayList<CarouselViewer>();
				for (WDMediaItem category : items) {
					CarouselViewer data = new CarouselViewer(mContext, mHandler, category, 4, globalThumbCache, globalFolderThumbCache);
					data.mTabView = this;
					list.add(data);
				}

				if (adapter == null) {
					adapter = new MediaAdapter(list, mContext);
					adapter.setItemHeight((int)mContext.getResources().getDimension(R.dimen.media_content_video_item_height));
				} else {
					adapter.updateData(list);
				}
				listView.setOnScrollListener(onScrollListener);
				listView.setAdapter(adapter);
			}
		} else {
			// While isScanning is still true, the indeterminate spinner stays visible because
			// results are still expected; otherwise it is replaced by the no-movie title, text and
			// icon.
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			loadingLayout = (LinearLayout) inflater.inflate(R.layout.local_loading, null);
			loadingText = (TextView) loadingLayout.findViewById(R.id.loading_text);
			loadingTextTitle = (TextView) loadingLayout.findViewById(R.id.loading_text_title);
			backgroundIcon = (ImageView) loadingLayout.findViewById(R.id.background_media_icon);
			backgroundIcon.setImageResource(R.drawable.background_default_icon_video);
			progressBar = (ProgressBar) loadingLayout.findViewById(R.id.progressBar_local);
			if (tabContainer != null) tabContainer.removeAllViews();
			progressBar.setIndeterminate(true);
			if (!isScanning) {
				progressBar.setVisibility(View.GONE);
				backgroundIcon.setVisibility(View.VISIBLE);
				loadingTextTitle.setText(R.string.local_no_movie_title);
				loadingText.setText(R.string.local_no_movie_content);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			tabContainer.addView(loadingLayout, layoutParams);
			loadingLayout.bringToFront();
			loadingLayout.setVisibility(View.VISIBLE);
			tabContainer.bringToFront();
		}
		// Runs after every branch, including the empty one, so the DMS selector is re-enabled
		// whatever was rendered.
		LocalMediaController.getInstance().enableDmsSelector(true, true);
	}

}
