/*
 * Base for the local-media tabs. Subclasses clear and refill their own content, while this class
 * holds the shared activity, inflater, animations, thumbnail caches and image loader, and builds a
 * "see all" grid page. populateGridContent inflates a grid and sets its column count by device
 * type. It wires a GridViewer to the adapter, breadcrumb, progress bar and pull-to-refresh grid,
 * and routes taps to folder browsing or to the activity's music, photo and video players. The
 * scroll listener pauses the shared image loader and sets an app-wide busy flag while the list
 * moves. initAnimation must run before closeSeeAll, because the slide-out's end callback empties
 * and hides the see-all container.
 */
package com.selrovik.wdremote.localmedia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.views.adapter.CarouselAdapter;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.ui.widget.Navigation;
import com.selrovik.wdremote.ui.widget.pulltorefresh.PullToRefreshGridView;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.Log;

import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractTabContent {
    private static final String tag = "AbstractTabContent";

    public static interface IFolderBrowsingFinishHandler {
        void onBrowsingFinish();
    }

    public boolean isScanning = true;

    /*
     * Each tab implementation manages its own content and views
     */
    abstract public void clearContent();

    abstract public void clearData();

    abstract public void removeViews();

    abstract public void showProgress();

    /**
     * Browsing-event hooks that do nothing by default; subclasses override only the ones they
     * react to.
     */
    public void mediaServerChanged(LocalDevice ld) {

    }

    public void newMediaContentReady(WDMediaItem item) {

    };

    public void noMediaContent() {

    }

    /**
     * Passed into every GridViewer that populateGridContent builds, so subclasses must assign it
     * first.
     */
    protected Handler mHandler;

    public void mediaBrowsingFinished() {

    }

    /**
     * Must be set before initAnimation, toPixel callers or populateGridContent run; closeSeeAll
     * also uses it for runOnUiThread.
     */
    protected MainControlActivity mContext;

    protected LayoutInflater inflater;

    protected Animation rightOutAnimation;

    protected Animation rightInAnimation;

    protected Animation fadeInAnimation;

    protected Animation fadeOutAnimation;

    protected boolean isPopulated;

    /**
     * Holds both tabContainer and seeAllContainer; closing see-all brings tabContainer back to the
     * front.
     */
    protected FrameLayout mainFram;

    protected LinearLayout tabContainer;

    protected LinearLayout seeAllContainer;

    protected final int staticListCount = 15;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * The same AtomicBoolean instance the application hands out, so changes made by the scroll
     * listener are seen by every holder.
     */
    protected AtomicBoolean isListViewScrolling = WdRemoteApplication.getInstance()
            .getBusyStatus();

    /**
     * Loads only the slide pair; the fade animations are not assigned here.
     */
    protected void initAnimation() {

        rightInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_left_in);
        rightOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_right_out);

        rightOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Teardown waits for the slide-out to end, so the see-all page stays visible while
                // it animates away; exceptions such as unassigned containers are only logged.
                try {
                    seeAllContainer.removeAllViews();
                    seeAllContainer.setVisibility(View.GONE);
                    mainFram.bringChildToFront(tabContainer);
                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }
        });
    }

    protected LruCache<String, Bitmap> globalThumbCache;

    protected LruCache<Integer, CarouselAdapter.StyleEntry> globalFolderThumbCache;

    public int toPixel(Context context) {
        // The value from getDimension is treated as dp and scaled by display density, then 15 is
        // subtracted: 48 on a density-2.0 screen gives 96 - 15 = 81.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                context.getResources().getDimension(R.dimen.local_media_tab_close_hight),
                context.getResources().getDisplayMetrics()) - 15;
    }

    public TextView getFooterView(Context context) {

        // Empty full-width TextView whose height is toPixel(context), given AbsListView layout
        // params so it fits as a list footer.
        TextView tv = new TextView(context);

        tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, toPixel(context)));

        return tv;
    }

    /**
     * Does nothing by default; subclasses that open a see-all page override it.
     */
    public void showSeeAll(CarouselAdapter adapterList, final WDMediaItem folder,
            Stack<CarouselViewer.BrowsingHistory> bHistory) {

    }

    public void closeSeeAll() {

        // Posts to the UI thread to start the animation; the removal and hiding happen in the
        // listener that initAnimation installed on rightOutAnimation.
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    seeAllContainer.startAnimation(rightOutAnimation);
                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }
        });

    }

    protected AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // These positions count header and footer rows, while the count compared against them
            // comes from the wrapped adapter when the view has headers or footers.
            int firstPostion = view.getFirstVisiblePosition();
            int lastPostion = view.getLastVisiblePosition();
            ListAdapter adapter = view.getAdapter();

            if (adapter instanceof HeaderViewListAdapter) {
                // Assumes the wrapped adapter is a BaseAdapter; another type throws
                // ClassCastException here.
                adapter = (BaseAdapter) ((HeaderViewListAdapter) view.getAdapter())
                        .getWrappedAdapter();
            }
            switch (scrollState) {
            // 当不滚动时
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    Log.d(tag, "scroll stop" + " firstVisiblePosition: "
                            + view.getFirstVisiblePosition()
                            + " lastVisiblePosition : " + view.getLastVisiblePosition());
                    // Clears the shared busy flag and lets the image loader resume queued loads.
                    isListViewScrolling.set(false);
                    imageLoader.resume();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    Log.d(tag, "onScrolling");

                    // Pauses only when the first visible position is not 0 and the last is not the
                    // adapter count; with 30 items, scrolling while 0–8 show keeps loading on,
                    // while 9–17 pauses it. This branch clears nothing, so an earlier pause lasts
                    // until idle.
                    if (firstPostion == 0 || lastPostion == adapter.getCount()) {
                    } else {
                        isListViewScrolling.set(true);
                        imageLoader.pause();
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    Log.d(tag, "onFling");
                    // Same pause rule as touch scrolling.
                    if (firstPostion == 0 || lastPostion == adapter.getCount()) {
                    } else {
                        isListViewScrolling.set(true);
                        imageLoader.pause();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }
    };

    protected View populateGridContent(final CarouselAdapter adapterList,
            final WDMediaItem folder, final int dlnaType, boolean isShowMore,
            Stack<CarouselViewer.BrowsingHistory> bHistory) {
        // Inflated without a parent, so the root's layout params take effect only once the caller
        // adds the view.
        View view = inflater.inflate(R.layout.local_media_tab_item_gridview_new, null);
        int columnsNumber = 3;
        LinearLayout nav = (LinearLayout) view.findViewById(R.id.tab_carousel_text);
        ProgressBar progBar = (ProgressBar) view.findViewById(R.id.progressBar_type);
        final PullToRefreshGridView gallery = (PullToRefreshGridView) view
                .findViewById(R.id.gallery);
        View but = view.findViewById(R.id.navigation_back_button);
        but.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeSeeAll();
            }
        });

        if (!isShowMore) {
            but.setVisibility(View.GONE);
            if (view.findViewById(R.id.tab_carousel_more) != null)
                view.findViewById(R.id.tab_carousel_more).setVisibility(View.GONE);
        }
        // Three columns on phones, four when the activity reports a Nexus 7, five on other
        // tablets; the same number is passed to GridViewer.
        if (!ActivityUtils.isTabletDevice()) {
            columnsNumber = 3;
            gallery.getRefreshableView().setNumColumns(3);
        } else if (mContext.isNexus7()) {
            columnsNumber = 4;
            gallery.getRefreshableView().setNumColumns(4);
        } else {
            columnsNumber = 5;
            gallery.getRefreshableView().setNumColumns(5);
        }

        GridView t = gallery.getRefreshableView();

        // A zero cache-colour hint keeps the background visible while scrolling; the overscroll
        // effect is turned off below.
        t.setCacheColorHint(0);

        t.setVerticalFadingEdgeEnabled(true);
        t.setFadingEdgeLength(100);
        t.setOverScrollMode(View.OVER_SCROLL_NEVER);

        final GridViewer data = new GridViewer(columnsNumber, mContext, adapterList, mHandler,
                folder, dlnaType, globalThumbCache, globalFolderThumbCache);
        Navigation crumb = null;

        // crumb is always null at this point, so a fresh breadcrumb is inflated and bound to the
        // browsing history for every grid.
        if (crumb == null) {
            crumb = (Navigation) inflater.inflate(R.layout.navigation, null);
            data.setNavigation(crumb);
            data.setBrowsingHistory(bHistory);
            data.getNavigation();
        }

        // The holder is emptied first, so only the new breadcrumb is shown.
        nav.removeAllViews();
        nav.removeAllViewsInLayout();
        nav.addView(crumb);

        data.setProgressBar(progBar);
        data.setGridView(gallery);

        // Returning true consumes every touch that reaches the root, so touches do not pass to
        // views behind it in its parent.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The grid shows GridViewer's adapter, not adapterList directly, and pull-to-refresh is
        // delegated to GridViewer too.
        gallery.getRefreshableView().setAdapter(data.getAdapter());

        if (data.isShowProgressBar()) {
            progBar.setVisibility(View.VISIBLE);
        } else {
            progBar.setVisibility(View.GONE);
        }

        gallery.setOnRefreshListener(data.getOnRefreshListener());
        // 图片点击事件
        gallery.getRefreshableView().setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            final int position, long id) {
                        try {
                            // getItem runs in doInBackground and the dispatch runs in
                            // onPostExecute on the UI thread; a failed lookup yields null, and the
                            // tap is then ignored.
                            new AsyncTask<Integer, Integer, WDMediaItem>() {

                                @Override
                                protected WDMediaItem doInBackground(Integer... params) {
                                    WDMediaItem folder;

                                    try {
                                        folder = (WDMediaItem) (((GridView) gallery
                                                .getRefreshableView()).getAdapter()
                                                .getItem(position));
                                    } catch (Exception e) {
                                        Log.e(tag, e.getMessage(), e);
                                        folder = null;
                                    }
                                    return folder;
                                }

                                @Override
                                protected void onPostExecute(WDMediaItem result) {
                                    if (result != null) {
                                        try {
                                            final WDMediaItem dlnaItem = (WDMediaItem) result;
                                            // Directories are checked first, then item types 1, 2
                                            // and 4; any other type does nothing.
                                            if (dlnaItem.isDirectory()) {

                                                // Browsing starts before the tapped folder is
                                                // recorded as the current item.
                                                data.startFolderBrowsing(dlnaItem, true);
                                                data.setCurrentMediaItem(dlnaItem);

                                            } else if (dlnaItem.getItemType() == 1) {
                                                // music item
                                                WDMediaItem parent = data.getAdapter()
                                                        .getFolder();
                                                int totalCount = data.getAdapter()
                                                        .getTotalCount();
                                                List<WDMediaItem> tempItems = data.getAdapter()
                                                        .getCurrentAdapterItems();
                                                // The player gets the whole current adapter list,
                                                // the tapped index, the parent folder and the
                                                // adapter's total count.
                                                mContext.playMusicInGuestureWindow(dlnaItem,
                                                        tempItems, position, parent, totalCount);

                                            } else if (dlnaItem.getItemType() == 2) {
                                                // photo item
                                                List<WDMediaItem> tempItems = data.getAdapter()
                                                        .getCurrentAdapterItems();
                                                WDMediaItem item = data.getAdapter().getFolder();
                                                int totalCount = data.getAdapter()
                                                        .getTotalCount();
                                                // Photos also receive GridViewer's thumbnail cache
                                                // along with the same list, index and count.
                                                mContext.playPhotoInGuestureWindow(item,
                                                        totalCount,
                                                        dlnaItem, tempItems,
                                                        data.getThumbnailCache(), position);

                                            } else if (dlnaItem.getItemType() == 4) {
                                                // video item
                                                mContext.showVideoDialog(dlnaItem, data
                                                        .getAdapter());
                                            }

                                        } catch (Exception e) {
                                            Log.e(tag, e.getMessage(), e);
                                        }
                                    }
                                }

                            }.execute();

                        } catch (Exception e) {
                            // Catches only failures in creating or starting the task; exceptions
                            // inside the task are logged within it.
                            Log.e(tag, "onItemClick exception ", e);
                        }
                    }
                });
        return view;
    }
}
