package com.selrovik.wdremote.ui.widget.pagecontrol;

import android.graphics.drawable.Drawable;

/**
 * A service of the player as placed in the workspace: its id and title, where its icon comes
 * from, and the icon once loaded.
 */
public class ApplicationInfo extends ItemInfo {
	public String id;
	public String title;
	public String url;
	/**
	 * Read together with usingDefaultIcon to tell the service's own icon from the default.
	 */
	public Drawable icon;

	/**
	 * True while the icon is the default one because the service's own could not be had.
	 */
	public boolean usingDefaultIcon;
}
