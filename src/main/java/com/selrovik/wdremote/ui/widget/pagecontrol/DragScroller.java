package com.selrovik.wdremote.ui.widget.pagecontrol;

/**
 * Moves the visible area during a drag while keeping the selected cell.
 */
public interface DragScroller {
	/**
	 * Scroll left without changing current cell
	 */
	public void scrollLeft();

	/**
	 * Scroll right without changing current cell
	 */
	public void scrollRight();
}
