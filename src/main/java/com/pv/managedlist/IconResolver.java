package com.pv.managedlist;

import android.graphics.drawable.Drawable;

/**
 * Simple interface providing a mechanism to "manage" the <code>Drawable</code> backing list items' icons.
 * 
 * Custom IconResolvers can be registered with their associated <code>ManagedList</code>s to provide list
 * implementers with complete control over how icons are presented in lists.
 * 
 */
public interface IconResolver<LISTITEM> {
	/**
	 * Resolve icon <code>Drawable</code>s for the provided list item.
	 * 
	 * This method must be thread-safe.
	 * 
	 * @param item the list item object for which the icon should be resolved
	 * @return an icon <code>Drawable</code>
	 */
	public Drawable resolveIcon(LISTITEM item);
}
