/*
 * Holds one country's certification and release date for a title as three unchecked strings with
 * plain accessors; MovieDBSearchData keeps an array of these.
 */
package com.selrovik.wdremote.metadata.model;

public class MovieDBCertification {

	private String mCountry;
	private String mCertification;
	/**
	 * Kept as raw text; no date parsing happens here.
	 */
	private String mReleaseDate;
	
	public String getmCountry() {
		return mCountry;
	}
	public void setmCountry(String mCountry) {
		this.mCountry = mCountry;
	}
	public String getmCertification() {
		return mCertification;
	}
	public void setmCertification(String mCertification) {
		this.mCertification = mCertification;
	}
	public String getmReleaseDate() {
		return mReleaseDate;
	}
	public void setmReleaseDate(String mReleaseDate) {
		this.mReleaseDate = mReleaseDate;
	}		
}
