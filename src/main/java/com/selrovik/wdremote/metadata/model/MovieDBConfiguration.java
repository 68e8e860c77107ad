/*
 * Holds image settings as a base image URL and two size tokens, with getters and setters that
 * replace them whole. The size tokens start with built-in defaults, while the URL starts empty.
 */
package com.selrovik.wdremote.metadata.model;

import java.io.Serializable;

/**
 * Class for storing data obtained from MovieDB Configuration API
 */
public class MovieDBConfiguration implements Serializable {
	
	/**
	 * Fixed version id for Java serialization; changing it stops previously serialized instances
	 * from deserializing.
	 */
	private static final long serialVersionUID = 1999039952643095447L;
	
	/**
	 * Starts empty and stays so unless setmImageURL is called.
	 */
	String mImageURL = "";
	String mImageSizeSmall = "w342";
	String mImageSizeLarge = "w500";

	public String getmImageURL() {
		return mImageURL;
	}
	public void setmImageURL(String mImageURL) {
		this.mImageURL = mImageURL;
	}
	public String getmImageSizeSmall() {
		return mImageSizeSmall;
	}
	public void setmImageSizeSmall(String mImageSizeSmall) {
		this.mImageSizeSmall = mImageSizeSmall;
	}
	public String getmImageSizeLarge() {
		return mImageSizeLarge;
	}
	public void setmImageSizeLarge(String mImageSizeLarge) {
		this.mImageSizeLarge = mImageSizeLarge;
	}

}
