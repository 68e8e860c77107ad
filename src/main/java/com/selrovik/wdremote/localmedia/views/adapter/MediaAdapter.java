/*
 * Builds one row per carousel model, each with a navigation bar, a progress bar, a "more" button
 * and a pull-to-refresh gallery. getView hands the recycled row's widgets back to the model so the
 * model can drive that gallery, progress bar and layout, and it sets the model's own adapter on
 * the gallery. Navigation views are kept per position and moved between recycled rows. A click on
 * a gallery item looks the item up in an AsyncTask, then opens directories in place or passes item
 * types 1, 2 and 4 to the activity.
 */
package com.selrovik.wdremote.localmedia.views.adapter;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.views.CarouselViewer;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.widget.AdapterView;
import com.selrovik.wdremote.ui.widget.Gallery;
import com.selrovik.wdremote.ui.widget.Navigation;
import com.selrovik.wdremote.ui.widget.SelectedTextView;
import com.selrovik.wdremote.ui.widget.pulltorefresh.PullToRefreshGallery;
import com.selrovik.wdremote.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * this is the adpater for main media page
 *
 */
public class MediaAdapter extends BaseAdapter {
    private static final String TAG = "MediaAdapter";
    private List<CarouselViewer> mList;
    private LayoutInflater inflater;
    /**
     * Marks the item height as unset; getView changes the gallery layout height only when another
     * value was given.
     */
    private static final int DEFAULT = -1;
    private int mItemHeight = DEFAULT;
    private MainControlActivity mContext;
    /**
     * Navigation views by row position, each tagged with the container it was last added to;
     * cleared in updateData.
     */
    private HashMap<Integer, Navigation> mNavigationCache;

    public MediaAdapter(List<CarouselViewer> list, MainControlActivity contxt) {
        mList = list;
        mContext = contxt;
        inflater = LayoutInflater.from(contxt);
        mNavigationCache = new HashMap<Integer, Navigation>();
    }

    /**
     * A null list keeps the current list and skips the notify, but the navigation cache is still
     * cleared, so every row inflates a new navigation on its next bind.
     */
    public void updateData(List<CarouselViewer> list) {
        if(list != null) {
            mList = list;
            notifyDataSetChanged();
        }
        mNavigationCache.clear();
    }

    /**
     * Clears the list object in place. It is the same object handed to the constructor or
     * updateData, so other holders of it see it emptied. The view is not notified.
     */
    public void clearContent() {

        if(mList != null) {
            mList.clear();
        }

    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItemHeight(int height) {
        this.mItemHeight = height;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       try {
           final CarouselViewer data = mList.get(position);
           ViewHolder vh;
           if (convertView == null) {

               convertView = inflater.inflate(
                       R.layout.local_video_tab_item_view_new, null);
               LinearLayout navigationLayout = (LinearLayout) convertView
                       .findViewById(R.id.tab_carousel_text);
               ProgressBar progressBar = (ProgressBar) convertView
                       .findViewById(R.id.progressBar_type);
               LinearLayout grid_layout = (LinearLayout) convertView
                       .findViewById(R.id.gallery_layout);
               PullToRefreshGallery grid = (PullToRefreshGallery) convertView
                       .findViewById(R.id.gallery);
               Log.d(TAG, "getView");
               SelectedTextView more = (SelectedTextView) convertView
                       .findViewById(R.id.tab_carousel_more);
               vh = new ViewHolder();
               vh.navigation = navigationLayout;
               vh.bar = progressBar;
               vh.more = more;
               vh.grid_layout = grid_layout;
               vh.gridView = grid;
               convertView.setTag(vh);
           } else {
               vh = (ViewHolder) convertView.getTag();
           }
           // Applied on every bind so that recycled rows pick up a height set after they were
           // created.
           if(mItemHeight != DEFAULT)
               vh.grid_layout.getLayoutParams().height = mItemHeight;

           vh.more.setOnClickListener(data.getShowMoreHandler());
           // A Random seeded with the current time gives the id set on the container and, when one
           // is inflated, on the new navigation.
           Random rand = new Random(System.currentTimeMillis());
           int r = rand.nextInt();
           vh.navigation.setId(r);
           // A cached navigation is still a child of the container it was last added to, found
           // through its tag, and it has to be removed there before being added to this row, since
           // a view can have only one parent.
           Navigation navigation = mNavigationCache.get(position);
           if(navigation == null) {
               navigation = (Navigation) inflater.inflate(R.layout.navigation, null);
               navigation.setId(r);
               navigation.setTag(vh.navigation);
               data.setNavigation(navigation);
               data.getNavigation();
               mNavigationCache.put(position, navigation);
           }else{
               LinearLayout l = ((LinearLayout) navigation.getTag());
               if(l!=null)
                   l.removeView(navigation);
           }
           // The container is emptied before the navigation is added, and the navigation's tag
           // then points at this container for its next move.
           vh.navigation.removeAllViews();
           vh.navigation.removeAllViewsInLayout();
           vh.navigation.addView(navigation);
           navigation.setTag(vh.navigation);

           // The model gets this row's widgets in place of those of any row it was bound to
           // before, so its later updates reach the row now shown.
           data.setProgressBar(vh.bar);
           data.setGridView(vh.gridView);
           data.setGridLayout(vh.grid_layout);

           vh.gridView.getRefreshableView().setAdapter(data.getAdapter());

           // While loading, the gallery layout is INVISIBLE rather than GONE, so it keeps its
           // space next to the progress bar.
           if (data.isShowProgressBar()) {
               vh.bar.setVisibility(View.VISIBLE);
               vh.grid_layout.setVisibility(View.INVISIBLE);

           } else {
               vh.bar.setVisibility(View.GONE);
               vh.grid_layout.setVisibility(View.VISIBLE);
           }

           final PullToRefreshGallery gallery = vh.gridView;
           vh.gridView.setOnRefreshListener(data.getOnRefreshListener());
           // A new listener is set on every bind so that it captures this row's model and gallery.
           vh.gridView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick(AdapterView<?> parent, final View view,
                                       final int position, long id) {
                   try {
                       // The item is looked up off the UI thread; a lookup that throws gives null,
                       // and the click is then ignored.
                       AsyncTask<Integer, Integer, WDMediaItem> task = new AsyncTask<Integer, Integer, WDMediaItem>(){

                           @Override
                           protected WDMediaItem doInBackground(Integer... params) {
                               WDMediaItem item;
                               try {
                                   item = (WDMediaItem) ((Gallery) gallery.getRefreshableView()).getAdapter()
                                           .getItem(position);
                               } catch (Exception e) {
                                   Log.e(TAG, e.getMessage(), e);
                                   item = null;
                               }
                               return item;
                           }

                           @Override
                           protected void onPostExecute(WDMediaItem dlnaItem) {
                               if (dlnaItem != null) {
                                   // Directories start browsing that folder and become the model's
                                   // current item. Files are handled by item type 1, 2 or 4, and
                                   // any other type does nothing.
                                   if (dlnaItem.isDirectory()) {
                                       // go inside the folder
                                       data.startFolderBrowsing(dlnaItem, true);
                                       data.setCurrentMediaItem(dlnaItem);
                                   } else {
                                       // Types 1 and 2 pass the folder, the total count, the items
                                       // currently loaded and the clicked position; type 2 also
                                       // passes the model's thumbnail cache.
                                       if (dlnaItem.getItemType() == 1) {
                                           WDMediaItem folder = data
                                                   .getAdapter().getFolder();
                                           int count = data.getAdapter()
                                                   .getTotalCount();
                                           List<WDMediaItem> tempItems = data
                                                   .getAdapter()
                                                   .getCurrentAdapterItems();
                                           mContext.playMusicInGuestureWindow(dlnaItem, tempItems, position, folder,
                                                   count);
                                       } else if (dlnaItem.getItemType() == 2) {
                                           List<WDMediaItem> tempItems = data
                                                   .getAdapter()
                                                   .getCurrentAdapterItems();
                                           WDMediaItem folder = data.getAdapter().getFolder();
                                           int count = data.getAdapter().getTotalCount();
                                           mContext.playPhotoInGuestureWindow(folder, count, dlnaItem, tempItems, data
                                                   .getThumbnailCache(), position);

                                       } else if (dlnaItem.getItemType() == 4) {
                                           // go play the video
                                           mContext.showVideoDialog(dlnaItem,
                                                   data.getAdapter());
                                       }
                                   }
                               }
                           }

                       };
                       task.execute();
                   } catch (Exception e) {
                       Log.e(TAG, "onItemClick exception ", e);
                   }
               }
           });

       }catch (Exception e) {
           Log.e(TAG, "MediaAdapter getView exception ", e);
       }
        return convertView;
    }

    /**
     * Widgets looked up once per inflated row and reused when the row is recycled.
     */
    class ViewHolder {
        LinearLayout navigation;
        ProgressBar bar;
        PullToRefreshGallery gridView;
        LinearLayout grid_layout;
        TextView more;
    }



    public List<CarouselViewer> getListElements() {
        return this.mList;
    }


}
