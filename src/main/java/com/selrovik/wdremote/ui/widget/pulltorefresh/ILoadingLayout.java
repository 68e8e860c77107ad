package com.selrovik.wdremote.ui.widget.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Define an Interface for the actual Loading Views.
 * 
 */
public interface ILoadingLayout {

	/**
	 * Set the Last Updated Text.
	 * @param label - Label to set
	 */
	public void setLastUpdatedLabel(CharSequence label);

	/**
	 * Set the drawable used in the loading layout.
	 * @param imageDrawable - Drawable to display
	 */
	public void setLoadingDrawable(Drawable imageDrawable);
	
	/**
	 * Set the text to display when the user has pulled and then released.
	 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/**
	 * Set the text to display when the user has scrolled past the header or footer
	 */
	public void setPullLabel(CharSequence pullLabel);
	
	/**
	 * Set the text to display when the data is refreshing
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);
	
	/**
	 * Set the typeface on the texts
	 */
	public void setTextTypeface(Typeface tf);

}
