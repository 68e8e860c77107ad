package com.selrovik.wdremote.ui.widget.pagecontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.widget.pagecontrol.position.ViewDragListener;
import com.selrovik.wdremote.util.Log;

/**
 * The services drawer's pages: {@link CellLayout} screens side by side, one in sight at a time,
 * swiped or snapped from one to the next. A long press on a service drags it; the drag is run by
 * the {@link DragLayer} and the services make way for it through the {@link ViewDragListener}
 * this workspace sets up, which also stores their new positions. The page indicator of the
 * service container follows the screen shown.
 */
public class Workspace extends PagedView implements DragSource, DropTarget, DragScroller {
	private static final String tag = "Workspace";

	/**
	 * The cell being dragged, from the long press until the drop.
	 */
	public CellLayout.CellInfo mDragInfo;
	/**
	 * Set as a slide starts, not when it ends, so during a slide it already names the target
	 * screen.
	 */
	public int mCurrentScreen;
	public ServiceContainer mServiceContainer;

	private MainControlActivity mActivity;
	private DragLayer mDragger;
	private ViewDragListener mDragListener;
	private OnLongClickListener mLongClickListener;
	private int mCellCountX;
	private int mCellCountY;
	private boolean mAllowLongPress = true;

	public Workspace(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Workspace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Workspace, defStyle, 0);
		mCurrentScreen = a.getInt(R.styleable.Workspace_defaultScreen, 0);
		a.recycle();
	}

	public void setActivity(MainControlActivity activity) {
		mActivity = activity;
	}

	public void setContainer(ServiceContainer container) {
		mServiceContainer = container;
	}

	/**
	 * Hands drags to the layer and makes the listener that moves the services aside while one of
	 * them is dragged over a grid of the given size; the screens take that grid.
	 */
	public void setDragger(DragLayer dragger, int cellCountX, int cellCountY) {
		mDragger = dragger;
		mCellCountX = cellCountX;
		mCellCountY = cellCountY;
		// Only screens present now get the grid here; addScreen gives it to later screens.
		for (int i = 0; i < getChildCount(); i++) {
			((CellLayout) getChildAt(i)).setGridSize(cellCountX, cellCountY);
		}
		// The old listener is cleaned up before it is replaced, so repeated calls leave no earlier
		// listener running.
		if (mDragListener != null) {
			mDragListener.cleanup();
		}
		mDragListener = new ViewDragListener(this, cellCountX, cellCountY);
		mDragListener.setDragInfoTaskManager();
		dragger.setDragListener(mDragListener);
	}

	/**
	 * The listener goes to every screen and every service in it, not to the workspace itself.
	 */
	@Override
	public void setOnLongClickListener(OnLongClickListener listener) {
		// Kept so that screens and services added later get the same listener.
		mLongClickListener = listener;
		for (int i = 0; i < getChildCount(); i++) {
			CellLayout screen = (CellLayout) getChildAt(i);
			screen.setOnLongClickListener(listener);
			for (int j = 0; j < screen.getChildCount(); j++) {
				screen.getChildAt(j).setOnLongClickListener(listener);
			}
		}
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	/**
	 * Adds an empty screen at the index.
	 */
	public void addScreen(int index) {
		CellLayout screen = (CellLayout) LayoutInflater.from(mActivity != null ? mActivity : getContext())
				.inflate(R.layout.workspace_screen, this, false);
		// Zero until setDragger has run; until then the screen keeps the grid of its layout.
		if (mCellCountX > 0) {
			screen.setGridSize(mCellCountX, mCellCountY);
		}
		screen.setOnLongClickListener(mLongClickListener);
		// An index past the end appends the screen.
		addView(screen, Math.min(index, getChildCount()));
		updateIndicator();
	}

	public void removeScreen(int index) {
		if (index >= 0 && index < getChildCount()) {
			removeViewAt(index);
		}
		// The current screen is held to the last one left, or 0 with none. The relayout lets
		// onLayout scroll to it.
		if (mCurrentScreen >= getChildCount()) {
			mCurrentScreen = Math.max(0, getChildCount() - 1);
			requestLayout();
		}
		updateIndicator();
	}

	public void addInScreen(View child, int screen, int x, int y, int spanX, int spanY) {
		addInScreen(child, screen, x, y, spanX, spanY, false);
	}

	/**
	 * Puts the view in cell (x, y) of the screen, spanning spanX by spanY cells; with insert it
	 * goes first among the screen's children.
	 */
	public void addInScreen(View child, int screen, int x, int y, int spanX, int spanY, boolean insert) {
		// A view for a missing screen is dropped, with only a warning logged.
		if (screen < 0 || screen >= getChildCount()) {
			Log.w(tag, "addInScreen, no screen " + screen);
			return;
		}
		CellLayout.LayoutParams lp;
		// Existing cell params are reused, so their other fields are kept.
		if (child.getLayoutParams() instanceof CellLayout.LayoutParams) {
			lp = (CellLayout.LayoutParams) child.getLayoutParams();
			lp.cellX = x;
			lp.cellY = y;
			lp.cellHSpan = spanX;
			lp.cellVSpan = spanY;
		} else {
			lp = new CellLayout.LayoutParams(x, y, spanX, spanY);
		}
		((CellLayout) getChildAt(screen)).addView(child, insert ? 0 : -1, lp);
		child.setOnLongClickListener(mLongClickListener);
	}

	public boolean allowLongPress() {
		return mAllowLongPress;
	}

	public void setAllowLongPress(boolean allowLongPress) {
		mAllowLongPress = allowLongPress;
	}

	/**
	 * Starts dragging the cell's service.
	 */
	public void startDrag(CellLayout.CellInfo cellInfo) {
		View child = cellInfo.cell;
		if (child == null || mDragger == null) {
			return;
		}
		mDragInfo = cellInfo;
		// The drag is recorded on the current screen, whatever screen the cell info held.
		mDragInfo.screen = mCurrentScreen;
		// The child's tag travels as the drag info; acceptDrop takes it only if it is an ItemInfo.
		mDragger.startDrag(child, this, child.getTag(), DragController.DRAG_ACTION_MOVE);
		invalidate();
	}

	/**
	 * The dragged service shows again where the drag left it, whether or not the drop was taken.
	 */
	@Override
	public void onDropCompleted(View target, boolean success) {
		// Cleared after every drop, taken or not, so a later drop finds no old cell.
		if (mDragInfo != null && mDragInfo.cell != null) {
			mDragInfo.cell.setVisibility(View.VISIBLE);
		}
		mDragInfo = null;
	}

	/**
	 * Only a service of this workspace can be dropped here.
	 */
	@Override
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		return source == this && dragInfo instanceof ItemInfo;
	}

	/**
	 * Nothing is left to do: the drag listener has moved the service and stored its position
	 * while it hovered.
	 */
	@Override
	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
	}

	@Override
	public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
	}

	@Override
	public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
	}

	@Override
	public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
	}

	@Override
	public void scrollLeft() {
		// Ignored while a slide runs, so a drag held at the edge turns one screen per slide.
		if (!isPageMoving() && mCurrentScreen > 0) {
			snapToScreen(mCurrentScreen - 1);
		}
	}

	@Override
	public void scrollRight() {
		if (!isPageMoving() && mCurrentScreen < getChildCount() - 1) {
			snapToScreen(mCurrentScreen + 1);
		}
	}

	/**
	 * Slides to the screen, which becomes the current one at once.
	 */
	public void snapToScreen(int whichScreen) {
		// Clamped to the screens there are; with none, min gives -1 and max brings it to 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// Set before the slide starts, so the indicator and getCurrentPage move at once.
		mCurrentScreen = whichScreen;
		updateIndicator();
		scrollToPage(whichScreen);
	}

	private void updateIndicator() {
		if (mServiceContainer != null && mServiceContainer.getDesktopIndicator() != null) {
			PageIndicator indicator = mServiceContainer.getDesktopIndicator();
			indicator.setCurrentItem(mCurrentScreen);
			indicator.setItems(getChildCount());
		}
	}

	@Override
	protected int getPageCount() {
		return getChildCount();
	}

	@Override
	protected int getCurrentPage() {
		return mCurrentScreen;
	}

	@Override
	protected void snapToPage(int page) {
		snapToScreen(page);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With an unspecified spec this gives 0; otherwise the size offered.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		// Every screen is measured exactly as large as the workspace, so each fills one page.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthSpec, heightSpec);
		}
	}

	/**
	 * A long press counts only if the touch began with the screens at rest.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mAllowLongPress = !isPageMoving();
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Turning screens calls off the long press the touch may have started.
	 */
	@Override
	protected void onPagingStarted() {
		mAllowLongPress = false;
		// Only the current screen is told to cancel its long press.
		View screen = getChildAt(mCurrentScreen);
		if (screen != null) {
			screen.cancelLongPress();
		}
	}

	/**
	 * Stops the drag listener's worker thread.
	 */
	public void cleanup() {
		if (mDragListener != null) {
			mDragListener.cleanup();
		}
	}
}
