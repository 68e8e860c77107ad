/*
 * Mirrors a renderer's play queue: init creates a renderer context, registers this cache as its
 * queue listener, targets the renderer and reports the queue length, and the fetcher loads queue
 * item metadata by index. The listener callbacks keep the cache in step with the live queue.
 * Structural changes (clear, add, move, remove, shuffle) discard cached entries. Play-state
 * changes refresh only the row at the play index, and a lost-sync report reruns init. All of these
 * callbacks read mContext, and they can only arrive after init has assigned it, because the
 * listener is registered on that context.
 */
package com.pv.twonky.data;

import com.pv.data.cache.BitmapCache;
import com.pv.data.cache.DataFetcher;
import com.pv.data.cache.FetchRange;
import com.pv.data.cache.Initializer;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.QueueStatusListener;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.util.MediaControlException;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.util.Log;

/**
 * Concrete cache that fetches media objects from a renderer queue. Note that this cache must
 * update in realtime, so cached items must be removed when they are invalid; to this end,
 * it implements QueueStatusListener in order to be notified of cache contents changes.
 *
 * @param <BITMAP> Type of bitmap implementation.
 */
public class QueueCache<BITMAP> extends MediaObjectCache<BITMAP> implements QueueStatusListener
{
  private RendererContext mContext;
  private Bookmark mRenderer;
  public static final String TAG = "QueueCache";  

  public QueueCache(Bookmark renderer, BitmapCache<BITMAP> bitmapCache, int bitmapWidth, int bitmapHeight)
  {
    // Page size 50, at most 500 cached items, and no waiting for the cache to become non-empty.
    super(bitmapCache, 50, 500, false);
    // Rejects a null renderer at construction instead of letting init fail later when it navigates
    // to it.
    if (renderer == null) throw new NullPointerException("Rendererer bookmark can't be null.");
    mRenderer = renderer;
  }

  @Override
  public void close()
  {
    super.close();
    // mContext is only assigned in init, so it is null when closing before initialization.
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
        // Create renderer context and get the count.
        mContext = MediaControl.createRendererContext();
        MediaControlException.checkResult("Error creating renderer context.");
        // The listener is attached to this context before navigation, so queue events start
        // flowing from the same context that fetches use.
        mContext.addQueueStatusListener(QueueCache.this);
        mContext.goBookmark(mRenderer);
        MediaControlException.checkResult("Error navigating to renderer at bookmark " + mRenderer + ".");
        
        // Get the item count.
        int count = mContext.getQueueItemCount();
        MediaControlException.checkResult("Error getting count of items at bookmark " + mRenderer + ".");
        return count;
      }
    };
  }

  @Override
  protected DataFetcher<MediaObjectMetadata> createDataFetcher(final FetchRange range)
  {
    return new DataFetcher<MediaObjectMetadata>(range)
    {
      @Override
      public void fetchData(FetchRange range) throws Throwable
      {
        // The loop stops at the queue count read now as well as at the range end, so a queue that
        // has shrunk is not read past its end.
        int count = mContext.getQueueItemCount();
        for (int index = range.getStartIndex(); index <= range.getEndIndex() && index < count; ++index)
        {
          // Unlike the library fetcher, no index is skipped: a failed move is reported only
          // through checkResult.
          mContext.goQueueItemIndex(index);
          MediaControlException.checkResult("Error going to queue index " + index + ".");
          MediaItemMetadata metadata = mContext.loadQueueItemMetadata();
          MediaControlException.checkResult("Error loading queue item data at index " + index + ".");
          setItem(metadata, index);
        }
      }
    };
  }

  @Override
  public boolean canAddItem(MediaObjectMetadata item)
  {
    return true; // Always true.
  }

  public void onQueueCleared(RendererContext context)
  {
    Log.v(TAG, "Cache " + hashCode() + " received queue cleared.");
    // Drops every cached entry.
    clear();
  }

  public void onQueueItemAdded(RendererContext context, int index, int numAfter)
  {
    Log.v(TAG, "Cache " + hashCode() + " received queue item added. index=" + index + ", numAfter=" + numAfter + ".");
    // Clears from the insertion point: numAfter + 1 covers the new item plus the numAfter items
    // behind it. For example, index 3 with numAfter 4 gives 5, and the fresh queue count is passed
    // along.
    clearFrom(index, numAfter+1, mContext.getQueueItemCount());
  }

  public void onQueueItemMoved(RendererContext context, int destIndex, int srcIndex)
  {
    Log.v(TAG, "Cache " + hashCode() + " received queue item moved. destIndex=" + destIndex + 
        ", srcIndex=" + srcIndex + ".");
    // A move shifts every index between source and destination, so the whole cache is reset to the
    // current queue count.
    clear(mContext.getQueueItemCount());
  }

  /**
   * Preload and failure events change neither the queue order nor its contents, so they are
   * ignored.
   */
  public void onQueueItemNotSupported(RendererContext context, int index, int remaining)
  {
  }

  public void onQueueItemPlaybackFailed(RendererContext context, int index, int remaining)
  {
  }

  public void onQueueItemPreloadStarted(RendererContext context, int index, int remaining)
  {
  }

  public void onQueueItemPreloadFinished(RendererContext context, int index, int remaining)
  {
  }

  public void onQueueItemPreloadFailed(RendererContext context, int index, int remaining)
  {
  }

  public void onQueueItemRemoved(RendererContext context, int index, int numAfter)
  {
    Log.v(TAG, "Cache " + hashCode() + " received queue item removed. index=" + index + 
        ", numAfter=" + numAfter + ".");
    // Removal shifts all later indexes, so the cache is reset to the new queue count instead of
    // patching entries.
    clear(mContext.getQueueItemCount());
  }

  public void onQueuePlaying(RendererContext context, int index, int numRemaining)
  {
    Log.v(TAG, "Cache " + hashCode() + " received queue item playing. index=" + index + 
        ", numRemaining=" + numRemaining + ".");
    // Refreshes just one row, taken from the context's current play index rather than the event's
    // index argument.
    notifyItemsUpdated(mContext.getPlayIndex(), 1);
  }

  public void onQueueShuffled(RendererContext context, int count)
  {
    Log.v(TAG, "Cache " + hashCode() + " received queue shuffled. count=" + count + ".");
    // Uses the count carried by the event instead of querying the context.
    clear(count);
  }

  public void onQueueStopped(RendererContext context)
  {
    Log.v(TAG, "Cache " + hashCode() + " received queue stopped.");
    notifyItemsUpdated(mContext.getPlayIndex(), 1);
  }

  public void onQueueOutOfSync(RendererContext context, int numMissingNotifications)
  {
    Log.v(TAG, "Cache " + hashCode() + " received queue out of sync. numMissingNotifications=" + 
        numMissingNotifications + ".");
    // Missed notifications mean the cached entries can't be trusted, so the cache is rebuilt from
    // scratch through init.
    init();
  }

  public void onQueueThirdPartyStop(RendererContext context, int index, int numRemaining)
  {
    Log.v(TAG, "Cache " + hashCode() + " received queue third party stop. index=" + index + 
        ", numRemaining=" + numRemaining + ".");
    // Treated like a stop: only the play-index row is refreshed.
    notifyItemsUpdated(mContext.getPlayIndex(), 1);
  }
}
