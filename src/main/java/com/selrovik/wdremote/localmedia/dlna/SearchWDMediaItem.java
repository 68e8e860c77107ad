/*
 * Holds one search or browse result as a plain mutable WDMediaItem. Callers fill it through
 * setters and readers get the values back through the interface. Path and resource URL share one
 * field. Text metadata getters return empty strings instead of null. Poster bitmaps are not
 * stored, only a poster path.
 */
package com.selrovik.wdremote.localmedia.dlna;

import android.graphics.Bitmap;

import com.selrovik.wdremote.util.StringUtils;

public class SearchWDMediaItem implements WDMediaItem {

    private int mMediaType = WDMediaItem.Type_Unknown;
    private String mTitle;
    private String mThumbnailPath;
    private String mPosterPath;
    /**
     * No member sets this, so isDirectory returns true for every instance.
     */
    private boolean mIsDirectory = true;
    private String mPath;
    private String mRealPath;
    private String mDuration = "";
    private String mArtistName;
    private String mAlbumName;
    private int mLevel = 0;// 0 for browsing top level,1 for second
    private SearchWDMediaItem mParent = null;
    private int mItemCount = 0;
    private String mMediaGroupType = "";
    private String mCatagory;
    private String mGroup;
    private String mGroupType;
    private String mGenre;
    /**
     * Returned by getPlaybackServiceId until setPlaybackServiceId replaces it.
     */
    private int mPlaybackServiceId = 1500;
    private Bitmap mPoster;

    public void setPlaybackServiceId(int mPlaybackServiceId) {
        this.mPlaybackServiceId = mPlaybackServiceId;
    }

    public void setmArtistName(String mArtistName) {
        this.mArtistName = mArtistName;
    }

    public void setmAlbumName(String mAlbumName) {
        this.mAlbumName = mAlbumName;
    }

    public void setmGenre(String mGenre) {
        this.mGenre = mGenre;
    }

    @Override
    public String getFileName() {
        // The file name is derived from the same mPath that serves as path and resource URL.
        return StringUtils.getFilenameFromURL(mPath);
    }

    public String getmMediaGroupType() {
        return mMediaGroupType;
    }

    public void setmMediaGroupType(String mMediaGroupType) {
        this.mMediaGroupType = mMediaGroupType;
    }

    public String getmCatagory() {
        return mCatagory;
    }

    public void setmCatagory(String mCatagory) {
        this.mCatagory = mCatagory;
    }

    public String getmGroup() {
        return mGroup;
    }

    public void setmGroup(String mGroup) {
        this.mGroup = mGroup;
    }

    public WDMediaItem getmParent() {
        return mParent;
    }

    public void setmParent(SearchWDMediaItem mParent) {
        this.mParent = mParent;
    }

    @Override
    public boolean isDirectory() {
        return mIsDirectory;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public String getResourceURL() {
        return mPath;
    }

    /**
     * The only setter of mPath, so it changes getPath, getResourceURL, getFileName and
     * getUniqueKey together.
     */
    public void setResourceURL(String mPath) {
        this.mPath = mPath;
    }

    public void setmLevel(int mLevel) {
        this.mLevel = mLevel;
    }

    @Override
    public String getDuration() {
        return mDuration;
    }

    @Override
    public String getThumbURL() {
        return mThumbnailPath;
    }

    @Override
    public int getItemType() {
        return mMediaType;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setDuration(String mDuration) {
        this.mDuration = mDuration;
    }

    @Override
    public int getBrowsingLevel() {
        return mLevel;
    }

    @Override
    public int getPlaybackServiceId() {
        return mPlaybackServiceId;
    }

    /**
     * Always 0; the duration is kept only as the string set by setDuration, which defaults to
     * empty.
     */
    @Override
    public long getDurationLong() {
        return 0;
    }

    @Override
    public void setItemType(int type) {
        this.mMediaType = type;
    }

    public String getmGroupType() {
        return mGroupType;
    }

    public void setmGroupType(String mGroupType) {
        this.mGroupType = mGroupType;
    }

    @Override
    public int getItemCount() {
        return mItemCount;
    }

    @Override
    public void setItemCount(int count) {
        this.mItemCount = count;
    }

    /**
     * Mime type and protocol info are not stored; each call returns a new empty string.
     */
    @Override
    public String getMimeType() {
        return new String();
    }

    @Override
    public String getProtocolInfo() {
        return new String();
    }

    @Override
    public String getAlbum() {
        // Null fields come back as empty strings, so callers get text they can use directly.
        return mAlbumName == null ? new String() : mAlbumName;
    }

    @Override
    public String getGenre() {
        return mGenre == null ? new String() : mGenre;
    }

    @Override
    public String getArtist() {
        return mArtistName == null ? new String() : mArtistName;
    }

    /**
     * setPoster discards the bitmap and getPoster returns null; only the path from setPosterPath
     * is kept.
     */
    @Override
    public Bitmap getPoster() {
        return null;
    }

    @Override
    public void setPoster(Bitmap bmp) {
    }

    public void setPosterPath(String posterPath) {
        this.mPosterPath = posterPath;
    }

    @Override
    public String getPosterPath() {
        return mPosterPath;
    }

    @Override
    public String getLargeThumbURL() {
        return null;
    }

    /**
     * Joins title, browsing level and path with '-'. getPath and getResourceURL both return mPath,
     * so the empty-path fallback yields the same value. Example: title 'Song', level 1 and path
     * '/music/song.mp3' give 'Song-1-/music/song.mp3'. A null title appears as 'null' through
     * string concatenation.
     */
    public String getUniqueKey() {
        String key = null;
        String path = getPath();
        if (StringUtils.isEmpty(path)) {
            path = getResourceURL();
        }
        key = getTitle() + "-" + getBrowsingLevel() + "-" + path;
        return key;
    }

    @Override
    public String getRealPath() {
        return mRealPath;
    }

    public void setRealPath(String path) {
        this.mRealPath = path;
    }
}
