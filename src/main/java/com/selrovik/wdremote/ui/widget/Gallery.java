/*
 * Keeps the strip's position as a float offset, and layoutChildren turns that offset into the
 * range of adapter positions on screen, places them around the middle, hands the rest back for
 * reuse and selects the position nearest the middle. Drags move the offset directly through a
 * GestureDetector; flings and snaps run a Scroller whose runnable updates the offset each frame.
 * When the finger lifts or the Scroller stops, settle either snaps the selected item to the exact
 * middle or reports the selection. The item width is measured once and cleared by a new adapter or
 * a data change, and selection reports pass through AdapterView's posted notifier, which holds
 * them back while moving if callbacks during flings are off.
 */
package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A horizontal strip of adapter items, the selected one in the middle. Dragging or flinging moves
 * the strip and the item nearest the middle becomes the selection; once the strip comes to rest
 * it is slid so that item sits exactly in the middle. Tapping an item selects it and reports a
 * click. All items are taken to be as wide as the first one measured.
 */
public class Gallery extends AdapterView<Adapter> {
    private static final int SNAP_DURATION = 250;

    private Adapter mAdapter;

    /**
     * The children on screen, by adapter position.
     */
    private final SparseArray<View> mShown = new SparseArray<View>();

    /**
     * Children that went off screen, handed back to the adapter as convert views.
     */
    private final ArrayList<View> mRecycled = new ArrayList<View>();

    /**
     * Width of one item; 0 until an item has been measured.
     */
    private int mItemWidth;

    /**
     * How far the strip has moved: item i is in the middle when this is i times the item width.
     */
    private float mOffset;

    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;
    /**
     * True by default, so the selection is reported as each new item passes the middle.
     */
    private boolean mCallbackDuringFling = true;
    /**
     * Set from the down to the up or cancel; a Scroller that finishes meanwhile leaves settling to
     * the touch's end.
     */
    private boolean mTouching;
    /**
     * True while the Scroller drives the offset, whether from a fling or a snap.
     */
    private boolean mMoving;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A change and an invalidation are handled alike: children are dropped and rebuilt on
            // the next layout.
            dataChanged();
        }

        @Override
        public void onInvalidated() {
            dataChanged();
        }
    };

    public Gallery(Context context) {
        this(context, null);
    }

    public Gallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Gallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, mGestureListener);
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        // Any fling or snap stops before the children go, so the runnable never lays out views of
        // the old adapter.
        stopMoving();
        recycleAll();
        // Views of the old adapter are not handed to the new one as convert views.
        mRecycled.clear();
        // A zero width makes the next layout measure an item again and derive the offset from the
        // selection.
        mItemWidth = 0;
        mOffset = 0;
        mSelectedPosition = getCount() > 0 ? 0 : INVALID_POSITION;
        // Without this, position 0 of the new adapter would go unreported when the old one had
        // last reported 0 too.
        resetSelectionReport();
        requestLayout();
        selectionChanged();
    }

    @Override
    public View getSelectedView() {
        return mShown.get(mSelectedPosition);
    }

    /**
     * Whether the selection is reported while the strip is still moving; when not, it is
     * reported once the strip has come to rest.
     */
    public void setCallbackDuringFling(boolean shouldCallback) {
        mCallbackDuringFling = shouldCallback;
    }

    public void setSelection(int position) {
        setSelection(position, false);
    }

    /**
     * Selects the position; with animate the strip slides there if it is already laid out.
     */
    public void setSelection(int position, boolean animate) {
        // Out-of-range positions are ignored; with an empty adapter every position is.
        if (position < 0 || position >= getCount()) {
            return;
        }
        // Before the first layout the item width is 0 and a slide would have no distance, so the
        // selection jumps instead; layoutChildren then derives the offset from it.
        if (animate && mItemWidth > 0) {
            slideTo(position);
        } else {
            stopMoving();
            mSelectedPosition = position;
            mOffset = position * mItemWidth;
            requestLayout();
        }
        selectionChanged();
    }

    @Override
    protected boolean isSelectionSettled() {
        // Held back only when callbacks during flings are off and the strip is moving or touched.
        return mCallbackDuringFling || (!mMoving && !mTouching);
    }

    /**
     * The strip can move toward the start unless the first item is in the middle, and toward the
     * end unless the last one is.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (getCount() == 0) {
            return false;
        }
        return direction < 0 ? mOffset > 0 : mOffset < maxOffset();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // For a wrapping height, the selected item (position 0 if none) is measured and the
        // gallery takes its height; a view borrowed for this goes to the recycled list so the next
        // layout reuses it.
        if (heightMode != MeasureSpec.EXACTLY) {
            int itemHeight = 0;
            if (getCount() > 0) {
                int position = Math.max(mSelectedPosition, 0);
                View child = mShown.get(position);
                boolean spare = child == null;
                if (spare) {
                    child = obtainView(position);
                }
                measureItem(child, width, MeasureSpec.makeMeasureSpec(
                        Math.max(0, height - getPaddingTop() - getPaddingBottom()), heightMode));
                itemHeight = child.getMeasuredHeight();
                if (spare) {
                    mRecycled.add(child);
                }
            }
            int wanted = itemHeight + getPaddingTop() + getPaddingBottom();
            // AT_MOST caps the height at the given size; UNSPECIFIED takes the item height plus
            // padding.
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Every touch is the gallery's own: it scrolls, and it turns taps into item clicks.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children never receive touches; taps reach them only as item clicks from the gesture
        // listener.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With nothing to show the touch is not consumed, so it passes to the parent.
        if (getCount() == 0) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouching = true;
        }
        mGestureDetector.onTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouching = false;
            // A fling started during this gesture settles from the scroll runnable once it stops;
            // without one, the strip settles now.
            if (!mMoving) {
                settle();
            }
        }
        return true;
    }

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A down stops any fling or snap, so the finger catches the strip where it is.
            stopMoving();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (getParent() != null) {
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // distanceX is positive when the finger moves left, which raises the offset and brings
            // later items to the middle; layoutChildren clamps the result.
            mOffset += distanceX;
            layoutChildren();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mMoving = true;
            // The velocity is negated because the offset grows as the finger moves left; the fling
            // stops between the first and last items.
            mScroller.fling(Math.round(mOffset), 0, (int) -velocityX, 0, 0, maxOffset(), 0, 0);
            postOnAnimation(mScrollRunnable);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Tapping another item slides it to the middle and reports the click at once; the
            // selection follows as layoutChildren passes over it.
            int position = pointToPosition((int) e.getX(), (int) e.getY());
            if (position != INVALID_POSITION) {
                if (position != mSelectedPosition) {
                    slideTo(position);
                }
                performItemClick(mShown.get(position), position);
            }
            return true;
        }
    };

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            boolean more = mScroller.computeScrollOffset();
            // Each frame moves the strip to the Scroller's position and reposts itself until the
            // Scroller is done.
            mOffset = mScroller.getCurrX();
            layoutChildren();
            if (more) {
                postOnAnimation(this);
                return;
            }
            mMoving = false;
            if (!mTouching) {
                settle();
            }
        }
    };

    /**
     * Slides the selected item to the middle, or, when it is there, reports the selection.
     */
    private void settle() {
        if (mSelectedPosition != INVALID_POSITION
                && Math.round(mOffset) != mSelectedPosition * mItemWidth) {
            slideTo(mSelectedPosition);
        } else {
            selectionChanged();
        }
    }

    private void slideTo(int position) {
        removeCallbacks(mScrollRunnable);
        int from = Math.round(mOffset);
        // Runs from the rounded offset to the item's exact place: from 130 to item 1 of width 100
        // is a 30 px slide back.
        mScroller.startScroll(from, 0, position * mItemWidth - from, 0, SNAP_DURATION);
        mMoving = true;
        postOnAnimation(mScrollRunnable);
    }

    private void stopMoving() {
        removeCallbacks(mScrollRunnable);
        mScroller.forceFinished(true);
        mMoving = false;
    }

    private int maxOffset() {
        // Offset of the last item: 5 items 100 px wide give 400; 0 while the width is unknown.
        return Math.max(0, (getCount() - 1) * mItemWidth);
    }

    private int pointToPosition(int x, int y) {
        // Only children on screen can be hit; their bounds are in this view's coordinates, like
        // the event's.
        for (int i = 0; i < mShown.size(); i++) {
            View child = mShown.valueAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return mShown.keyAt(i);
            }
        }
        return INVALID_POSITION;
    }

    private void dataChanged() {
        stopMoving();
        recycleAll();
        mItemWidth = 0;
        int count = getCount();
        // Keeps the selection in range: with 5 items left, 7 becomes 4; with items, nothing
        // selected becomes 0.
        mSelectedPosition = count == 0 ? INVALID_POSITION : Math.min(Math.max(mSelectedPosition, 0), count - 1);
        requestLayout();
        selectionChanged();
    }

    private void recycleAll() {
        for (int i = 0; i < mShown.size(); i++) {
            mRecycled.add(mShown.valueAt(i));
        }
        mShown.clear();
        removeAllViewsInLayout();
    }

    private View obtainView(int position) {
        // The last view given back is reused first.
        View convertView = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
        View child = mAdapter.getView(position, convertView, this);
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(generateDefaultLayoutParams());
        }
        return child;
    }

    private void measureItem(View child, int width, int heightSpec) {
        LayoutParams lp = child.getLayoutParams();
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        // The child's width resolves against the content width, so a MATCH_PARENT item fills the
        // strip between the paddings.
        child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0, lp.width),
                getChildMeasureSpec(heightSpec, 0, lp.height));
    }

    /**
     * Places the items that are on screen around the middle, taking the others off, and selects
     * the item nearest the middle.
     */
    private void layoutChildren() {
        int count = getCount();
        // With no items or no size yet, every child goes to the recycled list.
        if (count == 0 || getWidth() == 0) {
            recycleAll();
            return;
        }
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, contentHeight), MeasureSpec.EXACTLY);
        // The width is taken once from the selected item (position 0 if none) and kept at least 1
        // so the divisions below stay defined; the offset is reset to centre that item.
        if (mItemWidth == 0) {
            int position = Math.max(mSelectedPosition, 0);
            View first = mShown.get(position);
            if (first == null) {
                first = obtainView(position);
                mRecycled.add(first);
            }
            measureItem(first, getWidth(), heightSpec);
            mItemWidth = Math.max(1, first.getMeasuredWidth());
            mOffset = position * mItemWidth;
        }
        mOffset = Math.max(0, Math.min(mOffset, maxOffset()));

        int middle = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        // Positions whose slot may touch the screen: width 480 with no padding puts the middle at
        // 240, and an offset of 250 with 100 px items gives first 0 and last ceil(4.9) = 5, capped
        // at the last item.
        int first = Math.max(0, (int) Math.floor((mOffset - middle) / mItemWidth));
        int last = Math.min(count - 1, (int) Math.ceil((mOffset + getWidth() - middle) / mItemWidth));
        // Runs backward because removeAt shifts the later entries down.
        for (int i = mShown.size() - 1; i >= 0; i--) {
            int position = mShown.keyAt(i);
            if (position < first || position > last) {
                View child = mShown.valueAt(i);
                mShown.removeAt(i);
                removeViewInLayout(child);
                mRecycled.add(child);
            }
        }

        // The item nearest the middle: an offset of 250 with 100 px items rounds 2.5 up to 3.
        int selected = Math.round(mOffset / mItemWidth);
        for (int position = first; position <= last; position++) {
            View child = mShown.get(position);
            if (child == null) {
                child = obtainView(position);
                addViewInLayout(child, -1, child.getLayoutParams(), true);
                mShown.put(position, child);
            }
            measureItem(child, getWidth(), heightSpec);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // Centres each item on its slot: item 3 at offset 250 is centred at 240 + 300 - 250 =
            // 290.
            int left = middle + Math.round(position * mItemWidth - mOffset) - width / 2;
            int top = getPaddingTop() + (contentHeight - height) / 2;
            child.layout(left, top, left + width, top + height);
            child.setSelected(position == selected);
        }
        // Only a change is reported; the posted notifier collapses several in a row into one call.
        if (selected != mSelectedPosition) {
            mSelectedPosition = selected;
            selectionChanged();
        }
        invalidate();
    }
}
