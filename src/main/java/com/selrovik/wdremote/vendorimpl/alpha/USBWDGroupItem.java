package com.selrovik.wdremote.vendorimpl.alpha;

/**
 * Count of content items in one named group, as returned by the group queries; only the count can
 * change later.
 */
public class USBWDGroupItem {

	private int mCount;
	private String mGroupName;
	private String mGroupType;
	
			
	/**
	 * Creates a new instance of the USBWDGroupItem class.
	 *
	 * @param groupName - group name
	 * @param groupType - group type (e.g. file, folder, group, date)
	 * @param count - number of content items belonging to the groupItem
	 */

	public USBWDGroupItem(String groupName, String groupType, int count){
		mGroupName = groupName;
		mGroupType = groupType;
		mCount = count;
	}

	/**
	 * Returns the group name.
	 *
	 * @return Group name string.
	 */
	public String getmGroupName() {
		return mGroupName;
	}
	
	/**
	 * Returns the group type (e.g. file, folder, group, date).
	 *
	 * @return Group type string.
	 */
	public String getmGroupType() {
		return mGroupType;
	}
	
	/**
	 * Returns the number of content items belonging to the groupItem.
	 *
	 * @return Count int.
	 */
	public int getmCount() {
		return mCount;
	}
	
	public void setMCount(int mCount){
		this.mCount = mCount;
	}

}
