package com.selrovik.wdremote.ui.widget.pagecontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, each as wide as this view, one in sight at a time. A sideways drag moves
 * them with the finger; on release a fling turns one page and a slow drag settles on the page
 * most in sight. The subclass keeps the pages and says which page is current.
 */
public abstract class PagedView extends ViewGroup {
	/**
	 * Pixels per second, as the velocity is computed over 1000 ms; a faster release turns one
	 * page.
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mPaging;

	public PagedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	protected abstract int getPageCount();

	protected abstract int getCurrentPage();

	/**
	 * Makes the page current and slides to it, by {@link #scrollToPage(int)}.
	 */
	protected abstract void snapToPage(int page);

	/**
	 * Called when the finger starts turning pages, so that what else the touch would have done
	 * can be called off.
	 */
	protected void onPagingStarted() {
	}

	/**
	 * Called when a slide started by scrollToPage has come to rest.
	 */
	protected void onPageSettled() {
	}

	protected final boolean isPageMoving() {
		return !mScroller.isFinished();
	}

	protected final void scrollToPage(int page) {
		int delta = page * getWidth() - getScrollX();
		// The slide lasts two milliseconds per pixel: turning a 1080-pixel page takes 2160 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
			// Reached only in the frame where a slide runs out. A slide stopped by forceFinished
			// makes computeScrollOffset return false, so onPageSettled is not called for it.
			if (mScroller.isFinished()) {
				onPageSettled();
			}
		}
	}

	/**
	 * Lays the children out as pages in order, and shows the current one unless a slide runs.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			layoutPage(getChildAt(i), i, width, b - t);
		}
		// Skipped while a slide runs, so a relayout does not jump the slide to its end.
		if (mScroller.isFinished()) {
			scrollTo(getCurrentPage() * width, 0);
		}
	}

	/**
	 * Places a child as the page at the given index of the children.
	 */
	protected void layoutPage(View child, int index, int width, int height) {
		child.layout(index * width, 0, (index + 1) * width, height);
	}

	/**
	 * A sideways move past the touch slop turns the touch into paging.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = ev.getX();
				mLastMotionY = ev.getY();
				// A touch that lands on a moving slide is taken at once, and onTouchEvent stops
				// the slide under the finger.
				mPaging = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - mLastMotionX);
				if (!mPaging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mLastMotionY)) {
					mPaging = true;
					// Restarts the drag from here, so the page does not jump by the slop.
					mLastMotionX = ev.getX();
					onPagingStarted();
				}
				break;
			// Up, cancel and other actions end paging until the next down.
			default:
				mPaging = false;
				break;
		}
		return mPaging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mScroller.forceFinished(true);
				mLastMotionX = ev.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging is held between the first and the last page. With no pages or zero
				// width, the range is just 0.
				int maxScroll = Math.max(0, (getPageCount() - 1) * getWidth());
				int scrollX = getScrollX() + (int) (mLastMotionX - ev.getX());
				scrollTo(Math.max(0, Math.min(scrollX, maxScroll)), 0);
				mLastMotionX = ev.getX();
				if (getParent() != null) {
					// Keeps the parents from taking over the drag once the pages follow the
					// finger.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				// At least 1, so the division below never divides by zero.
				int width = Math.max(1, getWidth());
				// Nearest page: with width 1000, scrollX 1499 gives (1499 + 500) / 1000 = 1, and
				// 1500 gives 2.
				int page = (getScrollX() + width / 2) / width;
				// A positive velocity means the finger moved right, toward the previous page. A
				// fling counts from the current page, not from the nearest one.
				if (velocity > SNAP_VELOCITY && getCurrentPage() > 0) {
					page = getCurrentPage() - 1;
				} else if (velocity < -SNAP_VELOCITY && getCurrentPage() < getPageCount() - 1) {
					page = getCurrentPage() + 1;
				}
				snapToPage(page);
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mPaging = false;
				break;
			default:
				break;
		}
		return true;
	}
}
