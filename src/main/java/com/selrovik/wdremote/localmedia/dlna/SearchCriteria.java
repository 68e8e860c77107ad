package com.selrovik.wdremote.localmedia.dlna;

/**
 * What a search on a media server asks for: the text typed and the media category to search in
 * (4 is video).
 */
public class SearchCriteria {

	/**
	 * Null until set.
	 */
	private String mSearchText;
	/**
	 * Zero until set; any int is stored unchecked.
	 */
	private int mCategoryType;

	public String getSearchText() {
		return mSearchText;
	}

	public void setSearchText(String searchText) {
		mSearchText = searchText;
	}

	public int getCategoryType() {
		return mCategoryType;
	}

	public void setCategoryType(int categoryType) {
		mCategoryType = categoryType;
	}
}
