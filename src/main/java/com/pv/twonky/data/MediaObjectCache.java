package com.pv.twonky.data;

import com.pv.data.cache.AsyncCache;
import com.pv.data.cache.BitmapCache;
import com.pv.twonky.mediacontrol.ObjectType;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.util.HttpUtils;
import com.pv.util.Log;

import java.util.Map;

/**
 * Abstract cache class for media objects, which builds bitmap keys and bitmap URIs.
 * @param <BITMAP> Type of bitmap implementation.
 */
public abstract class MediaObjectCache<BITMAP> extends AsyncCache<MediaObjectMetadata, BITMAP> 
{
  public MediaObjectCache(BitmapCache<BITMAP> bitmapCache, int pageSize, int maxCachedItems, boolean waitUntilNotEmpty) 
  {
    super(bitmapCache, pageSize, maxCachedItems, waitUntilNotEmpty);
  }
  
  /**
   * Gets a unique key for a MediaObjectMetadata item, based on its type and contents.
   * @param item Item to be keyed.
   * @return Unique key for the item.
   */
  @Override
  protected String getBitmapKey(MediaObjectMetadata item)
  {
    // The key always starts from type and name; the cases below refine or replace it.
    ObjectType type = item.getObjectType();
    String key = type.toString() + ":" + item.getName();
    switch (type)
    {
      case IMAGE:
        String date = item.getValue(MediaObjectMetadata.DATE, 0);
        if (date != null) key += "|" + date;
        // Assumes every IMAGE item is a MediaItemMetadata; otherwise the cast throws.
        int size = ((MediaItemMetadata)item).getDefaultMediaItem().getNumBytes();
        if (size > 0) key += "|" + size;
        break;
      case MUSIC_ALBUM:
      case AUDIO:
        // Audio tracks and albums share a key per album and artist, so tracks on one album reuse
        // one bitmap. Example: "albumart:Blue|Joni".
        key = "albumart:" + item.getAlbum() + "|" + item.getArtist();
        break;
      case VIDEO:
        // Rebuilt the same as the default key, then extended with the duration when it is
        // positive.
        key = type.toString() + ":" + item.getName();
        long duration = ((MediaItemMetadata)item).getDefaultMediaItem().getDuration();
        if (duration > 0) key += "|" + duration;
        break;
      default:
        break;
    }
    return key;
  }
  
  /**
   * Gets a target thumbnail URI to match the desired target bitmap size.
   * @param item MediaObjectMetadata object from which the Bitmap will be created.
   * @param targetWidth Width of target Bitmap.
   * @param targetHeight Height of target Bitmap.
   * @return URI of target Bitmap.
   */
  @Override
  protected String getBitmapUri(MediaObjectMetadata item, int targetWidth, int targetHeight)
  {
    String uri = null;
    try
    {
      switch (item.getObjectType())
      {
        case IMAGE:
          if (item instanceof MediaItemMetadata)
          {
            // Scan the item's resources for the image closest to the target size.
            Map<String, MediaResource> images = ((MediaItemMetadata)item).getResources();
            int curWidth = 0;
            int curHeight = 0;
            for (String imageUri : images.keySet())
            {
              MediaResource res = images.get(imageUri);
              int w = res.getWidth();
              int h = res.getHeight();
              String mimeType = res.getMimeType();
              // Only JPEG, GIF and PNG resources are considered; others are logged and skipped.
              if (!mimeType.contains("jpeg") && !mimeType.contains("gif") && !mimeType.contains("png"))
              {
                // Unsupported image format.
                Log.w("AsyncCache", "Ignoring image at " + imageUri + ": unsupported format " + mimeType + ".");
              }
              // A candidate resource must satisfy one of the following conditions:
              // 1. There is no current candidate, or
              // 2. it is closer in size in either dimension to the one we already have as a candidate, or
              // 3. it is at least the desired size in either dimension, and the current one is 
              //    (on that dimension) smaller than the desired size.
              else if (curWidth == 0 && curHeight == 0 ||
                       Math.abs(w - targetWidth) < Math.abs(curWidth - targetWidth) ||
                       Math.abs(h - targetHeight) < Math.abs(curHeight - targetHeight) ||
                       w >= targetWidth && curWidth < targetWidth ||
                       h >= targetHeight && curHeight < targetHeight)
              {            
                // The last resource passing the test wins, so the result can depend on map
                // iteration order.
                uri = imageUri;
                curWidth = w;
                curHeight = h;
              }
            }
          }
          break;
        default:
          // An explicit default album art of "nocover" is replaced with null to show the 
          // built-in album art image.
          String albumArtUri = item.getValue(MediaObjectMetadata.ALBUM_ART_URI, 0);
          if (albumArtUri != null)
          {
            // Album art is rejected when the server marks it as its default art (checked with an
            // HTTP header request, 1000 timeout), when it contains "nocover", or for video; a null
            // URI shows the built-in image.
            if (!HttpUtils.checkHttpHeader(albumArtUri, "X-PV-DEFAULTALBUMART", "1", 1000) &&
                !albumArtUri.contains("nocover") && item.getObjectType() != ObjectType.VIDEO)
              uri = albumArtUri;
          }
          break;
      }
    }
    catch (Throwable e) { Log.e("AsyncCache", e.toString()); }
    return uri;
  }  
}
