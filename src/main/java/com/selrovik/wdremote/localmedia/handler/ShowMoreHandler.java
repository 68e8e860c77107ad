/*
 * Handles clicks and pulls for a carousel's see-all view, working on the CarouselViewer's adapter,
 * browse list and tab view. Tapping the title opens a popup listing the titles of the viewer's
 * browse list, and choosing one browses into that folder. The close and more buttons close or open
 * the see-all view, and the more button first clears pending task queues. Clicking a grid item
 * either enters a folder or hands music, photo or video items to the activity's players. The
 * popup's view and window are created on first use and reused after that. The refresh listener
 * appends the next page of 30 items on pull-up, while pull-down only ends the refresh indicator.
 */
package com.selrovik.wdremote.localmedia.handler;

import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.views.CarouselViewer;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.widget.pulltorefresh.PullToRefreshBase;
import com.selrovik.wdremote.ui.widget.pulltorefresh.PullToRefreshGridView;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ShowMoreHandler implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String tag = ShowMoreHandler.class.getSimpleName();
    private MainControlActivity mContext = null;
    private CarouselViewer mCarouseViewer = null;
    /**
     * Created by the first showNavDialog call and reused for every later popup.
     */
    private PopupWindow mNavDialog;
    private ListView mNavListView;
    private View mNavDialogView;
    private TextView mTitle;
    /**
     * Both refresh tasks check this for null before ending the refresh animation.
     */
    private PullToRefreshGridView mPullToRefreshGridView;
    private LayoutInflater mInflater = null;

    public ShowMoreHandler(MainControlActivity context, CarouselViewer carouseViewer) {
        mContext = context;
        mCarouseViewer = carouseViewer;

        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_carousel_title: {
                // The popup layout and its list are inflated only once. The key listener returns
                // false, so the back key still reaches other handlers after the popup is
                // dismissed.
                if (mNavDialogView == null) {
                    mNavDialogView = mInflater.inflate(R.layout.breadcrumb_window, null);
                    mNavListView = (ListView) mNavDialogView.findViewById(R.id.breadcrumb_list);

                    mNavListView.setOnKeyListener(new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // If the key is the Back key (KEYCODE_BACK) then dismiss the
                            // popup window
                            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                                if (mNavDialog != null) {
                                    mNavDialog.dismiss();
                                }
                            }
                            return false;
                        }
                    });
                }

                // The titles are rebuilt on every open so the popup matches the current browse
                // list. Their order matches that list, which lets onItemClick turn a position back
                // into an item.
                List<WDMediaItem> list = mCarouseViewer.getBrowserList();
                List<String> itemTitle = new ArrayList<String>();
                for (WDMediaItem item : list) {
                    itemTitle.add(item.getTitle());
                }

                ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, itemTitle);
                mNavListView.setAdapter(adapter);
                mNavListView.setOnItemClickListener(this);
                showNavDialog(mNavDialogView);

                break;
            }
            // The see-all view is closed first, then the viewer is updated with null.
            case R.id.carousel_close:
                if (mCarouseViewer.mTabView != null) {
                    mCarouseViewer.mTabView.closeSeeAll();
                }
                mCarouseViewer.updateView(null);
                break;
            // Pending global and thumbnail tasks are dropped before the see-all view opens, and
            // for device type 11 the network helper's queue is cleared too. Any exception, such as
            // getCurrentDMS returning null, is logged and the see-all view is then not shown.
            case R.id.tab_carousel_more:
                try {
                    LocalMediaController.getInstance().getGlobalTaskQueue().clearTaskQueue();
                    LocalMediaController.getInstance().getThumbnailTaskQueue().clearTaskQueue();
                    Log.d(tag, "onClick");
                    if (LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 11) {
                        // clear events related to WDTV Network
                        NetworkHelper.getNetworkHelper().clearWDTVNetworkQueue();
                    }
                    showMoreDialog();
                } catch (Exception e) {
                    Log.e(tag, "showDialog exception ", e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps only the text after the last '>', so "Videos>Movies>Action" shows "Action". A title
     * without '>' gives index -1 and is shown whole. Nothing changes unless both the title and
     * mTitle are non-null.
     */
    private void updateTitle() {
        String title = mCarouseViewer.getPropTitle();

        if (title != null && mTitle != null) {
            int index = title.lastIndexOf('>');
            title = title.substring(index + 1);
            mTitle.setText(title);
        }
    }


    private void showMoreDialog() {
        if (mCarouseViewer.mTabView != null) {
            mCarouseViewer.showSeeAll();
        }
    }

    /**
     * Dismisses the popup if it exists and closes the see-all view. Any exception is logged at
     * info level and not rethrown.
     */
    public void closeDialog() {
        try {
            if (mNavDialog != null) {
                mNavDialog.dismiss();
            }
            if (mCarouseViewer.mTabView != null)
                mCarouseViewer.mTabView.closeSeeAll();
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    /**
     * The window is made 400 wide and focusable, so its list receives the back key, and touches
     * outside it are allowed. Width and position are then set on every call: Nexus 7 uses 350 and
     * the title height plus 25, Honeycomb-or-later tablets use 350 and plus 20, and everything
     * else uses 470 and plus 80. Each case is centred horizontally at the top of
     * local_loading_view.
     */
    private void showNavDialog(View view) {
        Log.d(tag, "showNavDialog");
        if (mNavDialog == null) {
            mNavDialog = new PopupWindow(view, 400, ViewGroup.LayoutParams.WRAP_CONTENT);
            mNavDialog.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.spinner_background));
            mNavDialog.setOutsideTouchable(true);
            mNavDialog.setFocusable(true);
        }
        if (mContext.isNexus7()) {
            mNavDialog.setWidth(350);
            mNavDialog.showAtLocation((View) mContext.findViewById(R.id.local_loading_view), Gravity.TOP
                    | Gravity.CENTER_HORIZONTAL, 0, mContext.getResources().getDimensionPixelSize(R.dimen.media_content_item_title_height) + 25);
        } else if (ActivityUtils.isTabletDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mNavDialog.setWidth(350);
            mNavDialog.showAtLocation((View) mContext.findViewById(R.id.local_loading_view), Gravity.TOP
                    | Gravity.CENTER_HORIZONTAL, 0, mContext.getResources().getDimensionPixelSize(R.dimen.media_content_item_title_height) + 20);
        } else {
            mNavDialog.setWidth(470);
            mNavDialog.showAtLocation((View) mContext.findViewById(R.id.local_loading_view), Gravity.TOP
                    | Gravity.CENTER_HORIZONTAL, 0, mContext.getResources().getDimensionPixelSize(R.dimen.media_content_item_title_height) + 80);
        }
    }

    /**
     * Fetches nothing; its only effect is to end the pull-down refresh animation.
     */
    private class GetDataDownTask extends AsyncTask<WDMediaItem, Integer, List<WDMediaItem>> {

        @Override
        protected List<WDMediaItem> doInBackground(WDMediaItem... params) {
            return null;
        }

        @Override
        protected void onPostExecute(List<WDMediaItem> result) {
            if (mPullToRefreshGridView != null) {
                mPullToRefreshGridView.onRefreshComplete();
            }
        }
    }

    private class GetDataUpTask extends AsyncTask<WDMediaItem, Integer, List<WDMediaItem>> {

        @Override
        protected List<WDMediaItem> doInBackground(WDMediaItem... params) {
            // The adapter's current count is the offset, so with 60 items shown this asks for
            // items 60 to 89 of the same folder.
            WDMediaItem folder = mCarouseViewer.getAdapter().getFolder();
            int fromCount = mCarouseViewer.getAdapter().getCount();
            ArrayList<WDMediaItem> items =
                    LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(folder,
                            fromCount, 30);
            return items;
        }

        @Override
        protected void onPostExecute(List<WDMediaItem> result) {
            // Runs on the UI thread, so the adapter's own list is extended and then notified
            // there, not from the background thread.
            mCarouseViewer.getAdapter().getCurrentAdapterItems().addAll(result);
            mCarouseViewer.getAdapter().notifyDataSetChanged();
            if (mPullToRefreshGridView != null) {
                mPullToRefreshGridView.onRefreshComplete();
            }
        }
    }

    private PullToRefreshBase.OnRefreshListener2<GridView> refreshListener = new PullToRefreshBase.OnRefreshListener2<GridView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
            new GetDataDownTask().execute(new WDMediaItem[0]);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
            // Load the next page of items
            new GetDataUpTask().execute(new WDMediaItem[0]);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The parent's id tells whether the click came from the popup's list or from the see-all
        // grid.
        switch (parent.getId()) {
            case R.id.breadcrumb_list:
                List<WDMediaItem> list = mCarouseViewer.getBrowserList();
                // The position indexes the same browse list whose titles filled the popup, so it
                // selects the folder the user tapped.
                mCarouseViewer.startFolderBrowsing(list.get(position), true);

                updateTitle();

                mNavDialog.dismiss();

                break;
            case R.id.carousel_all:
                try {
                    // The item is read from the adapter in the background, and the result is acted
                    // on in onPostExecute on the UI thread.
                    new AsyncTask<Integer, Integer, WDMediaItem>() {
                        @Override
                        protected WDMediaItem doInBackground(Integer... params) {
                            return (WDMediaItem) mCarouseViewer.getAdapter().getItem(position);
                        }

                        @Override
                        protected void onPostExecute(WDMediaItem dlnaItem) {
                            if (dlnaItem != null) {
                                // A folder becomes the current item and is browsed into, and the
                                // see-all view stays open with its title updated.
                                if (dlnaItem.isDirectory()) {
                                    mCarouseViewer.setCurrentMediaItem(dlnaItem);
                                    mCarouseViewer.startFolderBrowsing(dlnaItem, true);

                                    updateTitle();
                                } else {
                                    // Type 1 goes to the music player and type 2 to the photo
                                    // viewer, each with the adapter's items, position, folder and
                                    // total count; photos also get the thumbnail cache. Type 4
                                    // opens the video dialog. Any non-folder item then closes the
                                    // see-all view, whatever its type.
                                    if (dlnaItem.getItemType() == 1) {
                                        WDMediaItem folder = mCarouseViewer.getAdapter().getFolder();

                                        int count = mCarouseViewer.getAdapter().getTotalCount();
                                        List<WDMediaItem> tempItems = mCarouseViewer.getAdapter().getCurrentAdapterItems();

                                        mContext.playMusicInGuestureWindow(dlnaItem, tempItems, position, folder, count);
                                    } else if (dlnaItem.getItemType() == 2) {
                                        List<WDMediaItem> tempItems = mCarouseViewer.getAdapter().getCurrentAdapterItems();
                                        WDMediaItem folder = mCarouseViewer.getAdapter().getFolder();

                                        int count = mCarouseViewer.getAdapter().getTotalCount();
                                        mContext.playPhotoInGuestureWindow(folder, count, dlnaItem, tempItems,
                                                mCarouseViewer.getThumbnailCache(), position);
                                    } else if (dlnaItem.getItemType() == 4) {
                                        mContext.showVideoDialog(dlnaItem, mCarouseViewer.getAdapter());
                                    }
                                    if (mCarouseViewer.mTabView != null)
                                        mCarouseViewer.mTabView.closeSeeAll();
                                }
                            }
                        }
                    }.execute(new Integer[0]);
                } catch (Exception e) {
                    Log.e(tag, "onItemClick exception ", e);
                }
                break;
            default:
                break;
        }
    }
}
