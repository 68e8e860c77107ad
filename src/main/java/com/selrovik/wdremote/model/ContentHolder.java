/*
 * Describes one playable item: content URL, category, title, MIME type and protocol info, plus
 * optional artist, album, thumbnail URL and a playback position string. The short constructor
 * leaves the audio fields null and sets the position to zero; the long one stores every argument
 * as given. The MIME and protocol getters return an empty string instead of null, while the other
 * getters return fields as stored.
 */
package com.selrovik.wdremote.model;

public class ContentHolder {
	private String mimeType;
	private String protocolInfo;
	String mContentURL;
	String mContentCategory;
	String mTitle;
	private String thumnailURL;
	private String artist;
	private String album;
	/**
	 * Defaults to zero hours, minutes and seconds.
	 */
	private String mPosition = "00:00:00";
	                                         
	public ContentHolder(String aContentURL, String aContentCategory, String aTitle, String mimeType, String protocolInfo) {
		mContentURL = aContentURL;
		mContentCategory = aContentCategory;
		mTitle = aTitle;
		this.mimeType = mimeType;
		this.protocolInfo = protocolInfo;
		this.mPosition = "00:00:00";
	}
	
	/**
	 * create album or audio item
	 */
	public ContentHolder(String aContentURL, String aContentCategory, String aTitle, String mimeType, String protocolInfo, String artist, String album, String thumnailURL, String position) {
		mContentURL = aContentURL;
		mContentCategory = aContentCategory;
		mTitle = aTitle;
		this.mimeType = mimeType;
		this.protocolInfo = protocolInfo;
		this.thumnailURL = thumnailURL;
		this.artist = artist;
		this.album = album;
		// Taken as passed, so a null position stays null, unlike the short constructor's zero
		// default.
		this.mPosition = position;
	}
	
	public String getmPosition() {
		return mPosition;
	}

	public void setmPosition(String mPosition) {
		this.mPosition = mPosition;
	}

	public String getmContentURL() {
		return mContentURL;
	}
	
	public String getmThumbnailURL() {
		return thumnailURL;
	}
	
	public String getmContentCategory() {
		return mContentCategory;
	}

	public String getmTitle() {
		return mTitle;
	}

	public String getMimeType() {
		// Returns a new empty string when unset, so callers never get null here.
		return mimeType == null ? new String() : this.mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getProtocolInfo() {
		return protocolInfo == null? new String() : this.protocolInfo;
	}

	public void setProtocolInfo(String protocolInfo) {
		this.protocolInfo = protocolInfo;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}
	
	
}
