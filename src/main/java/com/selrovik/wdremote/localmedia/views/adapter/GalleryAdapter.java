/*
 * Feeds a gallery of media items from one folder, where the count shown is set from outside and
 * can be larger than the number of items held so far. getView shows items already in the list at
 * once. For positions beyond the list, an AsyncTask calls getItem off the UI thread, and getItem
 * asks the local media browser for the item in the current folder. The result is applied only if
 * the recycled row still shows that position. Thumbnails come from a shared LruCache or are
 * fetched through the universal image loader, and the loader's callback draws only if the
 * ImageView's tag still equals the cache key. Placeholders depend on the media type given at
 * construction.
 */
package com.selrovik.wdremote.localmedia.views.adapter;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * this is the adapter for media browse page
 */
public class GalleryAdapter extends BaseAdapter {

    private static final String tag = GalleryAdapter.class.getName();

    /**
     * Last position passed to getView; the list can request rows in any order, so this is the most
     * recent request, not a visible row.
     */
    private int mCurrentPosition = 0;

    /**
     * Appended to an item's resource URL to form the cache key of its large thumbnail, so large
     * and small thumbnails of one item are cached apart; e.g. "item/1" becomes "item/1-big".
     */
    public String largeThumbnailExt = "-big";

    /**
     * Picks placeholders and display options; only 4, 1 and 2 have entries in displayMap and
     * drawables in setMediaImage, so any other value leaves rows without placeholders or thumbnail
     * loads.
     */
    private int mediaType;

    /**
     * Number of getItem calls currently fetching from the browser; it is raised before the fetch,
     * lowered in finally, and also handed to the browser call.
     */
    private AtomicInteger fetchingDataThreadCount = new AtomicInteger(0);

    /**
     * Items loaded so far, indexed by gallery position; it may be shorter than mCount, and it is
     * passed to the browser call in getItem.
     */
    private List<WDMediaItem> mMediaItemObjects;

    private LayoutInflater inflater;

    private MainControlActivity mContext;

    /**
     * Folder being shown; getItem fetches missing positions only when this is set and is a
     * directory.
     */
    private WDMediaItem mMediaItem;

    /**
     * Count reported to the view, changed only by setCount; addItems, clearContent and
     * updateCarouselAdapter leave it as it is, so it has to be set separately when the total
     * changes.
     */
    private int mCount;

    /**
     * Supplied by updateCarouselAdapter and null until then; while null, no thumbnail is read from
     * or stored in a cache, so each file row with a thumbnail URL goes to the image loader.
     */
    private LruCache<String, Bitmap> mThumbCache;

    private Map<Integer, DisplayImageOptions> displayMap;

    public GalleryAdapter(MainControlActivity mConActivity , int mediaType) {
        mContext = mConActivity;
        this.mediaType = mediaType;
        mMediaItemObjects = new ArrayList<WDMediaItem>();
        displayMap = new HashMap<Integer, DisplayImageOptions>();
        inflater = LayoutInflater.from(mContext);
        initDisplayOptionMap();
    }

    /**
     * Appends after the existing items without notifying the view or changing mCount, and always
     * returns true; a null list throws on size().
     */
    public boolean addItems(List<WDMediaItem> incomingItems) {
        for(int i = 0; i < incomingItems.size(); i++) {
            mMediaItemObjects.add(incomingItems.get(i));
        }

        return true;
    }

    public int getCurrentPosition() {
        return this.mCurrentPosition;
    }

    public void setFolder(WDMediaItem folder) {
        mMediaItem = folder;
    }

    public List<WDMediaItem> getAdapterData() {
        return mMediaItemObjects;
    }

    public WDMediaItem getFolder() {
        return mMediaItem;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    /**
     * init diffirent media type resource id
     */
    private void initDisplayOptionMap() {
        // Three passes build options for media types 4, 1 and 2. Each pass uses its placeholder as
        // the stub, empty-URI and failure image, fades in over 300 ms and decodes with
        // power-of-two sampling. The local mediaType shadows the field and serves only as the map
        // key.
        for (int i = 0 ;i < 3; i++) {
            DisplayImageOptions options;
            int resourceId;
            int mediaType;
            if (i == 0) {
                resourceId = R.drawable.localmedia_video_placeholder;
                mediaType = 4;
            } else if (i == 1) {
                resourceId = R.drawable.localmedia_music_placeholder;
                mediaType = 1;
            } else {
                resourceId = R.drawable.localmedia_photo_placeholder;
                mediaType = 2;
            }

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                    .showStubImage(resourceId)
                    .showImageForEmptyUri(resourceId)
                    .showImageOnFail(resourceId)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);

            options = builder.build();
            displayMap.put(mediaType, options);
        }
    }

    /**
     * Empties the items and the shared thumbnail cache, but keeps mCount and the folder and does
     * not notify the view.
     */
    public void clearContent() {
        if(mMediaItemObjects != null) {
            mMediaItemObjects.clear();
        }

        if(mThumbCache != null) {
            mThumbCache.clear();
        }

    }

    @Override
    public int getCount() {
        return mCount;
    }

    /**
     * The cache comes from outside, so clearing it also empties it for every other holder of the
     * same cache.
     */
    public void clearCache() {
        if (mThumbCache != null) {
            mThumbCache.clear();
        }
    }



    /**
     * update gallery adapter data
     * @param newResultData new data list
     * @param thumbCache thumbnail cache
     */
    public void updateCarouselAdapter(List<WDMediaItem> newResultData, LruCache<String, Bitmap> thumbCache) {
        Log.d(tag, "GalleryAdapter update GalleryAdapter");
        // The cache is replaced, not merged; passing null turns off cache lookups and stores.
        this.mThumbCache = thumbCache;

        if(mMediaItemObjects != null) {
            mMediaItemObjects.clear();
        }

        // A null list leaves the adapter with no items; the view is notified in both cases.
        if (null == newResultData) {
            Log.d(tag, "GalleryAdapter update GalleryAdapter newResults == null");
        } else {
            mMediaItemObjects.addAll(newResultData);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Synchronized, so lookups from several row tasks run one at a time. Returns the loaded item
     * at this position if there is one. Otherwise, when the folder is a directory, it asks the
     * local media browser with the position, 30 and this item list. It returns null when neither
     * case applies or when the fetch throws.
     */
    @Override
    public synchronized Object getItem(int position) {
        WDMediaItem mediaItem = null;
        // The size check keeps positions beyond the loaded items out of get(); a null entry inside
        // the list also falls through to a fetch.
        if(mMediaItemObjects.size() > position && mMediaItemObjects.get(position) != null) {
            mediaItem = mMediaItemObjects.get(position);
        } else if(mMediaItem != null && mMediaItem.isDirectory()) {
            try {
                // Raised before the call and lowered in finally, so the count returns to its
                // earlier value even when the fetch throws.
                fetchingDataThreadCount.incrementAndGet();
                mediaItem = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).getCurrentItem(
                        mMediaItem, position, 30, mMediaItemObjects, fetchingDataThreadCount);
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            } finally {
                fetchingDataThreadCount.decrementAndGet();
            }
        }
        return mediaItem;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        this.mCurrentPosition = position;

        try {
            ViewHolder holder;
            // A freshly inflated row records the image's width and left margin from the layout, so
            // restoreImageWidth can undo the zero width that directory rows set, after the view is
            // recycled.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.local_photo_item_view, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.media_item_image);
                holder.width = ((RelativeLayout.LayoutParams) holder.imageView.getLayoutParams()).width;
                holder.leftMargin = ((RelativeLayout.LayoutParams) holder.imageView.getLayoutParams()).leftMargin;

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Storing the position lets a pending task for an earlier position see that this
            // holder has been reused.
            holder.position = position;
            // Clearing the tag keeps an earlier thumbnail callback from drawing into this recycled
            // view, because callbacks draw only when the tag equals their key.
            holder.imageView.setTag(null);

            if(mMediaItemObjects.size() > position && mMediaItemObjects.get(position) != null) {
                final WDMediaItem dlnaItem = mMediaItemObjects.get(position);

                // Directory rows collapse the image to zero width and no thumbnail is loaded; file
                // rows restore the width recorded when the view was inflated.
                if (dlnaItem.isDirectory()) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.imageView.getLayoutParams();
                    lp.width = 0;
                    lp.leftMargin = 0;
                } else {
                    restoreImageWidth(holder);
                    loadImage(dlnaItem, holder.imageView);
                }
            } else {
                // The recycled holder is captured; the result is applied only if the holder still
                // shows this position when the task finishes.
                final ViewHolder asyncHolder = holder;
                AsyncTask<Integer, Integer, WDMediaItem> asyncTask = new AsyncTask<Integer, Integer, WDMediaItem>() {

                    private int position;

                    @Override
                    protected WDMediaItem doInBackground(Integer... params) {

                        // getItem may block on the browser fetch here, off the UI thread; this
                        // position field is read again in onPostExecute to check the holder.
                        position = params[0];

                        WDMediaItem dlnaItem = (WDMediaItem)getItem(position);
                        return dlnaItem;
                    }

                    @Override
                    protected void onPostExecute(WDMediaItem result) {
                        WDMediaItem dlnaItem = result;
                        // A null result, from having no folder or from a failed fetch, leaves the
                        // row unchanged.
                        if (dlnaItem != null && asyncHolder.position == position) {
                            if (dlnaItem.isDirectory()) {
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)asyncHolder.imageView.getLayoutParams();
                                lp.width = 0;
                                lp.leftMargin = 0;
                            } else {
                                restoreImageWidth(asyncHolder);
                                loadImage(dlnaItem, asyncHolder.imageView);
                            }
                        }
                    }
                };

                asyncTask.execute(position);
            }
        } catch (Exception e) {
            Log.e(tag, "getView --> " + position, e);
        }

        return convertView;
    }

    // try to load image
    private void loadImage(WDMediaItem dlnaItem ,ImageView imageView) {
        String thumbURL = dlnaItem.getLargeThumbURL();
        String key;
        if (thumbURL == null || thumbURL.length() == 0) {
            thumbURL = dlnaItem.getThumbURL();
            key = dlnaItem.getResourceURL();
        } else {
            key = dlnaItem.getResourceURL() + largeThumbnailExt;
        }
        imageView.setTag(key);

        if (thumbURL == null || thumbURL.length() == 0) {
            setMediaImage(imageView, dlnaItem);
            Log.w(tag, "No thumb URL " + dlnaItem.getTitle());
        } else {
            Bitmap b = null;
            if(mThumbCache != null) {
                b = mThumbCache.get(key);
            }
            if (b != null && !b.isRecycled()) {
                imageView.setImageBitmap(b);
            } else {
                setMediaImage(imageView, dlnaItem);
                loadThumbnail(dlnaItem, imageView);
            }
        }
    }

    /**
     * Shows the placeholder for the adapter's media type on file rows only; directories and types
     * other than 4, 1 and 2 keep whatever image the view already holds.
     */
    private void setMediaImage(ImageView imageView, WDMediaItem currentObject) {
        if (!currentObject.isDirectory()) {
            if(mediaType == 4) {
                imageView.setImageResource(R.drawable.localmedia_video_placeholder);
            } else if(mediaType == 1) {
                imageView.setImageResource(R.drawable.localmedia_music_placeholder);
            } else if(mediaType == 2) {
                imageView.setImageResource(R.drawable.localmedia_photo_placeholder);
            }
        }

    }

    // load thumb nail
    private void loadThumbnail(final WDMediaItem mediaItem,final ImageView imageView) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisplayImageOptions options = displayMap.get(mediaType);
                if (options != null) {
                    ThumbnailLoader thumbnailLoader = new ThumbnailLoader(imageView);
                    thumbnailLoader.loadThumbnail(mediaItem, options);
                }
            }
        });
    }

    /**
     * Per-row state: the position last bound, and the image width and left margin as inflated,
     * used to restore file rows.
     */
    private class ViewHolder {
        ImageView imageView;
        int position;
        int width;
        int leftMargin;
    }

    /**
     * Writes the recorded width and margin back, then sets the params again so the view takes the
     * change.
     */
    private void restoreImageWidth(ViewHolder holder) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
        lp.width = holder.width;
        lp.leftMargin = holder.leftMargin;
        holder.imageView.setLayoutParams(lp);
    }

    /**
     * One instance per load. It holds the target view, item, URL and key that the listener reads
     * when the image arrives, so loadThumbnail must set them before the load is started.
     */
    private class ThumbnailLoader{
        private ImageLoader mLoader;
        private WDMediaItem mMediaItem;
        private ImageView mImageView;
        private String url = null;
        private String key = null;

        /**
         * Only completion is handled. The bitmap is cached under the key when the adapter has a
         * cache, then shown only if the view's tag still equals the key, since the view may have
         * been bound to another item in the meantime. Start, failure and cancel do nothing, so the
         * placeholder stays.
         */
        private ImageLoadingListener listener = new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String url, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String url, View view,
                                          Bitmap bitmap) {
                try {
                    if (!bitmap.isRecycled()) {
                        if(mMediaItem != null && mThumbCache != null) {
                            mThumbCache.put(key, bitmap);
                        }
                        if (key != null && key.equals(mImageView.getTag())) {
                            mImageView.setImageBitmap(bitmap);
                        }
                    }
                } catch (Exception e) {
                    Log.i(tag, e.getMessage(), e);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        };

        public ThumbnailLoader(ImageView imageView) {
            mLoader = ImageLoader.getInstance();
            mImageView = imageView;
        }

        /**
         * Picks the URL and key the same way as the adapter's loadImage, so the key here matches
         * the tag set on the view there.
         */
        public void loadThumbnail(WDMediaItem mediaItem, DisplayImageOptions options) {
            mMediaItem = mediaItem;
            // prefer the large thumbnail, cached under its own key
            if (!StringUtils.isEmpty(mMediaItem.getLargeThumbURL())) {
                url = mMediaItem.getLargeThumbURL();
                key = mMediaItem.getResourceURL() + largeThumbnailExt;
            } else {
                url = mMediaItem.getThumbURL();
                key = mMediaItem.getResourceURL();
            }
            mLoader.loadImage(url, options, listener);
        }
    }

}
