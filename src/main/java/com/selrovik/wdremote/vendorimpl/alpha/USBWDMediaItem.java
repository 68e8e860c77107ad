/*
 * Holds one browsable entry from a USB drive as a WDMediaItem. The constructor turns the file_type
 * and category strings into a directory flag and a numeric media type, and it builds a unique key
 * once from the title, level and path. The remaining members are plain accessors, and some of them
 * return fixed or fallback values instead of stored ones.
 */
package com.selrovik.wdremote.vendorimpl.alpha;

import android.graphics.Bitmap;

import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.util.StringUtils;

public class USBWDMediaItem implements WDMediaItem {

	private String mTitle;
	private String mPath;
	private String mThumbnailPath;
	private String mPosterPath;
	private String mCatagory;
	/**
	 * 10 is kept when the category is missing or is not photo, video or music.
	 */
	private int mMediaType = 10;
	/**
	 * Stays true when file_type is null or empty, so such entries are treated as folders.
	 */
	private boolean mIsDirectory = true;
	private int mLevel = 0;
	private String mAlbumName;
	private String mArtistName;
	private String mGenre;
	private Bitmap mPoster;
	private USBWDMediaItem mParent = null;
	private String mGroup;
	private int mItemCount = 0;
	private String mDuration = "";
	private String mGroupType;
	private String mMediaGroupType = "";
	/**
	 * 1500 is used until setPlaybackServiceId replaces it.
	 */
	private int mPlaybackServiceId = 1500;
	private String mRealPath;
	private String mProtocolInfo;
	private String mMimeType;
	private String uniqueKey;
	/**
	 * 
	 * @param title
	 *            - name of the item
	 * @param path
	 *            - path of the play back item
	 * @param thumbnailPath
	 *            - thumbnail path of play back item
	 * @param file_type
	 *            - "file" for a file, any other value for a folder
	 * @param category
	 *            - "photo", "video" or "music"
	 * @param level
	 *            - browsing level from root
	 * @param itemCount
	 *            - number of items
	 */
	public USBWDMediaItem(String title, String path, String thumbnailPath, String file_type, String category, int level,
			int itemCount) {
		// Only the exact, case-sensitive value "file" gives a non-directory; for example, "folder"
		// or "File" gives a directory.
		if (file_type != null && file_type.length() > 0) {
			if (file_type.equals("file")) {
				mIsDirectory = false;
			} else {
				mIsDirectory = true;
			}
		}
		this.mTitle = title;
		this.mPath = path;
		this.mThumbnailPath = thumbnailPath;
		// The match ignores case, so "Video" gives 4; a value such as "document" leaves the
		// default 10.
		if (category != null && category.length() > 0) {
			if (category.equalsIgnoreCase("photo")) {
				mMediaType = 2;
			}
			if (category.equalsIgnoreCase("video")) {
				mMediaType = 4;
			}
			if (category.equalsIgnoreCase("music")) {
				mMediaType = 1;
			}
		}
		this.mLevel = level;
		this.mItemCount = itemCount;
		// Computed once here, for example "Song-2-/mnt/usb/a.mp3"; a later setmLevel does not
		// change it.
		this.uniqueKey = getTitle() + "-" + getBrowsingLevel() + "-" + mPath;
	}

	/**
	 * 
	 * @param playbackServiceId
	 *            : PlaybackServiceID
	 */
	public void setPlaybackServiceId(int playbackServiceId) {
		this.mPlaybackServiceId = playbackServiceId;
	}
	
	
	public String getProtocolInfo() {
		return this.mProtocolInfo;
	}
	public void setProtocolInfo(String protocolInfo) {
		this.mProtocolInfo = protocolInfo;
	}

	public String getMimeType() {
		return this.mMimeType;
	}
	public void setMimeType(String mimeType) {
		 this.mMimeType = mimeType;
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

	public String getFileName() {
		// Derived from mPath each time through StringUtils.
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

	/**
	 * Null unless setmParent has been called.
	 */
	public WDMediaItem getmParent() {
		return mParent;
	}

	public void setmParent(USBWDMediaItem mParent) {
		this.mParent = mParent;
	}

	@Override
	public boolean isDirectory() {
		return mIsDirectory;
	}

	@Override
	public String getTitle() {
		return this.mTitle;
	}

	@Override
	public String getPath() {
		return this.mPath;
	}

	@Override
	public String getResourceURL() {
		// Directories have no playable resource, so callers get null for them.
		return mIsDirectory ? null : mPath;
	}

	/**
	 * Does not update uniqueKey, which keeps the level given at construction.
	 */
	public void setmLevel(int level) {
		this.mLevel = level;
	}

	@Override
	public String getDuration() {
		return mDuration;
	}

	public void setDuration(String duration) {
		mDuration = duration;
	}

	@Override
	public String getThumbURL() {
		return this.mThumbnailPath;
	}

	@Override
	public int getItemType() {
		return this.mMediaType;
	}

	@Override
	public void setItemType(int deviceSharedMediaType) {
		// Overrides the type that the constructor derived from the category.
		mMediaType = deviceSharedMediaType;
	}

	@Override
	public int getBrowsingLevel() {
		return this.mLevel;
	}

	@Override
	public int getPlaybackServiceId() {
		return mPlaybackServiceId;
	}

	@Override
	public long getDurationLong() {
		// Always 0; it does not parse mDuration.
		return 0;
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

	@Override
	public String getAlbum() {
		// Returns an empty string instead of null when the value is unset, as do getGenre and
		// getArtist.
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

	@Override
	public Bitmap getPoster() {
		return this.mPoster;
	}

	@Override
	public void setPoster(Bitmap poster) {
		this.mPoster = poster;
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
		// Always null for USB items.
		return null;
	}

	@Override
	public String getUniqueKey() {
		return uniqueKey;
	}

	@Override
	public String getRealPath() {
		return mRealPath;
	}

	public void setRealPath(String mRealPath) {
		this.mRealPath = mRealPath;
	}
}
