/*
 * Draws a folder tile for a carousel: a background picked by media type and layout style, with up
 * to four child thumbnails center-cropped into fixed sub-rectangles of one composite bitmap.
 * loadFolderThumbnail either reuses a cached StyleEntry for the folder's key or queues a
 * LoadThumbnailTask. That task browses the folder, picks its children (descending into subfolders
 * for a file), and hands each file to a ThumbnailLoader. The loader gets the image from the item
 * cache, movie metadata, the image loader or frame extraction, and paints it into the composite on
 * the UI thread. setActivity and setCache must be called before loading, because every path uses
 * the activity and both caches.
 */
package com.selrovik.wdremote.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.wd.util.JniReturn;
import com.wd.util.ffmpeg;
import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.views.adapter.CarouselAdapter;
import com.selrovik.wdremote.metadata.MovieDataUtils;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Custom view whose state (key, style, type, composite bitmap, background) is shared by the view,
 * its background tasks and its UI-thread callbacks.
 */
public class CombineImageView extends View {
    private String tag = "CombineImageView";
    /**
     * Static, so one Paint serves every instance's onDraw.
     */
    private static Paint mPaint = new Paint();

    // Rectangles
    private Rect oneRect, twoRectStyle11, twoRectStyle12, twoRectStyle21, twoRectStyle22, drawRect;
    /**
     * Quadrant tiles for the FOUR layout, filled in order 0 to 3 as top-left, top-right,
     * bottom-left, bottom-right.
     */
    private Rect rect1, rect2, rect3, rect4;
    /**
     * Deepest folder level findItemInFolder browses before it gives up and returns the folder
     * itself.
     */
    private static int RESURSIVE_DEPTH = 4;
    /**
     * Written by getStyle before tiles are combined; combineBitmap reads it to choose the
     * rectangles, and it is stored in each cache entry.
     */
    private Style mStyle = Style.NONE;
    /**
     * Carousel position this view is bound to; a finished loader repaints only if its own position
     * still equals this.
     */
    private int mKey;
    /**
     * Upper bound on children taken from a folder and page size for browsing; loadFolderThumbnail
     * sets it to 1 before it queues any task.
     */
    private int needChildCount = 4;
    /**
     * Tile size comes from dimension resources, not from measurement, so the rectangles and the
     * composite keep this size whatever onMeasure returns.
     */
    private int mWidth;
    private int mHeight;
    private Resources res;
    /**
     * Folder entries keyed by buildKeyForItem; injected by setCache and shared with whoever owns
     * the cache.
     */
    private LruCache<Integer, CarouselAdapter.StyleEntry> mFolderThumbCache;
    /**
     * Per-file thumbnails keyed by resource URL, so a file shown in several folders is loaded
     * once.
     */
    private LruCache<String, Bitmap> mItemThumbCache;
    /**
     * Created on first use in loadThumbnailFromPath and then kept for this view.
     */
    ffmpeg ffmpeg = null;
    private int middleWidth;
    private int middleHeigth;

    /**
     * Tile layout; getStyle picks it from how many children a folder gave.
     */
    public enum Style {
        ONE("one"), TWO("two"), FOUR("four"), NONE("none");

        private String mStyle;

        private Style(String style) {
            mStyle = style;
        }

        public String getStyle() {
            return mStyle;
        }
    }

    /**
     * Reads the tile size, derives the centre lines, then builds every rectangle once, since they
     * depend only on resources.
     */
    public CombineImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWidth = context.getResources().getDimensionPixelSize(R.dimen.media_content_carouse_folder_item_width);
        mHeight = context.getResources().getDimensionPixelSize(R.dimen.media_content_carouse_folder_item_height);
        middleWidth = mWidth / 2;
        middleHeigth = mHeight / 2;
        res = context.getResources();
        initThumbnailRect();
        setFocusable(true);
    }

    /**
     * Example with width 200, height 160, startX 10, startY 10, space 4, endY 14, margin 2:
     * OffsetY is 4, oneRect is (10,10,190,150), rect1 is (10,10,96,80), rect4 is (104,88,190,150),
     * and twoRectStyle21 is (10,45,96,115).
     */
    private void initThumbnailRect() {
        int startX = res.getDimensionPixelSize(R.dimen.folder_thumbnail_start_x_offset);
        int startY = res.getDimensionPixelSize(R.dimen.folder_thumbnail_start_y_offset);
        int space = res.getDimensionPixelSize(R.dimen.folder_thumbnail_space);
        int endY = res.getDimensionPixelSize(R.dimen.folder_thumbnail_end_y_offset);
        int margin = res.getDimensionPixelSize(R.dimen.folder_thumbnail_margin);
        // Gap between the top and bottom insets; the quadrant bottoms and the lower quadrants'
        // tops are shifted down by it.
        int OffsetY = Math.abs(startY - endY);
        oneRect = new Rect(startX, startY, mWidth - startX, mHeight - startY);
        // Full-height side-by-side halves, used by the TWO layout when the type is 4.
        twoRectStyle11 = new Rect(startX, startY, middleWidth - space, mHeight - endY); //left
        twoRectStyle12 = new Rect(middleWidth + space, startY, mWidth - startX, mHeight - endY);//right
        rect1 = new Rect();
        rect1.left = startX;
        rect1.top = startY;
        rect1.right = middleWidth - space;
        rect1.bottom = middleHeigth - space + OffsetY;
        rect2 = new Rect();
        rect2.left = middleWidth + space;
        rect2.top = startY;
        rect2.right = mWidth - startX;
        rect2.bottom = middleHeigth - space + OffsetY;
        rect3 = new Rect();
        rect3.left = startX;
        rect3.top = middleHeigth + space + OffsetY;
        rect3.right = middleWidth - space;
        rect3.bottom = mHeight - endY + OffsetY;
        rect4 = new Rect();
        rect4.left = middleWidth + space;
        rect4.top = middleHeigth + space + OffsetY;
        rect4.right = mWidth - startX;
        rect4.bottom = mHeight - endY + OffsetY;
        // Same width as rect1 and the same height as rect1, but centred on the middle line, for
        // the TWO layout with other types.
        twoRectStyle21 = new Rect();
        twoRectStyle21.left = rect1.left;
        twoRectStyle21.top = middleHeigth - (rect1.bottom - rect1.top) / 2;
        twoRectStyle21.right = rect1.right;
        twoRectStyle21.bottom = middleHeigth + (rect1.bottom - rect1.top) / 2;
        twoRectStyle22 = new Rect();
        twoRectStyle22.left = rect2.left;
        twoRectStyle22.top = middleHeigth - (rect1.bottom - rect1.top) / 2;
        twoRectStyle22.right = rect2.right;
        twoRectStyle22.bottom = middleHeigth + (rect1.bottom - rect1.top) / 2;
        // Background area, inset by margin on each side; onDraw scales the folder background into
        // it.
        drawRect = new Rect(margin, margin, mWidth - margin, mHeight - margin);
    }

    /**
     * Only schedules a redraw; paths that run on the task queue post it through runOnUiThread.
     */
    private void refersh() {
        invalidate();
    }

    /**
     * Media type used to choose the background; startLoadThumbnail may replace it with the first
     * child's item type.
     */
    private int mType;

    /**
     * Sets the type given by the caller; a value of 2 or 4 is kept by startLoadThumbnail instead
     * of being taken from the children.
     */
    public void setViewType(int mediaType) {
        mType = mediaType;
    }

    /**
     * Only an EXACTLY spec gives a size; any other mode measures 0, so the layout must fix this
     * view's dimensions.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Example: EXACTLY 240 gives 240, while AT_MOST 240 or UNSPECIFIED gives 0.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    /**
     * Shared, decoded background from Folder; it is not owned by this view, and clear only drops
     * the reference.
     */
    private Bitmap mFolderBg; // folder background;
    /**
     * Last folder passed in; the completion log reads its title.
     */
    private WDMediaItem mCurrentObject;

    /**
     * Only directories are handled. A cache hit reuses the stored composite and background and
     * repaints at once; a miss queues a task. Exceptions, such as caches or activity not yet set,
     * are logged and swallowed.
     */
    public void loadFolderThumbnail(final WDMediaItem currentObject, int pos) {
        try{
            if (currentObject != null && currentObject.isDirectory()) {
                LocalMediaController.getInstance().getCurrentDMS().getDeviceType();
                // Set to 1 before the task is created, so get4Child keeps at most one child and
                // getStyle yields ONE or NONE in this path.
                needChildCount = 1;
                mCurrentObject = currentObject;
                // key must be set before the task is constructed, because the task copies key into
                // mFolderKey in its field initializer.
                key = buildKeyForItem(currentObject);
                Log.d(tag, currentObject.getTitle()+ " for key = " +key);
                if (mFolderThumbCache.containsKey(key)) {
                    CarouselAdapter.StyleEntry entry = mFolderThumbCache.get(key);
                    newBitmap = entry.bitmap;
                    Log.d(tag, "mType = " + mType + "mStyle = " + mStyle.getStyle());
                    // The background is rebuilt from the cached type and style, not from the
                    // view's current mType or mStyle.
                    mFolderBg = Folder.getFolderBg(mActivity, entry.type, entry.style);
                    Log.d(tag, "mFolderBg = " + mFolderBg);
                    Log.d(tag, "get from cache newBitmap = " + newBitmap);
                    refersh();
                } else {
                    // addTask for loading thumbnails
                    LoadThumbnailTask task = new LoadThumbnailTask(currentObject, pos);
                    Log.i(tag, "add load thumbnail task for " + currentObject.getTitle()+ " for key = " +key);
                    // Runs later on the shared thumbnail queue; the view may have been rebound or
                    // cleared by then.
                    LocalMediaController.getInstance().getThumbnailTaskQueue().addTask(task);
                }
            }
        }catch (Exception e){
            // Any failure leaves the view as it was, with no background or composite set here.
            Log.e(tag, "loadFolderThumbnail exception ", e);
        }
    }

    /**
     * Queued work for one folder: it rechecks the cache, browses the folder, chooses children and
     * dispatches one ThumbnailLoader for each chosen file.
     */
    public class LoadThumbnailTask implements Runnable {
        private WDMediaItem mCurrentObject;
        private int mPos;
        /**
         * Checked before browsing and before each child; once true, no further loaders are
         * dispatched.
         */
        private AtomicBoolean mCancel = new AtomicBoolean(false);
        /**
         * Snapshot of key taken when the task is built, so results are cached under the folder
         * that was requested even if the view's key changes later.
         */
        private int mFolderKey = key;
        /**
         * Tile index given to the next file's loader; it advances only for files, so tiles stay
         * packed from 0 even when directories are skipped.
         */
        int i = 0;

        LoadThumbnailTask(WDMediaItem currentObject, int pos) {
            this.mCurrentObject = currentObject;
            this.mPos = pos;
        }

        /**
         * A null folder throws, and run catches and logs that exception.
         */
        private void startBrowsing(WDMediaItem folder) {
            if (folder == null) {
                throw new IllegalArgumentException("Wrong parameters: folder should not null !");
            }
            List<WDMediaItem> result = get4Child(folder);
            startLoadThumbnail(result);
        }

        /**
         * Uses the controller's cached folder content when present, otherwise browses from offset
         * 0 for needChildCount items. Each kept directory is swapped for the first file
         * findItemInFolder finds, or for the directory itself if none is found.
         */
        private List<WDMediaItem> get4Child(WDMediaItem folder) {
            List<WDMediaItem> items = new ArrayList<WDMediaItem>();
            List<WDMediaItem> result = null;
            result = LocalMediaController.getInstance().getFolderContent(folder);
            if (result == null) {
                result = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(folder, 0,
                        needChildCount);
            }
            int count = 0;
            if (result == null || result.isEmpty()) {
                return items;
            }
            for (WDMediaItem item : result) {
                count++;
                // Stops after needChildCount entries even if the cached content list is longer.
                if (count > needChildCount) {
                    break;
                }
                if (item.isDirectory()) {
                    items.add(findItemInFolder(item, 0));
                } else {
                    items.add(item);
                }
            }
            return items;
        }

        /**
         * find one meta data item of the folder even deep in sub folder.
         * 
         * @param folder folder to find meta data
         * @param recursiveDepth recursive depth
         */
        private WDMediaItem findItemInFolder(WDMediaItem folder, int recursiveDepth) {
            // Called with 0 from get4Child, so the depth inside is 1. Each nested call adds 1; a
            // call whose depth reaches 5 returns its folder unsearched. The result is never null:
            // it is either a file or the folder passed in.
            WDMediaItem result = null;
            List<WDMediaItem> children = LocalMediaController.getInstance().getFolderContent(folder);
            if (children == null) {
                children = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(folder, 0,
                        needChildCount);
            }
            recursiveDepth++;
            if (recursiveDepth <= RESURSIVE_DEPTH) {
                if (children != null && children.size() > 0) {
                    // First pass prefers any file directly in this folder over anything deeper.
                    for (WDMediaItem childfolder : children) {
                        if (!childfolder.isDirectory()) {
                            return childfolder;
                        }
                    }

                    // Files were already excluded, so this pass walks the subfolders in order and
                    // returns the first file found under any of them.
                    for (WDMediaItem childfolder : children) {
                        result = findItemInFolder(childfolder, recursiveDepth);
                        if (!result.isDirectory()) {
                            return result;
                        }
                    }
                }
                // Nothing found within the depth limit, so the folder itself is returned;
                // startLoadThumbnail then skips it as a directory.
                result = folder;
            } else {
                Log.i(tag, recursiveDepth + " findItemInFolder for " + folder.getTitle());
                result = folder;
            }
            return result;
        }

        /**
         * Returns silently when cancelled or when the list is null; an empty list still caches an
         * entry below.
         */
        private void startLoadThumbnail(List<WDMediaItem> result) {
            if (mCancel.get() || result == null) {
                return;
            }
            // Unless the caller fixed the type to 2 or 4, the first child's item type decides the
            // background and the TWO-layout rectangles.
            if (mType != 4 && mType != 2 && mType != 4 && result.size() > 0) {
                mType = result.get(0).getItemType();
            }
            // getStyle also sets mStyle here, before any loader runs, so combineBitmap sees the
            // layout for this child count. The count includes directories that get no tile.
            mFolderBg = Folder.getFolderBg(mActivity, mType, getStyle(result.size()));
            for (WDMediaItem currentObject : result) {
                if (mCancel.get()) {
                    return;
                }
                // Four tiles at most, matching rect1 to rect4.
                if (i > 3) {
                    break;
                }
                final String url = currentObject.getThumbURL();
                final ThumbnailLoader loader = new ThumbnailLoader(currentObject, i, mPos);
                loader.mFolderKey = mFolderKey;
                // check whether is the folder.
                if (!currentObject.isDirectory()) {
                    final Bitmap bitmap2 = mItemThumbCache.get(currentObject.getResourceURL());
                    // A cache hit still goes through the loader on the UI thread, so drawing and
                    // caching happen there as for fresh loads.
                    if (bitmap2 != null && !bitmap2.isRecycled()) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loader.onLoadingComplete(bitmap2);
                            }
                        });
                    } else {
                        // Type 4 items try the metadata lookup first, and that runs on the task
                        // queue, not on the UI thread.
                        if (currentObject.getItemType() == 4) {
                            final WDMediaItem metaDataDLNAItem = currentObject;
                            LocalMediaController.getInstance().getThumbnailTaskQueue().addTask(new Runnable() {
                                public void run() {
                                    loadThumbnailFromMetadata(metaDataDLNAItem, loader, url);
                                }
                            });
                        } else {
                            // The image loader is started from the UI thread, and its listener
                            // then runs the same completion path.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loader.loadThumbnail(url);
                                }
                            });
                        }
                    }
                    i++;
                }
            }
            // An empty folder is still cached, with the current composite (null after clear) and
            // the current style, so later binds hit the cache instead of browsing again.
            if (result.size() == 0) { // file list is empty
                mFolderThumbCache.put(mFolderKey, new CarouselAdapter.StyleEntry(newBitmap, mStyle, mType));
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        refersh();

                    }
                });

            }
        }

        /**
         * Checks the folder cache under the view's current key first, so a folder already finished
         * by another task is reused rather than browsed again.
         */
        @Override
        public void run() {
            try {
                Log.i(tag, "start browse folder " + mCurrentObject.getTitle());
                if (!mCancel.get()) {
                    if (mFolderThumbCache.containsKey(key)) {
                        CarouselAdapter.StyleEntry entry = mFolderThumbCache.get(key);
                        newBitmap = entry.bitmap;
                        mFolderBg = Folder.getFolderBg(mActivity, entry.type, entry.style);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refersh();
                            }
                        });
                        Log.w(tag, "another LoadThumbnailTask done for " + mCurrentObject.getTitle());
                        return;
                    }
                    // Exceptions from browsing or dispatch are caught below and logged; tiles
                    // already dispatched still complete.
                    startBrowsing(mCurrentObject);
                }
            } catch (Exception e) {
                Log.e(tag, "get thumbs doinbackground exception ", e);
            }

        }
    }

    /**
     * Maps the count and stores the result in mStyle: 1 gives ONE, 2 or 3 gives TWO, 4 or more
     * gives FOUR, and 0 gives NONE.
     */
    private Style getStyle(int childrenCount) {
        if (childrenCount == 1) {
            mStyle = Style.ONE;
        } else if (childrenCount == 2 || childrenCount == 3) {
            mStyle = Style.TWO;
        } else if (childrenCount >= 4) {
            mStyle = Style.FOUR;

        } else {
            mStyle = Style.NONE;
        }
        return mStyle;
    }


    /**
     * Extracts a 100 by 100 frame from the item's resource on the task queue. Only a result other
     * than -1 with a live bitmap reaches the loader; otherwise the tile stays empty and nothing
     * repaints.
     */
    private void loadThumbnailFromPath(final WDMediaItem dlnaItem, final ThumbnailLoader loader) {

        LocalMediaController.getInstance().getThumbnailTaskQueue().addTask(new Runnable() {
            public void run() {
                try {
                    int nWidth = 100;
                    int nHeight = 100;
                    JniReturn jniReturn = new JniReturn();
                    // Created on a queue thread and kept in the view field for later extractions.
                    if (ffmpeg == null) {
                        ffmpeg = new ffmpeg();
                    }
                    int result = -1;
                    Bitmap bt = null;
                    Log.w("loadThumbnailFromPath", "loadThumbnailFromPath = " + dlnaItem.getResourceURL()
                            + ", title = " + dlnaItem.getTitle());
                    // With an empty resource URL no extraction is tried, so result stays -1 and no
                    // bitmap is used.
                    if (!StringUtils.isEmpty(dlnaItem.getResourceURL())) {
                        result = ffmpeg.getFrameFromMovie(0, Environment.getExternalStorageDirectory().getAbsolutePath(),
                                dlnaItem.getResourceURL(), jniReturn, 1, nWidth, nHeight);
                    }
                    Log.e(tag,
                            "loadThumbnailFromPath: result = " + result + ", url = " + dlnaItem.getResourceURL()
                                    + ", title = " + dlnaItem.getTitle());
                    if (result != -1) {
                        bt = jniReturn.bitmap;
                    }
                    if (bt != null && !bt.isRecycled()) {
                        final Bitmap bitmap2 = bt;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loader.onLoadingComplete(bitmap2);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Failures are only logged, so the tile stays empty.
                    Log.i(tag, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Fallback order: a bitmap from movie metadata looked up by title, then the item's thumbnail
     * URL through the image loader, then frame extraction from the resource.
     */
    private void loadThumbnailFromMetadata(final WDMediaItem dlnaItem, final ThumbnailLoader loader, final String url) {
        final Bitmap bitmap = MovieDataUtils.getMovieBitmap(mActivity, dlnaItem.getTitle());
        if (bitmap != null && !bitmap.isRecycled()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loader.onLoadingComplete(bitmap);
                }
            });
        } else {
            if (url != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.loadThumbnail(url);
                    }
                });
            } else {
                loadThumbnailFromPath(dlnaItem, loader);
            }
        }
    }

    /**
     * Composite holding all tiles; created lazily by the first finished loader, drawn unscaled at
     * the origin, and shared by reference with the folder cache entry.
     */
    private Bitmap newBitmap;
    /**
     * Folder key for the current bind; clear sets it to -1.
     */
    private int key;

    /**
     * Hash of the item's unique key; two items whose keys hash equal share one folder cache entry.
     */
    private int buildKeyForItem(WDMediaItem item) {
        return item.getUniqueKey().hashCode();
    }

    /**
     * Background first, scaled into drawRect; the composite goes on top at its own size, so both
     * must be live bitmaps to appear.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFolderBg != null && !mFolderBg.isRecycled()) {
            canvas.drawBitmap(mFolderBg, null, drawRect, mPaint);
        }
        if (newBitmap != null && !newBitmap.isRecycled()) {
            canvas.drawBitmap(newBitmap, 0, 0, mPaint);
        }

    }

    /**
     * thumbnail loader with main thread task
     */

    private class ThumbnailLoader {
        /**
         * Tile index that decides which rectangle combineBitmap fills.
         */
        private int thumbPos;
        /**
         * Carousel position at dispatch time; compared with mKey to decide whether to repaint.
         */
        private int mPosition;
        /**
         * Assigned by the task after construction, so results are cached under the folder the task
         * was built for.
         */
        private int mFolderKey;
        private ImageLoader loader = ImageLoader.getInstance();
        private WDMediaItem mMediaitem;
        /**
         * Used both by the image loader and by direct bitmap deliveries; completion touches view
         * state and is always reached on the UI thread in the paths above.
         */
        private ImageLoadingListener listener = new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed load only repaints; nothing is cached for that item.
                refersh();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                try {
                    // Allocates a transparent ARGB_8888 composite at tile size the first time, or
                    // again after clear or recycle.
                    if (newBitmap == null || newBitmap.isRecycled()) {
                        newBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                    }
                    if (loadedImage != null && !loadedImage.isRecycled()) {
                        if (mMediaitem != null) {
                            mItemThumbCache.put(mMediaitem.getResourceURL(), loadedImage);
                        }
                        combineBitmap(thumbPos, loadedImage);
                    }
                    // The entry is written even when no image arrived; because it holds the same
                    // composite object, tiles drawn later also show up in the cached entry.
                    mFolderThumbCache.put(mFolderKey, new CarouselAdapter.StyleEntry(newBitmap, mStyle, mType));
                    Log.i(tag, "cache folder thumbmail for path=" + mCurrentObject.getTitle() + ",key=" + key);
                    // Skips the repaint when the view has been rebound to another position in the
                    // meantime.
                    if (mPosition == mKey) {
                        refersh();
                    }
                } catch (Exception e) {
                    Log.i(tag, e.getMessage(), e);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };

        /**
         * index is the tile slot and pos is the carousel position at dispatch time.
         */
        public ThumbnailLoader(WDMediaItem mediaitem, int index, int pos) {
            mMediaitem = mediaitem;
            thumbPos = index;
            mPosition = pos;
        }

        public void loadThumbnail(String url) {
            loader.loadImage(url, listener);
        }

        /**
         * Sends an already available bitmap through the same completion logic, with a null URI and
         * view.
         */
        public void onLoadingComplete(Bitmap bitmap) {
            listener.onLoadingComplete(null, null, bitmap);
        }
    }

    /**
     * Throws for a negative order or a null bitmap. Orders without a rectangle in the current
     * layout (1 and up in ONE, 2 and up in TWO, 4 and up in FOUR) and the NONE style draw nothing.
     * newBitmap must already exist.
     */
    public void combineBitmap(int order, Bitmap loadedImage) {
        if (order < 0 || loadedImage == null) {
            throw new IllegalArgumentException("Wrong parameters: order must >= 0 and bitmap not null !");
        }
        if (loadedImage != null && !loadedImage.isRecycled()) {
            Canvas cv = new Canvas(newBitmap);
            int width = loadedImage.getWidth();
            int height = loadedImage.getHeight();
            if (mStyle == Style.ONE) {
                centerCropDraw(width, height, oneRect, loadedImage, cv);
            } else if (mStyle == Style.TWO) {
                // In TWO, type 4 uses the full-height halves and other types use the vertically
                // centred tiles.
                if (order == 0) {
                    if (mType == 4) {
                        centerCropDraw(width, height, twoRectStyle11, loadedImage, cv);
                    } else {
                        centerCropDraw(width, height, twoRectStyle21, loadedImage, cv);
                    }
                } else if (order == 1) {
                    if (mType == 4) {
                        centerCropDraw(width, height, twoRectStyle12, loadedImage, cv);
                    } else {
                        centerCropDraw(width, height, twoRectStyle22, loadedImage, cv);
                    }
                }
            } else if (mStyle == Style.FOUR) {
                if (order == 0) {
                    centerCropDraw(width, height, rect1, loadedImage, cv);
                } else if (order == 1) {
                    centerCropDraw(width, height, rect2, loadedImage, cv);
                } else if (order == 2) {
                    centerCropDraw(width, height, rect3, loadedImage, cv);
                } else if (order == 3) {
                    centerCropDraw(width, height, rect4, loadedImage, cv);
                }
            }
        }
    }

    /**
     * Takes the largest centred source area with the target's aspect ratio. Example: a 400x300
     * image into an 86x70 rect: 86*300 < 70*400, so cropWidth = 86*300/70 = 368, cropX = 200-184 =
     * 16, and the full height of 300 is used.
     */
    private void centerCropDraw(int width, int height, Rect rect, Bitmap bitmap, Canvas canvas) {
        int thumbnailWidth = rect.width();
        int thumbnailHeight = rect.height();

        int focusX = width / 2;
        int focusY = height / 2;
        int cropWidth;
        int cropHeight;
        int cropX, cropY;
        if (thumbnailWidth * height < thumbnailHeight * width) {
            cropWidth = thumbnailWidth * height / thumbnailHeight;
            cropX = focusX - cropWidth / 2;
            cropY = 0;
            cropHeight = height;
        } else {
            cropHeight = thumbnailHeight * width / thumbnailWidth;
            cropY = focusY - cropHeight / 2;
            cropX = 0;
            cropWidth = width;
        }

        // Keeps the crop inside the source, for example clamping cropX to between 0 and width
        // minus cropWidth after the integer rounding.
        cropX = (int) Math.max(0, Math.min(cropX, width - cropWidth));
        cropY = (int) Math.max(0, Math.min(cropY, height - cropHeight));

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawColor(0);
        canvas.drawBitmap(bitmap, new Rect(cropX, cropY, cropX + cropWidth, cropY + cropHeight), rect, paint);
        // The source bitmap is not recycled here, since it may be held in mItemThumbCache or
        // shared by the image loader; cache reads still check isRecycled().
    }

    /**
     * Used for runOnUiThread, for resources and for metadata lookup; it must be set before any
     * load starts.
     */
    private MainControlActivity mActivity;

    public void setActivity(MainControlActivity activity) {
        mActivity = activity;
    }

    /**
     * Both caches must be set before loadFolderThumbnail; the view keeps the references and does
     * not own the caches.
     */
    public void setCache(LruCache<Integer, CarouselAdapter.StyleEntry> mThumbCache,
            LruCache<String, Bitmap> itemThumbCache) {
        mFolderThumbCache = mThumbCache;
        mItemThumbCache = itemThumbCache;
    }

    /**
     * Prepares a recycled view for another folder: the composite is dropped, so the next load
     * allocates a fresh one instead of drawing over the old tiles. Type and child count are left
     * as they are.
     */
    public void clear() {
        key = -1;
        newBitmap = null;
        mStyle = Style.NONE;
        mFolderBg = null;
    }

    /**
     * Called when the view is bound to a carousel position; see mKey.
     */
    public void setKey(int key) {
        mKey = key;
    }

    /**
     * Process-wide store of nine background bitmaps shared by every tile, each decoded on first
     * use or again once recycled.
     */
    public static class Folder {
        private static Bitmap folder_music_1;
        private static Bitmap folder_music_2;
        private static Bitmap folder_music_4;
        private static Bitmap folder_video_1;
        private static Bitmap folder_video_2;
        private static Bitmap folder_video_4;
        private static Bitmap folder_photo_1;
        private static Bitmap folder_photo_2;
        private static Bitmap folder_photo_4;

        /**
         * Type 4 picks the movies drawables, 1 the musics and 2 the photos, by style. Any other
         * type, or the NONE style, returns null, and onDraw then draws no background.
         */
        public static Bitmap getFolderBg(Activity mActivity, int mType, Style mStyle) {
            Bitmap folderBg = null;
            if (mType == 4) {
                if (mStyle == Style.ONE) {
                    if (folder_video_1 == null || folder_video_1.isRecycled()) {
                        folder_video_1 = BitmapFactory.decodeResource(mActivity.getResources(),
                                R.drawable.image_container_fill_1_movies);
                    }
                    folderBg = folder_video_1;
                } else if (mStyle == Style.TWO) {
                    if (folder_video_2 == null || folder_video_2.isRecycled()) {
                        folder_video_2 = BitmapFactory.decodeResource(mActivity.getResources(),
                                R.drawable.image_container_fill_2_movies);
                    }
                    folderBg = folder_video_2;
                } else if (mStyle == Style.FOUR) {
                    if (folder_video_4 == null || folder_video_4.isRecycled()) {
                        folder_video_4 = BitmapFactory.decodeResource(mActivity.getResources(),
                                R.drawable.image_container_fill_4_movies);
                    }
                    folderBg = folder_video_4;
                }
            } else if (mType == 1) {
                if (mStyle == Style.ONE) {
                    if (folder_music_1 == null || folder_music_1.isRecycled()) {
                        folder_music_1 = BitmapFactory.decodeResource(mActivity.getResources(),
                                R.drawable.image_container_fill_1_musics);
                    }
                    folderBg = folder_music_1;
                } else if (mStyle == Style.TWO) {
                    if (folder_music_2 == null || folder_music_2.isRecycled()) {
                        folder_music_2 = BitmapFactory.decodeResource(mActivity.getResources(),
                                R.drawable.image_container_fill_2_musics);
                    }
                    folderBg = folder_music_2;
                } else if (mStyle == Style.FOUR) {
                    if (folder_music_4 == null || folder_music_4.isRecycled()) {
                        folder_music_4 = BitmapFactory.decodeResource(mActivity.getResources(),
                                R.drawable.image_container_fill_4_musics);
                    }
                    folderBg = folder_music_4;
                }
            } else if (mType == 2) {
                if (mStyle == Style.ONE) {
                    if (folder_photo_1 == null || folder_photo_1.isRecycled()) {
                        folder_photo_1 = BitmapFactory.decodeResource(mActivity.getResources(),
                                R.drawable.image_container_fill_1_photos);
                    }
                    folderBg = folder_photo_1;
                } else if (mStyle == Style.TWO) {
                    if (folder_photo_2 == null || folder_photo_2.isRecycled()) {
                        folder_photo_2 = BitmapFactory.decodeResource(mActivity.getResources(),
                                R.drawable.image_container_fill_2_photos);
                    }
                    folderBg = folder_photo_2;
                } else if (mStyle == Style.FOUR) {
                    if (folder_photo_4 == null || folder_photo_4.isRecycled()) {
                        folder_photo_4 = BitmapFactory.decodeResource(mActivity.getResources(),
                                R.drawable.image_container_fill_4_photos);
                    }
                    folderBg = folder_photo_4;
                }
            }
            return folderBg;
        }
    }

}
