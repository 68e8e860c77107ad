/*
 * Shows a grid of poster images for a list of metadata entries. getView tags each recycled
 * ImageView with the entry's poster URL and shows the cached bitmap when there is one. Otherwise
 * loadImage downloads the poster on a thread pool through a network helper picked by the current
 * choose status, caches it, and posts it to the UI thread only if the view still carries the same
 * URL. updataCrewList replaces the list and status and clears the cache in one step.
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
import com.selrovik.wdremote.metadata.model.MovieDBPosterData;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;
import com.selrovik.wdremote.util.ThreadPool;

import java.util.List;

public class ImageAdapter extends BaseAdapter {

    private static final String tag = ImageAdapter.class.getSimpleName();

    private LayoutInflater mInflater;

    private List<MovieDBPosterData> mCrewDatas;

    /**
     * Poster bitmaps keyed by poster URL, created with 10 as its limit and cleared whenever the
     * list is replaced.
     */
    private LruCache<String, Bitmap> mCache;

    private MainControlActivity mContext;

    /**
     * Chooses the network helper in loadImage; it is set from the metadata type in updataCrewList.
     */
    private VideoContentView.ChooseStatus mStatus = VideoContentView.ChooseStatus.NONE;

    public ImageAdapter(MainControlActivity context) {
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCache = new LruCache<String, Bitmap>(10);
    }

    /**
     * Maps type 1 to MOVIE, type 2 to TV and any other value to PERSONAL. The view is not notified
     * here.
     */
    public void updataCrewList(List<MovieDBPosterData> crewDatas, int metaDataType) {

        mCache.clear();
        mCrewDatas = crewDatas;
        if (metaDataType == 1) {
            mStatus = VideoContentView.ChooseStatus.MOVIE;
        } else if (metaDataType == 2) {
            mStatus = VideoContentView.ChooseStatus.TV;
        } else {
            mStatus = VideoContentView.ChooseStatus.PERSONAL;
        }
    }

    @Override
    public int getCount() {
        return (mCrewDatas == null) ? 0 : mCrewDatas.size();
    }

    public void clearCache() {
        mCache.clear();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as an Integer, not the poster entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        try {

            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.image_item, null);
                holder = new ViewHolder();

                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.imgView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.imageView.setImageBitmap(null);
            }

            // The transparent drawable replaces any earlier poster right away, so a recycled view
            // does not show another entry's image while loading.
            holder.imageView.setImageResource(R.drawable.transparent);

            // The tag is the poster URL, which the callback in loadImage compares before drawing.
            holder.imageView.setTag(mCrewDatas.get(pos).getmPosterURL());
            Bitmap bitmap = mCache.get(mCrewDatas.get(pos).getmPosterURL());
            if (bitmap != null) {
                holder.imageView.setImageBitmap(bitmap);
            } else {
                loadImage(pos, holder.imageView);
            }
        } catch (Exception e) {
            // Any exception, such as a position outside the list, is logged and the view is
            // returned as it is.
            Log.d(tag, e.getMessage(), e);
        }
        return convertView;
    }

    /**
     * Downloads on the short-task pool; the view may be recycled by the time the result arrives,
     * so the poster is shown only if the view is still tagged with the same URL.
     */
    private void loadImage(final int pos, final ImageView imageView) {
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                try {
                    // The list is read when the task runs, not when it was queued.
                    if (mCrewDatas != null) {
                        MovieDBPosterData crewData = mCrewDatas.get(pos);
                        final String path = crewData.getmPosterURL();
                        if (!StringUtils.isNull(path)) {
                            // The helper depends on mStatus at run time; when the factory returns
                            // null, nothing loads and the transparent placeholder stays.
                            MetadataNetworkHelper metadataNetworkHelper = MetadataNetworkHelperFactory.getHelper(mStatus);
                            if (metadataNetworkHelper != null) {
                                final Bitmap bitmap = metadataNetworkHelper.getDBPosterBig(crewData.getmPosterURL());
                                if (bitmap != null) {
                                    // Cached before the UI check, so a later getView for this URL
                                    // finds it even if this view has been recycled.
                                    mCache.put(path, bitmap);

                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (path.equals(imageView.getTag())) {
                                                imageView.setImageBitmap(bitmap);
                                            }
                                        }
                                    });
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }
        };
        ThreadPool.excuteShortTask(worker);
    }

    private class ViewHolder {
        ImageView imageView;
    }

}
