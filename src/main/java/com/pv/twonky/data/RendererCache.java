/*
 * Lists the available renderers, which DeviceCache keeps sorted by name. Entries arrive eagerly
 * rather than through paged fetching. init creates a renderer context, registers this cache as its
 * status listener, adds each renderer currently known, and reports 0 items left to fetch. Later
 * detection events add renderers and loss events remove them by bookmark on the UI thread. Bitmap
 * URIs come from the context's best device thumbnail, and bitmap keys are the device ID. One
 * context serves init, thumbnail lookup and detection, and each of these retargets it with goIndex
 * or goBookmark.
 */
package com.pv.twonky.data;

import com.pv.data.cache.BitmapCache;
import com.pv.data.cache.DataFetcher;
import com.pv.data.cache.FetchRange;
import com.pv.data.cache.Initializer;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.RendererStatusListener;
import com.pv.twonky.mediacontrol.ThumbnailInfo;
import com.pv.twonky.mediacontrol.ThumbnailType;
import com.pv.twonky.mediacontrol.util.MediaControlException;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.RendererMetadata;
import com.pv.util.Log;

/**
 * Concrete cache that fetches renderers (as RendererMetadata objects) and their
 * thumbnail bitmaps through a renderer context, and keeps the list updated as
 * renderers are detected or lost.
 *
 * @param <BITMAP> Type of bitmap implementation.
 */
public class RendererCache<BITMAP> extends DeviceCache<RendererMetadata, BITMAP> implements RendererStatusListener
{
  /**
   * Shared, mutable navigation state: getBitmapUri and onRendererDetected both move it with
   * goBookmark before reading, so each read depends on the move just before it.
   */
  RendererContext mContext;
  public static final String TAG = "RendererCache";

  public RendererCache(BitmapCache<BITMAP> bitmapCache, int bitmapWidth, int bitmapHeight)
  {
    // DeviceCache forwards page size 0, an unbounded item limit and waiting until non-empty, and
    // installs the name sort order.
    super(bitmapCache, bitmapWidth, bitmapHeight);
    // The context is created in init; until then bitmap lookups cannot be used.
    mContext = null;
  }

  @Override
  public void close()
  {
    super.close();
    // mContext is null until init has run.
    if (mContext != null)
      mContext.close();
  }

  @Override
  protected Initializer createInitializer()
  {
    return new Initializer()
    {
      @Override
      protected int init() throws MediaControlException
      {
        // Create renderer context and keep track of initial list of renderers.
        mContext = MediaControl.createRendererContext();
        MediaControlException.checkResult("Error creating renderer context.");
        // The listener is registered before the current renderers are enumerated.
        mContext.addRendererStatusListener(RendererCache.this);
        Log.d("Fetcher", "Cache " + RendererCache.this.hashCode() + " initializing with " + mContext.getCount() + " renderers.");
        // getCount is called again on every pass, so the loop follows the count as it is at each
        // step.
        for (int i = 0; i < mContext.getCount(); ++i)
        {
          // A renderer whose index cannot be reached is skipped rather than failing init.
          if (mContext.goIndex(i))
          {
            MediaControlException.checkResult("Error going to renderer at index " + i + ".");
            RendererMetadata renderer = mContext.loadDeviceMetadata();
            MediaControlException.checkResult("Error extracting renderer data at index " + i + ".");
            Log.d("Fetcher", "Adding renderer " + renderer.getValue(DeviceMetadata.DEVICE_NAME, 0) + " (" + renderer.getBookmark() + ") to cache.");
            addItem(renderer);
          }
        }
        
        // Renderers were added directly, so no items are left to fetch.
        return 0;
      }
    };
  }

  @Override
  protected String getBitmapUri(RendererMetadata item, int width, int height)
  {
    String uri = null;
    try
    {
      // Set the target as the renderer, then get the URI for its thumbnail.
      mContext.goBookmark(item.getBookmark());
      MediaControlException.checkResult("Error going to bookmark " + item.getBookmark() + ".");
      // First asks for a PNG device thumbnail best matching the requested width; height is not
      // passed.
      ThumbnailInfo thumb = mContext.getBestThumbnailUri(ThumbnailType.DEVICE, "image/png", width, true);
      MediaControlException.checkResult("Error getting best thumbnail URI for renderer " + item.getBookmark() + ".");
      if (thumb == null)
      {
        // Not found, try getting without a preferred MIME type.
        thumb = mContext.getBestThumbnailUri(ThumbnailType.DEVICE, null, width, true);
        MediaControlException.checkResult("Error getting best thumbnail URI for renderer " + item.getBookmark() + ".");
      }
      // With no thumbnail from either call, uri stays null.
      if (thumb != null) uri = thumb.url;
    }
    catch (MediaControlException e) { Log.e(TAG, e.toString()); }
    // Only MediaControlException is caught and logged, and null is returned in that case.
    return uri;
  }

  @Override
  protected String getBitmapKey(RendererMetadata item)
  {
    // The key is the device ID value, not the name used for sorting.
    return item.getValue(DeviceMetadata.DEVICE_ID, 0);
  }

  @Override
  protected DataFetcher<RendererMetadata> createDataFetcher(FetchRange range)
  {
    Log.e(TAG, "Asynchronous data fetcher requested, should never happen.");
    // Renderers enter only through init and onRendererDetected, so no paged fetch is expected;
    // null is returned and an error is logged.
    return null;
  }

  public void onRendererDetected(RendererContext context, Bookmark renderer)
  {
    Log.v(TAG, "Cache " + hashCode() + " detected renderer: " + renderer + ".");
    // Any failure goes to notifyError instead of propagating back into the context's callback.
    try
    {
      // Set the renderer as the target and get its data.
      mContext.goBookmark(renderer);
      MediaControlException.checkResult("Error going to renderer bookmark " + renderer + ".");
      RendererMetadata item = mContext.loadDeviceMetadata();
      MediaControlException.checkResult("Error extracting renderer for renderer bookmark " + renderer + ".");
      
      // Add renderer to cache.
      Log.d(TAG, "Cache " + hashCode() + " adding renderer " + 
          item.getValue(DeviceMetadata.DEVICE_NAME, 0) + " (" + item.getBookmark() + ").");
      addItem(item);
    }
    catch (Throwable err) { notifyError(err); }
  }

  public void onRendererLost(RendererContext context, final Bookmark renderer)
  {
    Log.v(TAG, "Cache " + hashCode() + " received renderer lost: " + renderer + ".");
    // Removal is posted to the UI thread and scans while holding the mItems lock.
    runOnUiThread(new Runnable()
    {
      @Override
      public void run() 
      { 
        synchronized (mItems)
        {
          for (Integer i : mItems.keySet())
          {
            RendererMetadata item = mItems.get(i).getItem();
            // Matching is by bookmark equality, the same test DeviceCache.canAddItem uses to
            // reject duplicates.
            if (item.getBookmark().equals(renderer))
            {
              Log.d(TAG, "Cache " + RendererCache.this.hashCode() + " removing renderer " + 
                  item.getValue(DeviceMetadata.DEVICE_NAME, 0) + " (" + item.getBookmark() + ") from cache.");
              deleteItem(i);
              // Stops at the first match, so at most one entry is removed per lost event.
              break;
            }
          }
        }
      }
    });
  }

  /**
   * This and the other renderer status callbacks below don't change which renderers exist, so they
   * are ignored.
   */
  public void onRendererAvailableActionsChanged(RendererContext context)
  {
  }

  public void onRendererVolumeChanged(RendererContext context)
  {
  }
  
  public void onRendererMuteChanged(RendererContext context)
  {
  }
  
  public void onRendererStatusChanged(RendererContext context)
  {
  }

  public void onRendererMetadataChanged(RendererContext context)
  {
  }

  public void onRendererErrorStatusChanged(RendererContext context)
  {
  }

  public void onRendererPlaying(RendererContext context)
  {
  }

  public void onRendererTransitioning(RendererContext context)
  {
  }

  public void onRendererPausedPlayback(RendererContext context)
  {
  }

  public void onRendererPausedRecording(RendererContext context)
  {
  }

  public void onRendererRecording(RendererContext context)
  {
  }

  public void onRendererDurationChanged(RendererContext context)
  {
  }

  public void onRendererStopped(RendererContext context)
  {
  }

  public void onRendererNoMediaPresent(RendererContext context)
  {
  }

  public void onRendererParentalRatingChanged(RendererContext context)
  {
  }

  public void onRendererContrastChanged(RendererContext context)
  {
  }

  public void onRendererBrightnessChanged(RendererContext context)
  {
  }

  public void onRendererLoudnessChanged(RendererContext context)
  {
  }

  public void onRendererOfflineLoaded(RendererContext context, Bookmark renderer)
  {
  }
}
