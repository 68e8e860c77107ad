package com.pv.twonky.data;

import com.pv.data.cache.AsyncCache;
import com.pv.data.cache.BitmapCache;
import com.pv.twonky.metadata.DeviceMetadata;

import java.util.Comparator;

/**
 * Cache for Twonky devices which maintains the list of devices of a particular type (media server or renderer), 
 * and holds the devices sorted in alphabetical order based on their name.
 * @param <METADATA> Type of device metadata.
 * @param <BITMAP> Type of bitmap implementation.
 */
public abstract class DeviceCache<METADATA extends DeviceMetadata, BITMAP> extends AsyncCache<METADATA, BITMAP>
{
  /**
   * The bitmap width and height are accepted but not passed on; the base cache gets a page size of
   * 0, no item limit, and waits until it is not empty.
   */
  public DeviceCache(BitmapCache<BITMAP> bitmapCache, final int bitmapWidth, final int bitmapHeight)
  {
    super(bitmapCache, 0, Integer.MAX_VALUE, true);
    setSortOrder(new Comparator<METADATA>()
    {
      public int compare(METADATA lhs, METADATA rhs)
      {
        int result = 0;
        String lhTitle = lhs.getValue(DeviceMetadata.DEVICE_NAME, 0);
        String rhTitle = rhs.getValue(DeviceMetadata.DEVICE_NAME, 0);
        // If either name is null the two devices compare as equal, so unnamed devices keep no
        // defined place in the order.
        if (lhTitle != null && rhTitle != null) result = lhTitle.compareTo(rhTitle);
        return result;
      }      
    });
  }
  
  /**
   * Rejects a device whose bookmark matches one already cached, so the same device is never listed
   * twice.
   */
  public boolean canAddItem(METADATA item)
  {
    for (ItemInfo<METADATA> deviceInfo : mItems.values())
      if (deviceInfo != null && deviceInfo.getItem().getBookmark().equals(item.getBookmark())) return false;
    return true;
  }
}
