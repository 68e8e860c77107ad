/*
 * Shows cast members as rows with a name and a picture from a list of MovieDBCastData.
 * updataCastList sets the data, clears the image cache and chooses mStatus from the metadata type.
 * getView shows a placeholder picture and then either uses a cached bitmap keyed by image path or
 * starts loadImage. loadImage fetches the picture on ThreadPool through the MetadataNetworkHelper
 * chosen by mStatus, caches it and sets it on the UI thread. setWidth and setHeight optionally
 * override the picture size.
 */
package com.selrovik.wdremote.localmedia.views.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.views.VideoContentView;
import com.selrovik.wdremote.metadata.MetadataNetworkHelper;
import com.selrovik.wdremote.metadata.MetadataNetworkHelperFactory;
import com.selrovik.wdremote.metadata.model.MovieDBCastData;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;
import com.selrovik.wdremote.util.ThreadPool;

import java.util.List;

public class VideoAdapter extends BaseAdapter {
    /**
     * Marks a width or height that was never set, in which case the layout's own image size is
     * kept.
     */
    private final static int DEFAULT = -1;
    
    private List<MovieDBCastData> mCastDatas;
    private MainControlActivity mContext;
    private LayoutInflater mInflater;
    private LruCache<String, Bitmap> mCache;
    private int mLayoutRes;
    /**
     * Decides which metadata helper fetches pictures; it stays NONE until updataCastList runs.
     */
    private VideoContentView.ChooseStatus mStatus = VideoContentView.ChooseStatus.NONE;
    private int mItemWidth = DEFAULT;
    private int mItemHeight = DEFAULT;
    
    private static final String tag = VideoAdapter.class.getSimpleName();
    
    public VideoAdapter(MainControlActivity context, int layout) {
        mContext = context;
        mLayoutRes = layout;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCache = new LruCache<String, Bitmap>(10);
    }
    
    /**
     * Keeps a reference to the caller's list rather than a copy, and clears the cache so bitmaps
     * from the previous cast list are not reused.
     */
    public void updataCastList(List<MovieDBCastData> castDatas, int metaDataType) {
        mCache.clear();        
        mCastDatas = castDatas;
        this.notifyDataSetChanged();
        
        // 1 = movie, 2 = TV, anything else = personal
        if (metaDataType == 1) {
            mStatus = VideoContentView.ChooseStatus.MOVIE;
        } else if (metaDataType == 2) {
            mStatus = VideoContentView.ChooseStatus.TV;
        } else {
            mStatus = VideoContentView.ChooseStatus.PERSONAL;
        }
    }
    
    public void setWidth(int width) {
        mItemWidth = width;
    }
    
    public void setHeight(int height) {
        mItemHeight = height;
    }

    @Override
    public int getCount() {
        return mCastDatas == null ? 0 : mCastDatas.size();
    }

    public void clearCache() {
        mCache.clear();
    }
    
    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, rather than the cast entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // A fresh row is inflated on every call and convertView is ignored, so each row view
            // is bound once and a late image cannot land in a row rebound to another cast member.
            convertView =  mInflater.inflate(mLayoutRes, null);
            ViewHolder holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.performer_pic);
            holder.textView = (TextView) convertView.findViewById(R.id.performer_name);
            
            convertView.setTag(holder);
            
            final int pos = position;
            final ViewHolder finalHolder = holder;
            MovieDBCastData castData = mCastDatas.get(pos);
            
            if (mItemWidth != DEFAULT) {
                finalHolder.imageView.getLayoutParams().width = mItemWidth; 
            }
            
            if (mItemHeight != DEFAULT) {
                finalHolder.imageView.getLayoutParams().height = mItemHeight; 
            }
            
            // The placeholder is set first so the row shows it until a loaded picture arrives.
            finalHolder.imageView.setImageResource(R.drawable.image_mugshot_metadata_movies_gesturegad);            
            finalHolder.textView.setText(castData.getmName());
            
            // A recycled cached bitmap is treated like a miss and loaded again.
            Bitmap bitmap = mCache.get(castData.getmImagePath());
            
            // load image.
            if (bitmap == null || bitmap.isRecycled()) {
                loadImage(pos, castData, finalHolder.imageView);
            } else { // just set image.
                finalHolder.imageView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            Log.d(tag, e.getMessage(), e);
        }
        
        return convertView;
    }
    
    private class ViewHolder {
        ImageView imageView;
        TextView textView;
    }
    
    /**
     * Does nothing if the cast list is gone, the path is empty, no helper exists for mStatus or
     * the fetch returns null, leaving the placeholder shown.
     */
    private void loadImage(int pos, final MovieDBCastData castData, final ImageView imageView) {
 
        // create runnable for background thread.
        Runnable worker = new Runnable() {
            
            @Override
            public void run() {
                try {
                    if (mCastDatas != null) {
                        final String path = castData.getmImagePath();
                        
                        if (!StringUtils.isNull(path)) {
                            MetadataNetworkHelper metadataNetworkHelper = MetadataNetworkHelperFactory.getHelper(mStatus);
                            if (metadataNetworkHelper != null) {
                                final Bitmap bitmap = metadataNetworkHelper.getDBPosterSmall(castData.getmImagePath());
                                if (bitmap != null) {
                                    // cache.
                                    mCache.put(path, bitmap);
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imageView.setImageBitmap(bitmap); 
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
}
