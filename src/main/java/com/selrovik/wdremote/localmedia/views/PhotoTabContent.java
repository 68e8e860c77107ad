/*
 * Builds the photo tab of the local-media screen from a media server's browse results. A new root
 * item arrives through newMediaContentReady. populatePhotoTabContent() then queues a background
 * browse in initPhotoView, and hands the result back through populatePhotoTabContent(items). On
 * the UI thread, populateListViewContent lays it out as one grid, a scrolling column of carousels,
 * or a ListView of carousels. When there is nothing to show, the local_loading panel is inflated
 * as either a spinner or a "no photo" message, chosen by isScanning. The fields mediaItem,
 * isPopulated and isScanning are shared between the UI thread and the queued task, and
 * clearContent resets them along with the adapter and both thumbnail caches.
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
import java.util.List;
import java.util.Stack;

public class PhotoTabContent extends AbstractTabContent {

    private static final String tag = PhotoTabContent.class.getName();
    private ImageView backgroundIcon;
    private TextView loadingTextTitle;
    /**
     * Root item of the current server's photo content; null means there is nothing to browse, so
     * populatePhotoTabContent() draws nothing and mediaBrowsingFinished shows the "no photo" text.
     */
    private WDMediaItem mediaItem;
    private TextView loadingText;
    /**
     * Created on the first multi-category layout and refilled through updateData afterwards;
     * clearData empties it but keeps the instance.
     */
    private MediaAdapter adapter;
    private ProgressBar progressBar;
    /**
     * The loading panel and its four child-view fields are reassigned together each time a
     * placeholder is inflated, so they refer to the latest panel, which mediaBrowsingFinished
     * edits in place.
     */
    private LinearLayout loadingLayout;

   /*
   * This class is using for populate the photo dynamic content.
   * */

    public PhotoTabContent(MainControlActivity mContext, Handler mHandler, FrameLayout mainFram) {
        // Looks up the tab and see-all containers inside mainFram, so mainFram must already hold
        // views with those ids. Both caches are built with 250 and are passed to every carousel
        // this tab creates.
        this.mainFram = mainFram;
        this.mContext = mContext;
        this.mHandler = mHandler;
        tabContainer = (LinearLayout) mainFram.findViewById(R.id.photoTab);
        seeAllContainer = (LinearLayout) mainFram.findViewById(R.id.photoTabSeeAll);
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        globalThumbCache = new LruCache<>(250);
        globalFolderThumbCache = new LruCache<>(250);
        initAnimation();
    }

    /**
     * Posts to the UI thread and replaces whatever the tab shows with a fresh "no photo" panel.
     * mediaItem is cleared inside the posted task, so a later populatePhotoTabContent() does not
     * browse until newMediaContentReady supplies a new item.
     */
    @Override
    public void noMediaContent() {
        Log.d(tag, "Photo noMediaContent");
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    loadingLayout = (LinearLayout) inflater.inflate(
                            R.layout.local_loading, null);
                    loadingTextTitle = (TextView) loadingLayout
                            .findViewById(R.id.loading_text_title);
                    loadingText = (TextView) loadingLayout.findViewById(R.id.loading_text);
                    backgroundIcon = (ImageView) loadingLayout
                            .findViewById(R.id.background_media_icon);
                    backgroundIcon.setImageResource(R.drawable.background_default_icon_photo);
                    progressBar = (ProgressBar) loadingLayout
                            .findViewById(R.id.progressBar_local);
                    mediaItem = null;
                    // The panel fields are reassigned even when tabContainer is null; only the
                    // display step is skipped.
                    if (tabContainer != null) {
                        tabContainer.removeAllViews();
                        progressBar.setVisibility(View.GONE);
                        backgroundIcon.setVisibility(View.VISIBLE);
                        loadingTextTitle.setText(R.string.local_no_photo_title);
                        loadingText.setText(R.string.local_no_photo_content);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        layoutParams.gravity = Gravity.CENTER_VERTICAL;
                        tabContainer.addView(loadingLayout, layoutParams);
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

    /**
     * Acts only when no content item is set. It inflates nothing and edits the panel last inflated
     * by showProgress, noMediaContent or the empty branch of populateListViewContent, turning a
     * spinner into the "no photo" message. If no panel exists yet, the exception is caught and
     * logged.
     */
    @Override
    public void mediaBrowsingFinished() {
        if (mediaItem == null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressBar.setVisibility(View.GONE);
                        backgroundIcon.setVisibility(View.VISIBLE);
                        loadingTextTitle.setText(R.string.local_no_photo_title);
                        loadingText.setText(R.string.local_no_photo_content);
                    } catch (Exception e) {
                        Log.e(tag, e.getMessage(), e);
                    }

                }
            });
        }
    }

    /**
     * clearContent runs first; device must be non-null because its name is read for the log line.
     */
    @Override
    public void mediaServerChanged(LocalDevice device) {
        clearContent();
        Log.d(tag, "photoTabContent  mediaServerChanged " + device.getName());
        mediaItem = null;
    }

    /**
     * Only records the item and marks a scan as running; nothing is drawn until
     * populatePhotoTabContent() is called. While isScanning is true, an empty layout shows a
     * spinner instead of the "no photo" text.
     */
    @Override
    public void newMediaContentReady(WDMediaItem newContent) {
        mediaItem = newContent;
        Log.d(tag, "photoTabContent  newMediaContentReady " + newContent.getTitle());
        isScanning = true;

    }

    /**
     * Runs on the global task queue, off the UI thread. It asks for 30 children of mediaItem
     * starting at index 0. For device types 11 and 12 these are used as returned; otherwise each
     * category is browsed for one child and dropped if none comes back. Example: 3 categories with
     * one empty give 2 items, which take the ScrollView layout.
     */
    private void initPhotoView() {
        LocalMediaController.getInstance().getGlobalTaskQueue().addTask(new Runnable() {

            @Override
            public void run() {
                try {
                    ArrayList<WDMediaItem> categories = LocalMediaBrowserBuilder
                            .getLocalMediaBrowser(null).startFolderBrowsing(mediaItem, 0, 30);
                    if (LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 11
                            || LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 12) {
                        // isScanning is cleared before populating so that an empty result shows
                        // the "no photo" message rather than the spinner.
                        isScanning = false;
                        populatePhotoTabContent(categories);
                    } else {
                        // Keep only folders that contain at least one item
                        ArrayList<WDMediaItem> filteredITems = new ArrayList<WDMediaItem>();
                        // One extra browse request per category, made one after another inside
                        // this task.
                        for (WDMediaItem item : categories) {
                            ArrayList<WDMediaItem> temp = LocalMediaBrowserBuilder
                                    .getLocalMediaBrowser(null).startFolderBrowsing(item, 0, 1);
                            if (temp.size() > 0) {
                                filteredITems.add(item);
                            }

                        }
                        isScanning = false;
                        populatePhotoTabContent(filteredITems);
                    }

                } catch (Exception e) {
                    // An empty list is posted so the "no photo" panel appears. isPopulated is
                    // reset only after that call, because populatePhotoTabContent(items) sets it
                    // to true; the reset lets a later populatePhotoTabContent() retry the browse.
                    Log.e(tag, e.getMessage(), e);
                    isScanning = false;
                    populatePhotoTabContent(new ArrayList<WDMediaItem>());
                    isPopulated = false;
                }

            }

        });
    }

    /**
     * A full reset means the next content is drawn only after both newMediaContentReady and
     * populatePhotoTabContent() are called again.
     */
    @Override
    public void clearContent() {
        clearData();
        isPopulated = false;
        mediaItem = null;
        clearCache();
    }

    /**
     * Does nothing before the first multi-category layout, when adapter is still null. The
     * carousels are read from the list adapter, so each one's dialog is closed and its own adapter
     * cleared before adapter.clearContent() runs.
     */
    @Override
    public void clearData() {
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

    /**
     * Adds a new loading panel with an indeterminate spinner on top of the tab, and it becomes the
     * panel that mediaBrowsingFinished later edits. It changes views directly, so it must run on
     * the UI thread, and tabContainer must be non-null.
     */
    @Override
    public void showProgress() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadingLayout = (LinearLayout) inflater.inflate(R.layout.local_loading, null);
        loadingTextTitle = (TextView) loadingLayout.findViewById(R.id.loading_text_title);
        loadingText = (TextView) loadingLayout.findViewById(R.id.loading_text);
        backgroundIcon = (ImageView) loadingLayout.findViewById(R.id.background_media_icon);
        backgroundIcon.setImageResource(R.drawable.background_default_icon_photo);
        progressBar = (ProgressBar) loadingLayout.findViewById(R.id.progressBar_local);
        progressBar.setIndeterminate(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        tabContainer.addView(loadingLayout, layoutParams);
        loadingLayout.bringToFront();
        loadingLayout.setVisibility(View.VISIBLE);
        tabContainer.bringToFront();
    }

    /**
     * Both caches are the instances handed to every carousel, so clearing them here affects all
     * carousels of this tab.
     */
    public void clearCache() {
        if (globalThumbCache != null) {
            globalThumbCache.clear();
        }
        if (globalFolderThumbCache != null) {
            globalFolderThumbCache.clear();
        }
    }

    /**
     * Entry point for showing the tab. It first clears the global and thumbnail task queues, and
     * for device types 11 and 12 the network queue too. A browse starts only when isPopulated is
     * false; clearContent or a failed browse resets that flag. With no mediaItem, the queues are
     * still cleared but nothing is drawn.
     */
    void populatePhotoTabContent() {
        LocalMediaController.getInstance().getGlobalTaskQueue().clearTaskQueue();
        LocalMediaController.getInstance().getThumbnailTaskQueue().clearTaskQueue();
        if (LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 11
                || LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 12) {
            NetworkHelper.getNetworkHelper().clearWDTVNetworkQueue();
        }
        if (!isPopulated && mediaItem != null) {
            initPhotoView();
            // Set right after queuing, before the task runs, so a second call while the browse is
            // pending does not queue another.
            isPopulated = true;
        }
    }

    /**
     * Builds the full grid for the chosen item, with its browsing history, and slides
     * seeAllContainer in over the tab.
     */
    @Override
    public void showSeeAll(final CarouselAdapter adapter, final WDMediaItem mCrurrentMediaItem,
            final Stack<CarouselViewer.BrowsingHistory> bHistory) {
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final View convertView = populateGridContent(null, mCrurrentMediaItem, 2, true,
                        bHistory);
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                // setAnimationListener replaces the listener on the shared rightInAnimation, so
                // each call attaches only its own grid. The grid is added when the slide starts,
                // not before.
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
                // Brought to the front before the animation starts so the sliding container draws
                // above the tab content.
                mainFram.bringChildToFront(seeAllContainer);
                seeAllContainer.startAnimation(rightInAnimation);
            }
        });

    }

    void populatePhotoTabContent(final ArrayList<WDMediaItem> items) {
        // A null list leaves the tab untouched and isPopulated unchanged. An empty list still
        // rebuilds the views, and the "no photo" panel is then shown.
        if (items != null) {
            // Set on the calling thread before the layout is posted, so the flag is already true
            // even if the posted layout later throws.
            isPopulated = true;
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (tabContainer != null) {
                            // Old children, including any loading panel, are removed first so each
                            // result replaces the previous layout instead of stacking on it.
                            tabContainer.removeAllViews();
                        }
                        populateListViewContent(items);
                    } catch (Exception e) {
                        Log.e(tag, e.getMessage(), e);
                    }

                }
            });
        }
    }

    /**
     * Picks the layout by item count: 1 item becomes a single full-size grid, and 2 to 14 become a
     * ScrollView column with every row built at once. 15 or more go into a ListView whose adapter
     * builds rows as they scroll. Example: 10 categories take the ScrollView branch and 20 take
     * the ListView branch. A null mediaItem or an empty list falls to the placeholder.
     */
    private void populateListViewContent(final ArrayList<WDMediaItem> items) {
        if (mediaItem != null && !items.isEmpty()) {
            if(items.size()==1){
                // The single category fills the tab as a grid with no browsing history; no
                // carousel is made and the adapter is left untouched.
                final View convertView = populateGridContent(null, items.get(0), 2, false, null);
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                tabContainer.addView(convertView, params);
            }else if(items.size()<15){
                ScrollView scrollview = new ScrollView(mContext);
                scrollview.setVerticalFadingEdgeEnabled(true);
                scrollview.setFadingEdgeLength(100);
                
                scrollview.setOverScrollMode(View.OVER_SCROLL_NEVER);
                LinearLayout contentview = new LinearLayout(mContext);
                contentview.setOrientation(LinearLayout.VERTICAL);
                
                
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                
                scrollview.addView(contentview, params);
                tabContainer.addView(scrollview, params);
                
                List<CarouselViewer> list = new ArrayList<CarouselViewer>();
                for (WDMediaItem category : items) {

                    // Each carousel shares the tab's two thumbnail caches and points back to this
                    // tab through mTabView, in both multi-item branches.
                    CarouselViewer data = new CarouselViewer(mContext, mHandler, category, 2,
                            globalThumbCache, globalFolderThumbCache);
                    data.mTabView = this;
                    list.add(data);
                }
                // Creating only on first use and refilling otherwise keeps one adapter across
                // switches between the ScrollView and ListView layouts.
                if (adapter == null) {
                    adapter = new MediaAdapter(list, mContext);
                } else {
                    adapter.updateData(list);
                }

                // Rows are made without a convertView or parent, one per carousel, in list order;
                // the footer is appended after them.
                for( int i=0; i < adapter.getCount(); i++ ){
                    contentview.addView (adapter.getView(i, null, null));
                }
                contentview.addView(getFooterView( mContext)); // add footer
            }else{
                ListView listView = new ListView(mContext);
                // The footer is attached before setAdapter and is marked not selectable by the
                // false argument.
                listView.addFooterView(getFooterView( mContext), null, false);
                listView.setCacheColorHint(Color.TRANSPARENT);
                listView.setVerticalFadingEdgeEnabled(true);
                listView.setFadingEdgeLength(100);
                listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                listView.setPadding(0, 0, -4, 0);
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                tabContainer.addView(listView, params);

                List<CarouselViewer> list = new ArrayList<CarouselViewer>();
                for (WDMediaItem category : items) {

                    CarouselViewer data = new CarouselViewer(mContext, mHandler, category, 2,
                            globalThumbCache, globalFolderThumbCache);
                    data.mTabView = this;
                    list.add(data);
                }
                if (adapter == null) {
                    adapter = new MediaAdapter(list, mContext);
                } else {
                    adapter.updateData(list);
                }
                listView.setOnScrollListener( onScrollListener );
                listView.setAdapter(adapter);
            }
        } else {

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadingLayout = (LinearLayout) inflater.inflate(R.layout.local_loading, null);
            loadingTextTitle = (TextView) loadingLayout.findViewById(R.id.loading_text_title);
            loadingText = (TextView) loadingLayout.findViewById(R.id.loading_text);
            backgroundIcon = (ImageView) loadingLayout.findViewById(R.id.background_media_icon);
            backgroundIcon.setImageResource(R.drawable.background_default_icon_photo);
            progressBar = (ProgressBar) loadingLayout.findViewById(R.id.progressBar_local);
            // Reached when content was cleared while the browse was running, or when no category
            // was found. The placeholder is shown in place of stale categories.
            mediaItem = null;
            if (tabContainer != null) {
                tabContainer.removeAllViews();
            }
            progressBar.setIndeterminate(true);
            // The spinner stays while isScanning is true, meaning a browse for new content is
            // still running; otherwise the "no photo" icon and texts are shown.
            if (!isScanning) {
                progressBar.setVisibility(View.GONE);
                backgroundIcon.setVisibility(View.VISIBLE);
                loadingTextTitle.setText(R.string.local_no_photo_title);
                loadingText.setText(R.string.local_no_photo_content);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            tabContainer.addView(loadingLayout, layoutParams);
            loadingLayout.bringToFront();
            loadingLayout.setVisibility(View.VISIBLE);
            tabContainer.bringToFront();
        }
        // Runs after every branch, including the placeholder, but is skipped if any step above
        // throws, since the posting runnable catches the exception.
        LocalMediaController.getInstance().enableDmsSelector(true, true);
    }
}
