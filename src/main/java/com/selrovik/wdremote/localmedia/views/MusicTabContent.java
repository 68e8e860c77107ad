/*
 * Fills the music tab from a media server's music category. newMediaContentReady stores the
 * category and marks a scan as running; populateMusicTabContent() then clears pending queue work
 * and, at most once per population, queues initMusicView, which browses the category's child
 * folders on the global task queue and passes them to populateMusicTabContent(items) for layout on
 * the UI thread. populateListViewContent picks a layout by folder count, or shows a loading panel
 * whose spinner or "no music" text depends on isScanning. musicCategory, isPopulated and
 * isScanning are the shared state; clearContent and mediaServerChanged reset them. showSeeAll
 * slides a full grid for one folder into the see-all container.
 */
package com.selrovik.wdremote.localmedia.views;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.views.adapter.CarouselAdapter;
import com.selrovik.wdremote.localmedia.views.adapter.MediaAdapter;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class MusicTabContent extends AbstractTabContent{

	private static final String tag = MusicTabContent.class.getName();

	/**
	 * Root music item from newMediaContentReady; null means there is nothing to browse, so
	 * populateMusicTabContent() returns early and populateListViewContent shows the empty panel.
	 */
	private WDMediaItem musicCategory;
	/**
	 * The loading panel is inflated again each time it is shown, and these view fields are
	 * repointed to the newest copy.
	 */
	private LinearLayout loadingLayout;
	private ProgressBar progressBar;
	private TextView loadingText;
	private TextView loadingTextTitle;
	private ImageView backgroundIcon;
	/**
	 * Created on the first population with two or more folders and reused through updateData
	 * afterwards; clearData walks its carousels.
	 */
	private MediaAdapter adapter;

	public MusicTabContent(MainControlActivity context, Handler handler, FrameLayout musicTabFlipper){
		mainFram = musicTabFlipper;
		mContext = context;
		mHandler = handler;
		tabContainer = (LinearLayout) mainFram.findViewById(R.id.musicTab);
		seeAllContainer = (LinearLayout) mainFram.findViewById(R.id.musicTabSeeAll);
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both caches hold up to 250 entries and are handed to every CarouselViewer, so all
		// carousels in this tab share thumbnails until clearCache empties them.
		globalThumbCache = new LruCache<>(250);
		globalFolderThumbCache = new LruCache<>(250);
		initAnimation();
	}

	@Override
	public void noMediaContent() {
		Log.d(tag, "music noMediaContent");
		// The panel is built inside a runnable posted to the UI thread, since it adds and removes
		// views.
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try{
					loadingLayout = (LinearLayout) inflater.inflate(R.layout.local_loading, null);
					loadingTextTitle = (TextView) loadingLayout.findViewById(R.id.loading_text_title);
					loadingText = (TextView) loadingLayout.findViewById(R.id.loading_text);
					backgroundIcon = (ImageView) loadingLayout.findViewById(R.id.background_media_icon);
					backgroundIcon.setImageResource(R.drawable.background_default_icon_music);
					progressBar = (ProgressBar) loadingLayout.findViewById(R.id.progressBar_local);
					// Dropping the category makes a later populateMusicTabContent() return early
					// until newMediaContentReady supplies a new one.
					musicCategory = null;
					if(tabContainer != null){
						tabContainer.removeAllViews();
						progressBar.setVisibility(View.GONE);
						backgroundIcon.setVisibility(View.VISIBLE);
						loadingTextTitle.setText(R.string.local_no_music_title);
						loadingText.setText(R.string.local_no_music_content);
						LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						layoutParams.gravity = Gravity.CENTER_VERTICAL;
						tabContainer.addView(loadingLayout, layoutParams);
						loadingLayout.bringToFront();
						loadingLayout.setVisibility(View.VISIBLE);
						tabContainer.bringToFront();
					}
				} catch(Exception e){
					Log.e(tag, "noMediaContent exception ",e);
				}
			}
		});

	}

	@Override
	public void mediaBrowsingFinished() {
		// Only when no category has arrived does the end of browsing switch the current loading
		// panel from its spinner to the "no music" text.
		if(musicCategory == null){
			mContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					backgroundIcon.setVisibility(View.VISIBLE);
					loadingTextTitle.setText(R.string.local_no_music_title);
					loadingText.setText(R.string.local_no_music_content);
				}
			});

		}
	}

	@Override
	public void mediaServerChanged(LocalDevice selectedDevice) {
		// clearContent already nulls musicCategory and isPopulated, so the next populate call
		// browses the new server from scratch.
		clearContent();
		Log.d(tag, "musicTabContent  mediaServerChanged "+selectedDevice.getName());
		musicCategory = null;

	}

	@Override
	public void newMediaContentReady(WDMediaItem mediaItem) {
		musicCategory = mediaItem;
		Log.d(tag, "musicTabContent  newMediaContentReady "+musicCategory.getTitle());
		// isScanning stays true until initMusicView has finished browsing; while true, an empty
		// result keeps the spinner rather than showing "no music".
		isScanning = true;
	}

	/**
	 * Browses the music category on the task queue and shows its child folders.
	 * On servers other than WDTV devices, folders without content are left out.
	 */
	private void initMusicView() {
			
		LocalMediaController.getInstance().getGlobalTaskQueue().addTask(new Runnable(){
			@Override
			public void run() {
				try{
					// Runs on the global task queue thread; the category is browsed with the range
					// 0, 30.
					ArrayList<WDMediaItem> items = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(musicCategory,0,30);
					// For device types 11 and 12 the folders are shown exactly as returned.
					if(LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 11 ||
							LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 12){
						isScanning = false;
						populateMusicTabContent(items);
					} else {
						ArrayList<WDMediaItem> filteredITems = new ArrayList<WDMediaItem>();
						Iterator<WDMediaItem> iterator = items.iterator();
						// Each folder is browsed again asking for one child and kept only if that
						// returns anything, so N folders cost N + 1 browse calls on this thread.
						while(iterator.hasNext()){
							WDMediaItem item = iterator.next();
							ArrayList<WDMediaItem> list = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(item,0,1);
							if(list.size() > 0){
								filteredITems.add(item);
							}
						}
						// Cleared before populating so that an empty filtered list shows the "no
						// music" text instead of a spinner.
						isScanning = false;
						populateMusicTabContent(filteredITems);
					}

				} catch(Exception e){
					Log.e(tag,e.getMessage(),e);
					isScanning = false;
					// On any failure an empty list is shown, which puts up the "no music" panel.
					populateMusicTabContent(new ArrayList<WDMediaItem>());
					// populateMusicTabContent(items) has just set isPopulated to true; resetting
					// it lets the next populateMusicTabContent() call try the browse again.
					isPopulated = false;
				}
			}
		});
	}

	@Override
	public void clearContent() {
		clearData();
		isPopulated = false;
		musicCategory = null;
		// Thumbnails are dropped too, so a new server never reuses the old server's images.
		clearCache();
	}

	public void clearCache(){
		if(globalThumbCache != null){
			globalThumbCache.clear();
		}
		if(globalFolderThumbCache != null){
			globalFolderThumbCache.clear();
		}
	}

	@Override
	public void clearData() {
		// Each carousel's dialog is closed and its adapter cleared before the tab adapter itself;
		// the views stay in the container until removeViews.
		if(adapter != null){
			List<CarouselViewer> carouselElements = adapter.getListElements();
			if(carouselElements != null){
				Iterator<CarouselViewer> iterator = carouselElements.iterator();
				while(iterator.hasNext()){
					CarouselViewer carousel = iterator.next();
					carousel.closeDialog();
					carousel.getAdapter().clearContent(false);
				}
			}
			adapter.clearContent();
		}
	}

	@Override
	public void removeViews() {
		if(tabContainer != null){
			tabContainer.removeAllViews();
		}

	}

	@Override
	public void showProgress() {
		// Adds an indeterminate spinner panel on top of whatever tabContainer already holds,
		// without removing it; tabContainer must be non-null here.
		loadingLayout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.local_loading, null);
		loadingTextTitle = (TextView) loadingLayout.findViewById(R.id.loading_text_title);
		loadingText = (TextView) loadingLayout.findViewById(R.id.loading_text);
		backgroundIcon = (ImageView) loadingLayout.findViewById(R.id.background_media_icon);
		backgroundIcon.setImageResource(R.drawable.background_default_icon_music);
		progressBar = (ProgressBar) loadingLayout.findViewById(R.id.progressBar_local);
		progressBar.setIndeterminate(true);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		tabContainer.addView(loadingLayout, layoutParams);
		loadingLayout.bringToFront();
		loadingLayout.setVisibility(View.VISIBLE);
		tabContainer.bringToFront();

	}

	void populateMusicTabContent(){
		// Pending browse and thumbnail tasks are dropped on every call, even when the tab is
		// already populated and nothing new gets queued.
		LocalMediaController.getInstance().getGlobalTaskQueue().clearTaskQueue();
		LocalMediaController.getInstance().getThumbnailTaskQueue().clearTaskQueue();
		if(LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 11 ||
				LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 12){
			// For device types 11 and 12 the network helper's WDTV request queue is emptied as
			// well.
			NetworkHelper.getNetworkHelper().clearWDTVNetworkQueue();
		}
		if(isPopulated || musicCategory == null){
			return;
		} 
		initMusicView();
		// Set before the queued task runs so that repeated calls meanwhile do not queue a second
		// browse.
		isPopulated = true;
	}

	@Override
	public void showSeeAll(CarouselAdapter adapter, final WDMediaItem mCrurrentMediaItem, final Stack<CarouselViewer.BrowsingHistory> bHistory){
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Built on the UI thread from the clicked item and its browsing history,
					// before the slide animation starts.
					final View convertView = populateGridContent(null, mCrurrentMediaItem, 1, true, bHistory);
					final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					// The listener is replaced on each call; the grid is added when the animation
					// starts, so it appears as the slide begins.
					rightInAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							try{
								seeAllContainer.addView(convertView, params);
								seeAllContainer.setVisibility(View.VISIBLE);
							} catch(Exception ex){
								Log.e(tag, ex.getMessage(),ex);
							}

						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
					// Brought to the front before animating so the sliding grid is drawn over the
					// tab content.
					mainFram.bringChildToFront(seeAllContainer);
					seeAllContainer.startAnimation(rightInAnimation);
				} catch(Exception ex){
					Log.e(tag, ex.getMessage(),ex);
				}
			}
		});
	}

	/**
	 * populate the content according to current media item
	 */
	void populateMusicTabContent(final ArrayList<WDMediaItem> items) {
		// A null list is ignored and leaves the current views and isPopulated unchanged.
		if(items != null){
			isPopulated = true;
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						if(tabContainer != null){
							tabContainer.removeAllViews(); // remove the progress bar
						}
						populateListViewContent(items);
					} catch(Exception e){
						Log.e(tag, e.getMessage(),e);
					}
				}
			});
		}		
	}

	private void populateListViewContent(final ArrayList<WDMediaItem> items){
		// Example: one folder becomes a single grid, 2 to 14 folders become carousels in a
		// ScrollView, and 15 or more become a ListView.
		if(musicCategory != null && !items.isEmpty()){
			if(items.size() == 1){
				try{
					View convertView = populateGridContent(null, items.get(0),1,false,null);
					LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					tabContainer.addView(convertView,params);
				} catch(Exception pe){
					Log.e(tag, pe.getMessage(),pe);
				}
			} else if(items.size() < 15){
				// Short lists build every carousel view up front with no recycling, inside a
				// scroll view with a 100-pixel fading edge.
				final ScrollView scrollView = new ScrollView(mContext);
				scrollView.setVerticalFadingEdgeEnabled(true);
				scrollView.setFadingEdgeLength(100);
				scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
				final LinearLayout contentview = new LinearLayout(mContext);
				contentview.setOrientation(LinearLayout.VERTICAL);
				final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				scrollView.addView(contentview, params);
				tabContainer.addView(scrollView, params);
				List<CarouselViewer> list = new ArrayList<CarouselViewer>();
				Iterator<WDMediaItem> iterator = items.iterator();
				while(iterator.hasNext()){
					WDMediaItem category = iterator.next();
					CarouselViewer data = new CarouselViewer(mContext, mHandler, category, 1, globalThumbCache, globalFolderThumbCache);
					data.mTabView = this;
					list.add(data);
				}		
				if(adapter == null){
					adapter = new MediaAdapter(list, mContext);
				} else {
					adapter.updateData(list);
				}
				// Each row is inflated by calling the adapter directly with no convertView and no
				// parent.
				for (int i = 0; i < adapter.getCount(); i++) {
					contentview.addView( adapter.getView( i, null, null ) );

				}
				// The footer goes after the last carousel so it scrolls with the content.
				contentview.addView( getFooterView(mContext) );
			} else {
				final ListView listView = new ListView(mContext);	
				// The footer is added before setAdapter and is not selectable.
				listView.addFooterView(getFooterView(mContext), null, false);
				// A transparent cache colour hint lets the background show through while the list
				// scrolls.
				listView.setCacheColorHint(0);
				listView.setVerticalFadingEdgeEnabled(true);
				listView.setFadingEdgeLength(100);
				listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				tabContainer.addView(listView, params);
				List<CarouselViewer> list = new ArrayList<CarouselViewer>();
				Iterator<WDMediaItem> iterator = items.iterator();
				while(iterator.hasNext()){
					WDMediaItem category = iterator.next();
					CarouselViewer data = new CarouselViewer(mContext, mHandler, category, 1, globalThumbCache, globalFolderThumbCache);
					data.mTabView = this;
					list.add(data);
				}		
				if(adapter == null){
					adapter = new MediaAdapter(list, mContext);
				} else {
					adapter.updateData(list);
				}
				// Long lists recycle carousel rows through the adapter, and scroll events go to
				// the shared onScrollListener.
				listView.setOnScrollListener(onScrollListener);
				listView.setAdapter(adapter);
			}
		} else{
			// With no category or no folders the tab shows the loading panel. Whether it shows a
			// spinner or the "no music" text depends on isScanning.
			loadingLayout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.local_loading, null);
			loadingTextTitle = (TextView) loadingLayout.findViewById(R.id.loading_text_title);
			loadingText = (TextView) loadingLayout.findViewById(R.id.loading_text);
			backgroundIcon = (ImageView) loadingLayout.findViewById(R.id.background_media_icon);
			backgroundIcon.setImageResource(R.drawable.background_default_icon_music);
			progressBar = (ProgressBar) loadingLayout.findViewById(R.id.progressBar_local);
			// Cleared so later populate calls stop early until a new category arrives.
			musicCategory = null;
			if(tabContainer != null){
				tabContainer.removeAllViews();
			}
			progressBar.setIndeterminate(true);
			if(!isScanning){
				progressBar.setVisibility(View.GONE);
				backgroundIcon.setVisibility(View.VISIBLE);
				loadingTextTitle.setText(R.string.local_no_music_title);
				loadingText.setText(R.string.local_no_music_content);
			}
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			tabContainer.addView(loadingLayout, layoutParams);
			loadingLayout.bringToFront();
			loadingLayout.setVisibility(View.VISIBLE);
			tabContainer.bringToFront();
		}
		// The server selector is re-enabled after every layout path, including the empty panel.
		LocalMediaController.getInstance().enableDmsSelector(true,true);

	}	
}
