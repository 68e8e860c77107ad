package com.selrovik.wdremote.ui.widget.pagecontrol;

import android.graphics.Rect;
import android.view.View;

/**
 * Starts drags and reports them to listeners; dragAction takes DRAG_ACTION_MOVE or
 * DRAG_ACTION_COPY.
 */
public interface DragController {
	/**
	 * These fields are implicitly static and final because they sit in an interface.
	 */
	public static int DRAG_ACTION_MOVE = 0;
	public static int DRAG_ACTION_COPY = 1;

	/**
	 * Starts a drag and drop operation.
	 */
	public void startDrag(View view, DragSource source, Object dragInfo, int dragAction);

	/**
	 * Receives the start, movement and end of every drag.
	 */
	public interface DragListener {
		/**
		 * Drag operation is started
		 * 
		 * @param item
		 *            dragged item
		 * @param source
		 *            source of the drag
		 * @param dragInfo
		 *            data associated with the object being dragged
		 * @param dragAction
		 *            drag action
		 */
		public void onDragStart(View item, DragSource source, Object dragInfo, int dragAction);

		/**
		 * Drag operation is over
		 */
		public void onDragEnd();

		/**
		 * Drag action moved
		 */
		public void onDragMove(Rect rect);
	}

}
