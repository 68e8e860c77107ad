/*
 * Carries the fields of one service entry as strings, each starting as an empty string so getters
 * return "" rather than null until set. Setters store whatever they are given, null included; only
 * the artist and album getters turn a stored null back into an empty string. getContentCategoryInt
 * derives a numeric media type from the category text for callers that need an int.
 */
package com.selrovik.wdremote.status.model;

public class Service {
	private String mServiceId = "";
	private String mProcessType = "";
	private String mContentURL = "";
	private String mContentCategory = "";
	private String mThumbnailURL = "";
	private String mContentPosition = "";
	private String mTitle = "";
	private String mContentLength = "";
	private String mOperation = "";
	private String artist = "";
	private String album = "";
	private String mMimeType = "";
	private String mProtocolInfo = "";
	
	public String getmMimeType() {
		return mMimeType;
	}

	public void setmMimeType(String mMimeType) {
		this.mMimeType = mMimeType;
	}

	public String getmProtocolInfo() {
		return mProtocolInfo;
	}

	public void setmProtocolInfo(String mProtocolInfo) {
		this.mProtocolInfo = mProtocolInfo;
	}

	public String getmServiceId() {
		return mServiceId;
	}
	
	public void setmServiceId(String mServiceId) {
		this.mServiceId = mServiceId;
	}
	
	public String getmProcessType() {
		return mProcessType;
	}
	
	public void setmProcessType(String mProcessType) {
		this.mProcessType = mProcessType;
	}
	
	public String getmContentURL() {
		return mContentURL;
	}
	
	public void setmContentURL(String mContentURL) {
		this.mContentURL = mContentURL;
	}
	
	public String getmContentCategory() {
		return mContentCategory;
	}
	
	public void setmContentCategory(String mContentCategory) {
		this.mContentCategory = mContentCategory;
	}
	
	public String getmThumbnailURL() {
		return mThumbnailURL;
	}
	
	public void setmThumbnailURL(String mThumbnailURL) {
		this.mThumbnailURL = mThumbnailURL;
	}
	
	public String getmContentPosition() {
		return mContentPosition;
	}
	
	public void setmContentPosition(String mContentPosition) {
		this.mContentPosition = mContentPosition;
	}
	
	public String getmTitle() {
		return mTitle;
	}
	
	public void setmTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	
	public String getmContentLength() {
		return mContentLength;
	}
	
	public void setmContentLength(String mContentLength) {
		this.mContentLength = mContentLength;
	}
	
	public String getmOperation() {
		return mOperation;
	}
	
	public void setmOperation(String mOperation) {
		this.mOperation = mOperation;
	}
	
	public String getArtist() {
		// setArtist may store null; this getter hides that by returning a fresh empty string.
		if(artist == null) {
			return new String();
		}
		return artist;
	}
	
	public void setArtist(String artist) {
		this.artist = artist;
	}
	
	/**
	 * As with artist, a null stored through setAlbum comes back as an empty string.
	 */
	public String getAlbum() {
		if(album == null) {
			return new String();
		}
		return album;
	}
	
	public void setAlbum(String album) {
		this.album = album;
	}
	
	/**
	 * Matches the category exactly and case-sensitively: "Photo" gives 2, "Music" 1, "Video" and
	 * "keyboard" both 4. Anything else, such as "photo" or "", keeps 10. The category must not be
	 * null, since equals is called on it.
	 */
	public int getContentCategoryInt() {
		int mediaType = 10;
		if ( mContentCategory.equals("Photo")){
			mediaType = 2;
		}else if ( mContentCategory.equals("Music")){
			mediaType = 1;
		}else if ( mContentCategory.equals("Video")){
			mediaType = 4;
		}else if ( mContentCategory.equals("keyboard")){
			mediaType = 4;
		}
		return mediaType;
	}
}
