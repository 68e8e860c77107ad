/*
 * Collects search results in the order they are added, together with the filename they belong to.
 * getmDataList returns a fresh array snapshot, so editing that array leaves the list unchanged,
 * while addData appends to the list. toString concatenates each result's own dump.
 */
package com.selrovik.wdremote.metadata.model;

import java.util.ArrayList;

public class MovieDBSearchDataList {

	private ArrayList<MovieDBSearchData> mDataList = new ArrayList<MovieDBSearchData>();
	private String mFilename = "";
	
	public String getmFilename() {
		return mFilename;
	}

	public void setmFilename(String mFilename) {
		this.mFilename = mFilename;
	}

	public int getCount() {
		return mDataList.size();
	}
	
	public MovieDBSearchData[] getmDataList() {
		// A zero-length array makes toArray allocate one of exactly the list's size.
		return mDataList.toArray(new MovieDBSearchData[0]);
	}
	
	public void addData(MovieDBSearchData data) {
		mDataList.add(data);
	}
	
	@Override
	public String toString() {
		
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < mDataList.size(); i++) {
			
			MovieDBSearchData data = mDataList.get(i);
			sb.append(data.toString());
		}
		
		return sb.toString();
	}
}
