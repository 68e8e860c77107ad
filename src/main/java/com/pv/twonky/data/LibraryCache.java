/*
 * Opens a server context at the navigation info's bookmark, optionally moves on to a well-known
 * bookmark or into the directory, and reports the item count found there; the fetcher then loads
 * items by index from that same context. mContext is the shared state: it is set in init, read by
 * every fetch, and closed in close, so fetching depends on init having run first.
 */
package com.pv.twonky.data;

import com.pv.data.cache.BitmapCache;
import com.pv.data.cache.DataFetcher;
import com.pv.data.cache.FetchRange;
import com.pv.data.cache.Initializer;
import com.pv.twonky.managedlist.NavigationInfo;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.WellKnownBookmark;
import com.pv.twonky.mediacontrol.util.MediaControlException;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.Metadata;

/**
 * Concrete cache that fetches media objects from a navigation tree in a Twonky Media Server.
 *
 * @param <BITMAP> Type of bitmap implementation.
 */
public class LibraryCache<BITMAP> extends MediaObjectCache<BITMAP>
{
  private NavigationInfo mNavInfo;
  private ServerContext mContext;
  private Bookmark mBookmark;
  
  public LibraryCache(NavigationInfo navInfo, BitmapCache<BITMAP> bitmapCache, int bitmapWidth, int bitmapHeight)
  {
    // Page size 50, at most 500 cached items, and no waiting for the cache to become non-empty.
    super(bitmapCache, 50, 500, false);
    mNavInfo = navInfo;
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
        // Create server context, and get the bookmark.
        mContext = MediaControl.createServerContext();
        // Every context call is followed by checkResult with a message naming that step, so a
        // thrown MediaControlException says which navigation step failed.
        MediaControlException.checkResult("Error creating server context.");
        mContext.goBookmark(mNavInfo.getBookmark());
        MediaControlException.checkResult("Error navigating to bookmark " + mNavInfo.getBookmark() + ".");
        // A well-known bookmark takes precedence: drill-down into the directory happens only when
        // there is none.
        WellKnownBookmark wkb = mNavInfo.getWellKnownBookmark();
        if (wkb != null)
        {
          mContext.goBookmark(wkb);
          MediaControlException.checkResult("Error navigating to well known bookmark " + wkb + ".");
        }
        else if (mNavInfo.getDrillDown())
        {
          mContext.goDirectory();
          MediaControlException.checkResult("Error going to directory for bookmark " + mNavInfo.getBookmark() + ".");
        }
        // Records the final location after any extra move, so count errors name where the context
        // ended up.
        mBookmark = mContext.getBookmark();
        MediaControlException.checkResult("Error retrieving location bookmark.");
        
        // Get the item count.
        int count = mContext.getCount();
        MediaControlException.checkResult("Error getting count of items at bookmark " + mBookmark + ".");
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
        // The count is read again at fetch time and bounds the loop along with the range end; for
        // a range of 0 to 49 and a count of 30, only indexes 0 to 29 are loaded.
        int count = mContext.getCount();
        for (int index = range.getStartIndex(); index <= range.getEndIndex() && index < count; ++index)
        {
          // When goIndex returns false the index is skipped and its slot is not set.
          if (mContext.goIndex(index))
          {
            MediaControlException.checkResult("Error going to index " + index + ".");
            Metadata metadata = mContext.loadMetadata();
            // Any other metadata type throws, which abandons the rest of the range.
            if (metadata instanceof MediaObjectMetadata)
            {
              setItem((MediaObjectMetadata)metadata, index);
              MediaControlException.checkResult("Error loading item data at index " + index + ".");
            }
            else throw new IllegalArgumentException("Context returned the wrong type of metadata.");
          }
        }
      }
    };
  }

  @Override
  public boolean canAddItem(MediaObjectMetadata item)
  {
    // Unlike DeviceCache, there is no bookmark duplicate check, so any item is accepted.
    return true; // Always true.
  }
}
