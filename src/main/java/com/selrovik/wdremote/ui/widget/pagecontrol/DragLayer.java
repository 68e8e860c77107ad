package com.selrovik.wdremote.ui.widget.pagecontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Carries dragged views over its children. A drag draws a picture of the view under the finger,
 * tells the drag listener where it is at each move, turns to the scroller's next or previous page
 * while it is held near an edge, and on release drops on the {@link DropTarget} under the finger
 * and tells the source how that went.
 */
public class DragLayer extends FrameLayout implements DragController {
	private static final int SCROLL_DELAY = 600;
	/**
	 * The edge zone is given in dp and turned into pixels with the screen density.
	 */
	private static final int SCROLL_ZONE_DP = 20;
	/**
	 * This is the picture's alpha out of 255.
	 */
	private static final int DRAG_ALPHA = 200;

	private DragScroller mDragScroller;
	private DragListener mListener;

	private boolean mDragging;
	private DragSource mDragSource;
	private Object mDragInfo;
	private Bitmap mDragBitmap;
	private final Paint mDragPaint = new Paint();

	/**
	 * Where the picture is drawn, in this view's coordinates.
	 */
	private final Rect mDragRect = new Rect();
	private float mTouchOffsetX;
	private float mTouchOffsetY;
	private float mLastMotionX;
	private float mLastMotionY;

	private final int mScrollZone;
	private int mScrollDirection;

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDragPaint.setAlpha(DRAG_ALPHA);
		// For example, 20 dp at density 2 gives a zone 40 pixels wide.
		mScrollZone = (int) (SCROLL_ZONE_DP * getResources().getDisplayMetrics().density);
	}

	public void setDragScoller(DragScroller scroller) {
		mDragScroller = scroller;
	}

	public void setDragListener(DragListener listener) {
		mListener = listener;
	}

	@Override
	public void startDrag(View view, DragSource source, Object dragInfo, int dragAction) {
		// A view without size gives no picture, so the drag does not start and the listener is not
		// told.
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		mDragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(mDragBitmap));
		Rect rect = new Rect();
		view.getDrawingRect(rect);
		// The rect moves from the view's coordinates into this layer's.
		offsetDescendantRectToMyCoords(view, rect);
		// The offsets keep the finger on the same spot of the picture. They use the last position
		// the intercept saw, because a drag started from a long press brings no touch event of its
		// own.
		mTouchOffsetX = mLastMotionX - rect.left;
		mTouchOffsetY = mLastMotionY - rect.top;
		mDragRect.set(rect);
		mDragSource = source;
		mDragInfo = dragInfo;
		mDragging = true;
		if (mListener != null) {
			mListener.onDragStart(view, source, dragInfo, dragAction);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The picture is drawn after the children, so it lies on top of them.
		super.dispatchDraw(canvas);
		if (mDragging && mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, mDragRect.left, mDragRect.top, mDragPaint);
		}
	}

	/**
	 * Follows every touch, so a drag started by a long press knows where the finger is, and
	 * takes all touches while dragging.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
		}
		// Once dragging, returning true sends the rest of the gesture to onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				mLastMotionX = x;
				mLastMotionY = y;
				// The picture follows the finger and keeps its grip offset.
				mDragRect.offsetTo((int) (x - mTouchOffsetX), (int) (y - mTouchOffsetY));
				invalidate();
				if (mListener != null) {
					mListener.onDragMove(getDragRectInScroller());
				}
				scrollNearEdge(x);
				break;
			case MotionEvent.ACTION_UP:
				drop((int) x, (int) y);
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mDragSource != null) {
					// A cancelled drag is reported to the source as not dropped, with no target.
					mDragSource.onDropCompleted(null, false);
				}
				endDrag();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * The dragged rect as seen from the scroller's visible corner: the scroller shows one page at
	 * a time, and the cells of that page measure their bounds from there.
	 */
	private Rect getDragRectInScroller() {
		Rect rect = new Rect(mDragRect);
		if (mDragScroller instanceof View) {
			View scroller = (View) mDragScroller;
			// The rect is taken into the scroller's coordinates, then its scroll is taken off, so
			// the rect is relative to the page on show.
			offsetRectIntoDescendantCoords(scroller, rect);
			rect.offset(-scroller.getScrollX(), -scroller.getScrollY());
		}
		return rect;
	}

	/**
	 * Held within the scroll zone of an edge, the drag turns the page after a short wait.
	 */
	private void scrollNearEdge(float x) {
		// For example, with a width of 480 and a zone of 40, x 30 gives -1, x 450 gives 1 and x
		// 200 gives 0.
		int direction = x < mScrollZone ? -1 : x > getWidth() - mScrollZone ? 1 : 0;
		// Only a change of zone resets the timer, so moves within one zone keep the pending turn.
		if (direction != mScrollDirection) {
			mScrollDirection = direction;
			removeCallbacks(mScrollRunnable);
			if (direction != 0) {
				postDelayed(mScrollRunnable, SCROLL_DELAY);
			}
		}
	}

	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (mDragScroller != null) {
				if (mScrollDirection < 0) {
					mDragScroller.scrollLeft();
				} else if (mScrollDirection > 0) {
					mDragScroller.scrollRight();
				}
			}
			// The direction is cleared after a turn, so the next move still in the zone starts a
			// fresh wait of SCROLL_DELAY.
			mScrollDirection = 0;
		}
	};

	private void drop(int x, int y) {
		int[] coordinates = new int[2];
		// The search starts among this layer's children; the layer itself is never a target.
		DropTarget target = findDropTarget(this, x, y, coordinates);
		boolean accepted = false;
		if (target != null) {
			int xOffset = (int) mTouchOffsetX;
			int yOffset = (int) mTouchOffsetY;
			// The target is asked first, and onDrop runs only when it accepts. The offsets tell
			// where on the picture the finger held it.
			accepted = target.acceptDrop(mDragSource, coordinates[0], coordinates[1], xOffset, yOffset, mDragInfo);
			if (accepted) {
				target.onDrop(mDragSource, coordinates[0], coordinates[1], xOffset, yOffset, mDragInfo);
			}
		}
		if (mDragSource != null) {
			// The source is always told the outcome, with the target only when that target is a
			// View.
			mDragSource.onDropCompleted(target instanceof View ? (View) target : null, accepted);
		}
	}

	/**
	 * The deepest visible drop target under the point; its coordinates there go into
	 * coordinates.
	 */
	private static DropTarget findDropTarget(ViewGroup container, int x, int y, int[] coordinates) {
		Rect frame = new Rect();
		// Children are searched from the topmost one down.
		for (int i = container.getChildCount() - 1; i >= 0; i--) {
			View child = container.getChildAt(i);
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			child.getHitRect(frame);
			if (!frame.contains(x, y)) {
				continue;
			}
			// The point is taken into the child's own coordinates, its scroll included.
			int childX = x - child.getLeft() + child.getScrollX();
			int childY = y - child.getTop() + child.getScrollY();
			if (child instanceof ViewGroup) {
				// A target inside a group wins over the group itself.
				DropTarget inner = findDropTarget((ViewGroup) child, childX, childY, coordinates);
				if (inner != null) {
					return inner;
				}
			}
			if (child instanceof DropTarget) {
				coordinates[0] = childX;
				coordinates[1] = childY;
				return (DropTarget) child;
			}
		}
		return null;
	}

	private void endDrag() {
		mDragging = false;
		// A pending edge turn is cancelled, so no page turns after the drag has ended.
		removeCallbacks(mScrollRunnable);
		mScrollDirection = 0;
		if (mDragBitmap != null) {
			// After the picture is freed, dispatchDraw sees null and stops drawing it.
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		mDragSource = null;
		mDragInfo = null;
		if (mListener != null) {
			mListener.onDragEnd();
		}
		invalidate();
	}
}
