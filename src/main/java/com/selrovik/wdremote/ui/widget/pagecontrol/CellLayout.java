/*
 * Splits its measured area, less padding chosen by orientation, into a grid of equal slots. Cells
 * across and down come from setGridSize, or from the short- and long-axis attributes when those
 * are 0. Portrait means height at least width. onMeasure gives each child an exact size over its
 * span of slots, and onLayout centres it there. Slot sizes read the measured size, so they hold
 * only once onMeasure has set it.
 */
package com.selrovik.wdremote.ui.widget.pagecontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selrovik.wdremote.R;

/**
 * One screen of the workspace: a grid of cells, each child filling the cells its LayoutParams
 * name. On every touch down it tags itself with a {@link CellInfo} telling which cell was touched
 * and what is there, for the long-click listener to act on.
 */
public class CellLayout extends ViewGroup {
	/**
	 * The cell under the last touch down, and the child there if any.
	 */
	public static final class CellInfo {
		/**
		 * Null when no visible child covers the touch point; cellX and cellY are then worked out
		 * from the grid instead of read from a child.
		 */
		public View cell;
		public int cellX;
		public int cellY;
		public int screen;

		/**
		 * True when the touch was inside the grid.
		 */
		public boolean valid;
	}

	/**
	 * cellX and cellY name the top-left cell; the spans count cells across and down. XML-inflated
	 * params keep cell 0,0 with span 1, as no attributes are read for them.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int cellX;
		public int cellY;
		public int cellHSpan = 1;
		public int cellVSpan = 1;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		/**
		 * The base width and height are set to MATCH_PARENT but never used; onMeasure sizes
		 * children from the spans alone.
		 */
		public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
			super(MATCH_PARENT, MATCH_PARENT);
			this.cellX = cellX;
			this.cellY = cellY;
			this.cellHSpan = cellHSpan;
			this.cellVSpan = cellVSpan;
		}
	}

	/**
	 * 0 lets a child fill its whole last slot; a larger value caps it there (see cellSize).
	 */
	private final int mCellWidth;
	private final int mCellHeight;
	/**
	 * In portrait the long axis runs down, so the long-axis paddings go at top and bottom and the
	 * short-axis ones at left and right; landscape swaps them.
	 */
	private final int mLongAxisStartPadding;
	private final int mLongAxisEndPadding;
	private final int mShortAxisStartPadding;
	private final int mShortAxisEndPadding;
	/**
	 * With the defaults, portrait gives 3 across by 4 down and landscape 4 across by 3 down.
	 */
	private final int mShortAxisCells;
	private final int mLongAxisCells;

	/**
	 * Cells across and down as the workspace sets them; 0 while the attributes decide.
	 */
	private int mCountX;
	private int mCountY;

	/**
	 * One instance is reused, so each touch down overwrites what an earlier tag reader holds.
	 */
	private final CellInfo mCellInfo = new CellInfo();

	public CellLayout(Context context) {
		this(context, null);
	}

	public CellLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CellLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CellLayout, defStyle, 0);
		mCellWidth = a.getDimensionPixelSize(R.styleable.CellLayout_cellWidth, 0);
		mCellHeight = a.getDimensionPixelSize(R.styleable.CellLayout_cellHeight, 0);
		mLongAxisStartPadding = a.getDimensionPixelSize(R.styleable.CellLayout_longAxisStartPadding, 0);
		mLongAxisEndPadding = a.getDimensionPixelSize(R.styleable.CellLayout_longAxisEndPadding, 0);
		mShortAxisStartPadding = a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisStartPadding, 0);
		mShortAxisEndPadding = a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisEndPadding, 0);
		mShortAxisCells = a.getInt(R.styleable.CellLayout_shortAxisCells, 3);
		mLongAxisCells = a.getInt(R.styleable.CellLayout_longAxisCells, 4);
		a.recycle();
	}

	/**
	 * Either count at 0 falls back to the attributes.
	 */
	void setGridSize(int countX, int countY) {
		mCountX = countX;
		mCountY = countY;
		requestLayout();
	}

	private boolean isPortrait() {
		return getMeasuredHeight() >= getMeasuredWidth();
	}

	private int getCountX() {
		return mCountX > 0 ? mCountX : isPortrait() ? mShortAxisCells : mLongAxisCells;
	}

	private int getCountY() {
		return mCountY > 0 ? mCountY : isPortrait() ? mLongAxisCells : mShortAxisCells;
	}

	private int getGridLeft() {
		return isPortrait() ? mShortAxisStartPadding : mLongAxisStartPadding;
	}

	private int getGridTop() {
		return isPortrait() ? mLongAxisStartPadding : mShortAxisStartPadding;
	}

	private int getSlotWidth() {
		int end = isPortrait() ? mShortAxisEndPadding : mLongAxisEndPadding;
		// E.g. width 480, left 10, end 20, 3 across: (480 - 30) / 3 = 150. The floor of 1 keeps
		// the cell lookup from dividing by zero before measuring.
		return Math.max(1, (getMeasuredWidth() - getGridLeft() - end) / getCountX());
	}

	private int getSlotHeight() {
		int end = isPortrait() ? mLongAxisEndPadding : mShortAxisEndPadding;
		return Math.max(1, (getMeasuredHeight() - getGridTop() - end) / getCountY());
	}

	/**
	 * Records the touched cell before any child sees the touch.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			mCellInfo.cell = null;
			// Last child first, so the one drawn on top wins where children overlap.
			for (int i = getChildCount() - 1; i >= 0; i--) {
				View child = getChildAt(i);
				if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
						&& y >= child.getTop() && y < child.getBottom()) {
					mCellInfo.cell = child;
					break;
				}
			}
			if (mCellInfo.cell != null) {
				LayoutParams lp = (LayoutParams) mCellInfo.cell.getLayoutParams();
				mCellInfo.cellX = lp.cellX;
				mCellInfo.cellY = lp.cellY;
			} else {
				// Division truncates toward zero, so a touch at x 5 with left 10 and slot 150
				// still gives cell 0. The valid check below catches it.
				mCellInfo.cellX = (x - getGridLeft()) / getSlotWidth();
				mCellInfo.cellY = (y - getGridTop()) / getSlotHeight();
			}
			// E.g. x 460 gives (460 - 10) / 150 = 3, which is not below 3 across, so the touch is
			// outside the grid.
			mCellInfo.valid = x >= getGridLeft() && y >= getGridTop() && mCellInfo.cellX < getCountX()
					&& mCellInfo.cellY < getCountY();
			setTag(mCellInfo);
		}
		// Always false: the touch only gets recorded, and children still get it.
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Set first, as the slot sizes read the measured width and height. With min 0, an
		// UNSPECIFIED spec yields 0.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		int slotWidth = getSlotWidth();
		int slotHeight = getSlotHeight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			child.measure(MeasureSpec.makeMeasureSpec(cellSize(slotWidth, mCellWidth, lp.cellHSpan), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(cellSize(slotHeight, mCellHeight, lp.cellVSpan), MeasureSpec.EXACTLY));
		}
	}

	/**
	 * A child spans its slots, though in the last one only cellWidth or cellHeight when set.
	 */
	private static int cellSize(int slot, int cell, int span) {
		// E.g. slot 150, cell 120, span 2: 150 + 120 = 270; with cell 0 it is 300.
		return slot * (span - 1) + (cell > 0 ? Math.min(cell, slot) : slot);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int slotWidth = getSlotWidth();
		int slotHeight = getSlotHeight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Centres the child in its span: span 2 of 150 is 300, less 270 measured, halved, puts
			// it 15 in.
			int left = getGridLeft() + lp.cellX * slotWidth + (slotWidth * lp.cellHSpan - child.getMeasuredWidth()) / 2;
			int top = getGridTop() + lp.cellY * slotHeight + (slotHeight * lp.cellVSpan - child.getMeasuredHeight()) / 2;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// The given params are dropped: the child lands at cell 0,0 with span 1.
		return new LayoutParams(0, 0, 1, 1);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(0, 0, 1, 1);
	}
}
