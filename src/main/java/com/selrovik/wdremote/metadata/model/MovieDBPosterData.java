package com.selrovik.wdremote.metadata.model;

/**
 * One poster, backdrop or banner of a title: its image path on the metadata service, the id of
 * the title it belongs to and, for MovieDB backdrops, its size.
 */
public class MovieDBPosterData {

	private int mId;
	private String mPosterURL;
	/**
	 * Stored as given; it is not worked out from width and height.
	 */
	private double mAspectRatio;
	private int mWidth;
	private int mHeight;

	public void setmId(int mId) {
		this.mId = mId;
	}
	/**
	 * The only getter here.
	 */
	public String getmPosterURL() {
		return mPosterURL;
	}
	public void setmPosterURL(String mPosterURL) {
		this.mPosterURL = mPosterURL;
	}
	public void setmAspectRatio(double mAspectRatio) {
		this.mAspectRatio = mAspectRatio;
	}
	public void setmWidth(int mWidth) {
		this.mWidth = mWidth;
	}
	public void setmHeight(int mHeight) {
		this.mHeight = mHeight;
	}
}
