package com.pv.managedlist;

import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;

/**
 * Structure holding information about the context menu of a list item that has
 * something done to it (i.e click, long-click).
 * 
 */
public class MenuAccess {
	
	private ContextMenu mMenu;
	private ContextMenuInfo mMenuInfo;
	
	/**
	 * CONSTRUCTOR
	 * 
	 * @param menu the <code>ContextMenu</code> for the item in question
	 * @param menuInfo the <code>ContextMenu</code>'s associated <code>ContextMenuInfo</code>
	 */
	public MenuAccess(ContextMenu menu, ContextMenuInfo menuInfo) {
		// Both values are stored as given with no null check; callers read them back through the
		// getters unchanged.
		mMenu = menu;
		mMenuInfo = menuInfo;
	}

	/**
	 * Get the <code>ContextMenu</code> for the item in question.
	 * 
	 * @return the context menu
	 */
	public ContextMenu getMenu() {
		return mMenu;
	}

	/**
	 * Get the <code>ContextMenuInfo</code> associated with the <code>ContextMenu</code>
	 * 
	 * @return the associated menu info
	 */
	public ContextMenuInfo getMenuInfo() {
		return mMenuInfo;
	}

}
