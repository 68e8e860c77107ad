/*
 * Holds three media-status strings (content info, id and description) as a plain bean. The fields
 * have no defaults, so each getter returns null until its setter has run, and values are stored
 * and returned unchanged.
 */
package com.selrovik.wdremote.status.model;

public class MediaDB {
	
	private String mMediaStatusGetContentInfo;
	private String mMediaStatusId;
	private String mMediaStatusDesc;
	
	public String getmMediaStatusGetContentInfo() {
		return mMediaStatusGetContentInfo;
	}
	public void setmMediaStatusGetContentInfo(String mMediaStatusGetContentInfo) {
		this.mMediaStatusGetContentInfo = mMediaStatusGetContentInfo;
	}
	public String getmMediaStatusId() {
		return mMediaStatusId;
	}
	public void setmMediaStatusId(String mMediaStatusId) {
		this.mMediaStatusId = mMediaStatusId;
	}
	public String getmMediaStatusDesc() {
		return mMediaStatusDesc;
	}
	public void setmMediaStatusDesc(String mMediaStatusDesc) {
		this.mMediaStatusDesc = mMediaStatusDesc;
	}
	
}
