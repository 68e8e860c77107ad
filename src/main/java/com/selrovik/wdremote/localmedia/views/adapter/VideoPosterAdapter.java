/*
 * Feeds MovieDBSearchData entries to an Android list widget, showing each entry's poster in a row
 * built from image_text_horizontal_item. Callers fill the adapter with updataList and empty it
 * with clear. getView shows a placeholder and then either a bitmap already cached for that row
 * position or, failing that, starts a download on the shared thread pool. The download uses the
 * metadata helper chosen by the ChooseStatus given at construction. The worker reads the entry
 * under the adapter lock, caches the bitmap and hands it to the UI thread to display.
 */
package com.selrovik.wdremote.localmedia.views.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.views.VideoContentView;
import com.selrovik.wdremote.metadata.MetadataNetworkHelper;
import com.selrovik.wdremote.metadata.MetadataNetworkHelperFactory;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;
import com.selrovik.wdremote.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;

public class VideoPosterAdapter extends BaseAdapter {
    
    private static final String tag = VideoPosterAdapter.class.getSimpleName();

    private LruCache<Integer, Bitmap> mCache;
    private LayoutInflater mInflater;
    private MainControlActivity mContext;
    private List<MovieDBSearchData> mList;
    private VideoContentView.ChooseStatus mStatus;

    public VideoPosterAdapter(MainControlActivity context, VideoContentView.ChooseStatus status) {
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Holds downloaded posters by row position, sized with 30, so scrolling back to a row
        // reuses its bitmap instead of fetching it again.
        mCache = new LruCache<Integer, Bitmap>(30);
        mStatus = status;
    }

    /**
     * Empties both the poster cache and the entry list and then notifies observers, so the widget
     * redraws with a count of 0.
     */
    public void clear() {
        mCache.clear();
        if (mList != null)
            mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before the first updataList call there is no list, so the adapter reports zero rows.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    /**
     * Synchronized with updataList so a background worker never reads the list while it is being
     * cleared and refilled.
     */
    private synchronized MovieDBSearchData getData(int pos) {
        return mList.get(pos);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Copies the given entries into the adapter's own list, creating it on the first call and
     * reusing it afterwards. It does not notify observers, so the caller must call
     * notifyDataSetChanged for the widget to show the new rows.
     */
    public synchronized void updataList(List<MovieDBSearchData> list) {
        if (mList == null)
            mList = new ArrayList<MovieDBSearchData>();
        else
            mList.clear();
        mList.addAll(list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused, so each ImageView
        // belongs to a single row view.
        View view = mInflater.inflate(R.layout.image_text_horizontal_item, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.performer_pic);
        final int pos = position;
        imageView.setImageResource(R.drawable.localmedia_video_placeholder);
        Bitmap bitmap = mCache.get(pos);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            loadImage(pos, imageView);
        }
        return view;
    }

    private void loadImage(final int pos, final ImageView imageView) {
        final Runnable worker = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a pool thread. A path that StringUtils.isNull rejects, no helper for
                    // the status, or a null bitmap leaves the placeholder showing, and any
                    // exception is logged.
                    MovieDBSearchData searchData = getData(pos);
                    String path = searchData.getmPosterPath();

                    if (!StringUtils.isNull(path)) {
                        MetadataNetworkHelper metadataNetworkHelper = MetadataNetworkHelperFactory
                                .getHelper(mStatus);
                        if (metadataNetworkHelper != null) {
                            final Bitmap bitmap = 
                                    metadataNetworkHelper.getDBPosterBig(path);

                            if (bitmap != null) {
                                mCache.put(pos, bitmap);
                                // Views may only be changed on the UI thread, so the bitmap is
                                // posted there after being cached.
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                }
            };
        };
        ThreadPool.excuteShortTask(worker);
    }
}
