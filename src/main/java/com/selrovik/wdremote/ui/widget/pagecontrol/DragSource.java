package com.selrovik.wdremote.ui.widget.pagecontrol;

import android.view.View;

/**
 * Implemented by the view a drag began from, so it can react to the outcome.
 */
public interface DragSource {
	/**
	 * Informs the drag source that the drag has completed. If successful,
	 * <code>success</code> is set to <code>true</code>. If an error occurred,
	 * <code>success</code> is set to <code>false</code>.
	 * 
	 * @param target
	 *            Target of the drop.
	 * @param success
	 *            Indicates if the drag was successful.
	 */
	public void onDropCompleted(View target, boolean success);
}
