/*
 * Runs a paged, carousel-style browser over local media folders. The constructor queues a
 * background load of the first 30 items of the starting folder. Later moves (history clicks,
 * refresh, the back button) go through a stack of BrowsingHistory entries, each holding a visited
 * folder and a gallery position. Folder content is fetched on the global task queue and cached per
 * folder through LocalMediaController, then pushed into the CarouselAdapter on the UI thread,
 * which also closes the activity's progress dialog. Pulling up appends the next 30 items through
 * an AsyncTask, while pulling down only ends the refresh animation.
 */
package com.selrovik.wdremote.localmedia.views;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.cache.ArrayReleasableList;
import com.selrovik.wdremote.localmedia.cache.ReleasableList;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.handler.ShowMoreHandler;
import com.selrovik.wdremote.localmedia.views.adapter.CarouselAdapter;
import com.selrovik.wdremote.localmedia.views.adapter.CarouselPagingAdapter;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.ui.widget.Gallery;
import com.selrovik.wdremote.ui.widget.Navigation;
import com.selrovik.wdremote.ui.widget.pulltorefresh.PullToRefreshBase;
import com.selrovik.wdremote.ui.widget.pulltorefresh.PullToRefreshGallery;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class CarouselViewer {

    private static final String tag = "CarouselViewerData";
    /**
     * Written on the UI thread when the initial load is delivered and read by isShowProgressBar;
     * it only ever changes from true to false, and volatile makes that change visible across
     * threads.
     */
    private volatile boolean isFirstShow = true;
    private MainControlActivity mContext;
    private Gallery mGallery;
    private CarouselAdapter carouselAdapter;
    /**
     * The folder currently shown; it is read by refresh, showSeeAll and the constructor's
     * background load, and set by history clicks and the back button.
     */
    private WDMediaItem mCrurrentMediaItem = null;
    private ImageButton mButton;
    private Navigation mNavigation;
    private ProgressBar mProgressBar;
    private boolean showBackButton;
    private PullToRefreshGallery mPullToRefreshGallery;
    private int mediaType;
    /**
     * Shared thumbnail cache passed in by the caller; the same instance is also handed to the
     * adapter.
     */
    LruCache<String, Bitmap> mThumbCache;
	private BackButtonHandler mBackButtonHandler;
	private ShowMoreHandler mShowMoreHandler;
    /**
     * Set from outside; when it is null, showSeeAll and closeDialog do nothing.
     */
    public AbstractTabContent mTabView;
    private View mGridLayout;
    /**
     * Jumps to a folder picked in the navigation bar; non-directory items are ignored, and because
     * that folder is already on the stack, addTobrowsingStack pops back to it instead of pushing a
     * duplicate.
     */
    private Navigation.OnHistoryClickListener historyListener = new Navigation.OnHistoryClickListener() {

        @Override
        public void onClick(WDMediaItem folder) {
            if (folder.isDirectory()) {
                setCurrentMediaItem(folder);
                startFolderBrowsing(folder, true);
            }
        }

    };

    public LruCache<String, Bitmap> getThumbnailCache(){
        return mThumbCache;
    }

    /**
     * Order matters here: the stack must exist with its root entry before the queued load runs,
     * and that root entry (position 0) is why a stack size of 1 means the starting folder is
     * shown. The initial load uses addTask (end of queue), while user navigation uses
     * addTaskFirst.
     */
    public CarouselViewer(MainControlActivity context, Handler handler,
    		WDMediaItem mediaItem, int type, LruCache<String, Bitmap> globalThumbCache, LruCache<Integer, CarouselAdapter.StyleEntry> globalFolderThumbCache) {
        mediaType = type;
        mContext = context;
        mCrurrentMediaItem = mediaItem;
        mThumbCache = globalThumbCache;
        mBackButtonHandler = new BackButtonHandler();
        mShowMoreHandler = new ShowMoreHandler(context, this);

        carouselAdapter = new CarouselPagingAdapter(mContext, mediaType, globalThumbCache, globalFolderThumbCache, context.isLowerOS());
        browsingStack = new Stack<CarouselViewer.BrowsingHistory>();
        browsingStack.add(new BrowsingHistory(0, mediaItem));
        LocalMediaController.getInstance().getGlobalTaskQueue().addTask(new Runnable() {

            @Override
            public void run() {
                populateCarouselContent();
            }
        });
    }
    
    public boolean isShowBackButton(){
    	return showBackButton;
    }
    
    /**
     * Passes the adapter, the current folder and the live browsing stack (not a copy) to the tab
     * view.
     */
    public void showSeeAll(){
    	if(mTabView != null){
    		mTabView.showSeeAll(getAdapter(), mCrurrentMediaItem, getBrowsingHistory());
    	}
    }
    
    /**
     * True only in the initial loading state: a progress bar is attached, the adapter is empty,
     * only the root entry is on the stack and the first load has not yet been delivered. Any
     * exception while checking yields false.
     */
    public boolean isShowProgressBar(){
    	try{
	    	if(mProgressBar != null && carouselAdapter != null && carouselAdapter.getCount() == 0 && browsingStack.size() == 1 && isFirstShow){
	    		return true;
	    	}
    	}catch(Exception e){}
    	return false;
    }
    
    /**
     * Copies the folders from bottom (root) to top, since a Stack iterates from index 0 upward.
     */
    public List<WDMediaItem> getBrowserList(){
    	List<WDMediaItem> browseList = new ArrayList<WDMediaItem>();
    	 Iterator<BrowsingHistory> browserIt= browsingStack.iterator();
    	 while(browserIt.hasNext()){
    		 browseList.add(browserIt.next().mediaItem);
    	 }
    	 return browseList;
    }
    
    /**
     * Title of the folder on top of the stack, or "Unknown" when the stack is empty or reading the
     * title throws.
     */
    public String getPropTitle(){
    	String title = "Unknown";
    	try{
	    	if(!browsingStack.isEmpty()){
	    		title = browsingStack.peek().mediaItem.getTitle();
	    	}
    	}catch(Exception e){
    		Log.e(tag,"getNavigation exception ", e);
    	}
    	return title;
    }
    
    /**
     * Returns nothing; it hands the live browsing stack to mNavigation, and a missing navigation
     * or any failure is only logged.
     */
    public void getNavigation(){
    	try{
    		mNavigation.getNavigation(browsingStack);
    	}catch(Exception e){
    		Log.e(tag,"getNavigation exception ", e);
    	}
    }
    
    public Stack<CarouselViewer.BrowsingHistory> getBrowsingHistory(){
    	return browsingStack;
    }


    public void setCurrentMediaItem(WDMediaItem mediaItem) {
        mCrurrentMediaItem = mediaItem;
    }

    public void setImageButton(ImageButton imageButton) {
        mButton = imageButton;
    }
    
    public void setNavigation(Navigation nav){
    	mNavigation = nav;
    	mNavigation.setOnHistoryClickListener(historyListener);
    }

    /**
     * setGridView must be called before any browsing or refreshing, because mGallery and
     * mPullToRefreshGallery are used without null checks in those paths.
     */
    public void setGridView(PullToRefreshGallery gridView) {

        mPullToRefreshGallery = gridView;
        mGallery = gridView.getRefreshableView();
    }

    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }
    
    public void setGridLayout(View mGrid){
    	mGridLayout = mGrid;
    }

    public CarouselAdapter getAdapter() {
        return carouselAdapter;
    }

    public BackButtonHandler getButtonHandler(){
    	return mBackButtonHandler;
    }
    
    public ShowMoreHandler getShowMoreHandler(){
    	return mShowMoreHandler;
    }
    
    /**
     * Re-browses the current folder; it is already on the stack, so the stack is unchanged or
     * trimmed to it, and cached content is shown if the cache still holds the folder.
     */
    public void refresh() {
        if (mCrurrentMediaItem != null && mCrurrentMediaItem.isDirectory()) {
            setCurrentMediaItem(mCrurrentMediaItem);
            startFolderBrowsing(mCrurrentMediaItem, true);
        }
    }

    /**
     * Runs on the task queue thread: it fetches items 0 to 29 and the folder's total count, caches
     * the page, then fills the adapter on the UI thread and swaps the progress bar for the grid.
     * For example, a count of 95 with 30 items loaded tells the paging adapter that more items
     * exist.
     */
    private void populateCarouselContent() {
        try {
            final ArrayList<WDMediaItem> content = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(
                    mCrurrentMediaItem, 0, 30);
            final int count = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).getFolderCount(mCrurrentMediaItem);
            ReleasableList<WDMediaItem> value = new ArrayReleasableList<WDMediaItem>(
                    content);
            // Caching the first page lets a later startFolderBrowsing or back press to this folder
            // skip the fetch.
            LocalMediaController.getInstance().putFolderContent(mCrurrentMediaItem, value);
            mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Cleared before the adapter update, so isShowProgressBar turns false even
                        // when the folder turns out empty.
                        isFirstShow = false;
                        carouselAdapter.setFolder(mCrurrentMediaItem);
                        carouselAdapter.setTotalCount(count);
                        carouselAdapter.updateCarouselAdapter(content);
                        if(mProgressBar != null){
                        	mProgressBar.setVisibility(View.GONE);
                        }
                        if(mGridLayout != null){
                        	mGridLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e(tag, "populateCarouselContent exception ", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(tag, "populateVCarouselContent exception ", e);
        }

    }
    
    /**
     * The bottom entry is the root from the constructor. Each entry's visitPosition is the gallery
     * selection at the moment it was pushed, i.e. the position in the folder below it, restored
     * when that entry is popped.
     */
    private Stack<CarouselViewer.BrowsingHistory> browsingStack;

    /**
     * Shows the dialog and updates the stack synchronously on the caller's thread, then queues the
     * content switch. Both the cached path and the loadFolderContent path select position 0.
     */
    public void startFolderBrowsing(final WDMediaItem folder, final boolean addFirst) {
    	mContext.showProgressDialog();
        addTobrowsingStack(folder);
        // addTaskFirst puts the user's navigation ahead of work already queued.
        LocalMediaController.getInstance().getGlobalTaskQueue().addTaskFirst(new Runnable() {
            public void run() {
                try {
                    List<WDMediaItem> cachedContent = LocalMediaController.getInstance().getFolderContent(folder);
                    if (cachedContent != null) {
                        final List<WDMediaItem> content = cachedContent;
                        final int count = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).getFolderCount(folder);
                        mContext.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The back button is shown whenever anything besides the root is
                                // on the stack.
                                showBackButton = browsingStack.size() > 1;
                                carouselAdapter.setFolder(folder);
                                carouselAdapter.setTotalCount(count);
                                carouselAdapter.updateCarouselAdapter(content);
                                mGallery.setSelection(0);
                                updateView(folder);
                                mContext.closeProgressDialog();
                            }
                        });
                    } else {
                        // On a cache miss, another task is appended at the end of the queue to
                        // fetch the content; the dialog stays open until that task finishes.
                        loadFolderContent(folder, 0, addFirst);
                    }
                } catch (Exception e) {
                    Log.e(tag, "startFolderBrowsing exception ", e);
                    // Closes the dialog on failure so it does not stay on screen.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mContext.closeProgressDialog();
                        }
                    });
                }
            }
        });
    }

    // Pops back to an existing entry for the folder, or pushes a new one for non-root folders.
    private void addTobrowsingStack(WDMediaItem folder) {
        boolean contain = false;
        int size = browsingStack.size();
        for (int i = 0; i < size; i++) {
            WDMediaItem mediaItem = browsingStack.get(i).mediaItem;
            // Entries are matched by title and browsing level, not by identity, so a re-fetched
            // item for the same folder still matches.
            if (mediaItem == null || !StringUtils.isEquals(mediaItem.getTitle(), folder.getTitle()) || mediaItem.getBrowsingLevel()!=folder.getBrowsingLevel() ) {
                continue;
            }
    		// Trims everything above the match: with stack [root, A, B, C], picking A gives i=1
    		// and size=4, so popNum=2 pops C and B, leaving [root, A]. If the match is already on
    		// top, popNum is 0 and nothing changes.
    		int popNum = size -i -1;
    		if(popNum > 0){
    			for(int p = popNum; p > 0; p--){
    				browsingStack.pop();
    			}
    		}
            contain = true;
            break;
        }
        // A folder with no match is pushed only if it is not at browsing level 0, so level 0
        // folders never gain a second entry above the root.
        if (!contain && folder.getBrowsingLevel() != 0) {
            // Records the selection in the folder being left before the adapter switches, so the
            // back button can restore it.
            browsingStack.add(new BrowsingHistory(mGallery.getSelectedItemPosition(), folder));
        }
    }

    /**
     * Shows or hides the back button from showBackButton and, when a navigation bar is attached,
     * rebuilds it from the stack; folder is only checked for null.
     */
    public void updateView(WDMediaItem folder) {
        try {
            if (mButton != null) {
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

    /**
     * Fetch, cache and display in one queued task. historyPosition is the selection to restore: 0
     * when moving forward, the saved visitPosition when going back.
     */
    private void loadFolderContent(final WDMediaItem folder, final int historyPosition, final boolean addFirst) {
        LocalMediaController.getInstance().getGlobalTaskQueue().addTask(new Runnable() {

            @Override
            public void run() {
                try {
                    final ArrayList<WDMediaItem> content = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(folder, 0, 30);
                    final int count = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).getFolderCount(folder);
                    ReleasableList<WDMediaItem> value = new ArrayReleasableList<WDMediaItem>(
                            content);
                    LocalMediaController.getInstance().putFolderContent(folder, value);

                    mContext.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showBackButton = browsingStack.size() > 1;
                            carouselAdapter.setFolder(folder);
                            carouselAdapter.setTotalCount(count);
                            carouselAdapter.updateCarouselAdapter(content);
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
        });


    }    

    /**
     * Pops the top entry and uses its visitPosition as the selection in the folder now on top. For
     * example, with [root, A] where A holds position 5, pressing back leaves [root] with item 5
     * selected. The button is shown only when the stack holds more than the root.
     */
    class BackButtonHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                final int historyPosition = browsingStack.pop().visitPosition;
                // Updated right away so the flag reflects the shorter stack; it is recomputed from
                // the stack size once the content arrives.
                if (browsingStack.size() <= 1) {
                    showBackButton = false;
                }
                final WDMediaItem folder = browsingStack.peek().mediaItem;
                setCurrentMediaItem(folder);
                mContext.showProgressDialog();
                LocalMediaController.getInstance().getGlobalTaskQueue().addTaskFirst(new Runnable() {
                    public void run() {
                        try {
                            if (folder != null) {
                                List<WDMediaItem> cachedContent = LocalMediaController.getInstance().getFolderContent(folder);
                                if (cachedContent == null) {
                                    // Cache miss: loadFolderContent appends a fetch task and
                                    // restores historyPosition when it completes.
                                    loadFolderContent(folder, historyPosition, true);
                                } else {
                                    final List<WDMediaItem> content = cachedContent;
                                    final int count = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).getFolderCount(folder);
                                    mContext.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            showBackButton = browsingStack.size() > 1;
                                            carouselAdapter.setFolder(folder);
                                            carouselAdapter.setTotalCount(count);
                                            carouselAdapter.updateCarouselAdapter(content);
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
                });
            } catch (Exception e) {
                Log.e(tag, "BackButtonHandler on click exception ", e);
            }
        }
    }

    /**
     * Posts to the UI thread, so it can be called from background tasks; it closes the see-all
     * view only if a tab view is attached.
     */
    public void closeDialog() {
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(mTabView != null)
                	mTabView.closeSeeAll();
            }
        });
    }

    /**
     * One stack entry: a visited folder and the gallery position saved when the entry was pushed.
     */
    public static class BrowsingHistory {
        public int visitPosition;
        public WDMediaItem mediaItem;

        public BrowsingHistory(int visitPosition, WDMediaItem mediaItem) {
            this.visitPosition = visitPosition;
            this.mediaItem = mediaItem;
        }
    }



    /**
     * Listener to register on the pull-to-refresh gallery; pulling down and pulling up each start
     * a new AsyncTask.
     */
    public PullToRefreshBase.OnRefreshListener2<Gallery> getOnRefreshListener() {
        return refreshListener;
    }

    private PullToRefreshBase.OnRefreshListener2<Gallery> refreshListener = new PullToRefreshBase.OnRefreshListener2<Gallery>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<Gallery> refreshView) {
            new GetDataDownTask().execute(new WDMediaItem[0]);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<Gallery> refreshView) {
            new GetDataUpTask().execute(new WDMediaItem[0]);
        }

    };

    /**
     * Loads the next page, using the adapter's current count as the offset: with 30 items shown it
     * requests items 30 to 59 of the adapter's folder. It returns null on failure, so nothing is
     * appended.
     */
    private class GetDataUpTask extends AsyncTask<WDMediaItem, Integer, List<WDMediaItem>> {

        protected List<WDMediaItem> doInBackground(WDMediaItem... params) {
            WDMediaItem folder = carouselAdapter.getFolder();
            int fromCount = carouselAdapter.getCount();
            try {
                ArrayList<WDMediaItem> content = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(folder, fromCount, 30);
                return content;
            } catch (Exception e) {
                Log.e(tag, "GetDataUpTask exception ", e);
                return null;
            }
        }

        /**
         * Appends the page straight into the adapter's item list and notifies it.
         * onRefreshComplete runs even when the result is null, so the refresh indicator always
         * stops.
         */
        protected void onPostExecute(List<WDMediaItem> result) {
            List<WDMediaItem> list = carouselAdapter.getCurrentAdapterItems();
            if (result != null) {
                list.addAll(result);
                carouselAdapter.notifyDataSetChanged();
            }
            // Call onRefreshComplete when the list has been refreshed.
            mPullToRefreshGallery.onRefreshComplete();
        }
    }

    /**
     * Loads nothing; its only effect is ending the pull-down refresh animation in onPostExecute.
     */
    private class GetDataDownTask extends AsyncTask<WDMediaItem, Integer, List<WDMediaItem>> {

        protected List<WDMediaItem> doInBackground(WDMediaItem... params) {
            
            return null;
        }

        protected void onPostExecute(List<WDMediaItem> result) {
            // Call onRefreshComplete when the list has been refreshed.
            mPullToRefreshGallery.onRefreshComplete();
        }
    }
}
