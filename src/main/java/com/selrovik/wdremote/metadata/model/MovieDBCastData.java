/*
 * Holds one credit entry for a title: a person's name, the character played, whether the entry is
 * cast or crew, an image path and a loaded Bitmap. It has only plain getters and setters, and
 * nothing checks or links the fields.
 */
package com.selrovik.wdremote.metadata.model;

import android.graphics.Bitmap;

public class MovieDBCastData {


	/**
	 * Intended values for mType, but setmType accepts any string, so nothing limits mType to these
	 * two.
	 */
	public static final String CAST = "cast";
	public static final String CREW = "crew";
		
	private String mName;
	private String mCharacter;
	private String mType;
	private Bitmap mImage;
	private String mImagePath;
	
	public String getmName() {
		return mName;
	}
	public void setmName(String mName) {
		this.mName = mName;
	}
	public String getmCharacter() {
		return mCharacter;
	}
	public void setmCharacter(String mCharacter) {
		this.mCharacter = mCharacter;
	}
	public String getmType() {
		return mType;
	}
	public void setmType(String mType) {
		this.mType = mType;
	}
	public String getmImagePath() {
		return mImagePath;
	}
	public void setmImagePath(String mImagePath) {
		this.mImagePath = mImagePath;
	}
	public Bitmap getmImage() {
		return mImage;
	}
	public void setmImage(Bitmap mImage) {
		this.mImage = mImage;
	}
			
}
