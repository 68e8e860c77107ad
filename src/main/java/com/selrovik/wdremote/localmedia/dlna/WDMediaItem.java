/*
 * Defines the contract for one media entry in the local media browsers: its type code, title, path
 * and URLs, metadata, poster and item count. LocalMediaBrowser methods return lists of it, and
 * SearchWDMediaItem implements it.
 */
package com.selrovik.wdremote.localmedia.dlna;

import android.graphics.Bitmap;

public interface WDMediaItem {

    /**
     * The type codes are plain ints. ShareFileLoader compares its type with Photo, Music and Video
     * to decide whether a poster file is shared and which title string is used.
     */
    public static final int Type_Unknown = 10;
    public static final int Type_Photo = 2;
    public static final int Type_Video = 4;
    public static final int Type_Music = 1;

    public int getItemType();

    public void setItemType(int type);

    public String getTitle();

    public boolean isDirectory();

    public String getPath();

    public String getResourceURL();

    public String getThumbURL();

    public String getLargeThumbURL();

    public String getDuration();

    public int getBrowsingLevel();

    public int getPlaybackServiceId();

    public String getGenre();

    public String getArtist();

    public String getAlbum();

    public void setPoster(Bitmap bmp);

    public Bitmap getPoster();

    public String getPosterPath();

    public void setItemCount(int count);

    public int getItemCount();

    public String getMimeType();

    public String getProtocolInfo();

    public void setPlaybackServiceId(int serviceID);

    public String getUniqueKey();

    public String getRealPath();

    public String getFileName();

    public long getDurationLong();
}
