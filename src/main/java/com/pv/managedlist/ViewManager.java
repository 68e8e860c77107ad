package com.pv.managedlist;

import android.view.View;

/**
 * Callback interface providing a next-level *customized* view management solution to list
 * implementers.
 * 
 * Custom ViewManagers can be registered with their associated <code>ManagedList</code>s to provide list
 * implementers with complete control over how views are displayed in lists, on an item-by-item basis.
 * 
 */
public interface ViewManager<LISTITEM> {
	/**
	 * Manage the "backing" <code>View</code> associated with a given list item.
	 * 
	 * This method should return quickly and return early if the provided view should remain
	 * "unmanaged."
	 * 
	 * @param item the list item object for which the view should be managed
	 * @param view the view to be managed
	 * @return whether the provided view should be "managed" or not
	 */
	public boolean onManageView(LISTITEM item, View view);
}
