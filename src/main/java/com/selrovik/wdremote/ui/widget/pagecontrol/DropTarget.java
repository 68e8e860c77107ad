package com.selrovik.wdremote.ui.widget.pagecontrol;

/**
 * A view that can receive dropped items. The drag enter, over and exit calls share the offsets and
 * dragInfo passed to onDrop.
 */
public interface DropTarget {
	/**
	 * Handle an object being dropped on this tenant.
	 *
	 * @param source
	 *            DragSource where the drag started
	 * @param x
	 *            X coordinate of the drop location
	 * @param y
	 *            Y coordinate of the drop location
	 * @param xOffset
	 *            Horizontal offset with the object being dragged where the
	 *            original touch happened
	 * @param yOffset
	 *            Vertical offset with the object being dragged where the
	 *            original touch happened
	 * @param dragInfo
	 *            Data associated with the object being dragged
	 *
	 */
	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	/**
	 * Called when a drag enters this tenant
	 */
	public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	/**
	 * Called when a drag moves over this tenant
	 */
	public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	/**
	 * Called when a drag exits this tenant
	 */
	public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	/**
	 * Check if a drop action can occur at, or near, the requested location.
	 *
	 * @param source
	 *            DragSource where the drag started
	 * @param xOffset
	 *            Horizontal offset with the object being dragged where the
	 *            original touch happened
	 * @param yOffset
	 *            Vertical offset with the object being dragged where the
	 *            original touch happened
	 * @param dragInfo
	 *            Data associated with the object being dragged
	 * @return True if the drop will be accepted, false otherwise.
	 */
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);
}
