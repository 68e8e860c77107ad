/*
 * Reorders workspace cells live while an item is dragged. onDragStart hides the dragged view. Each
 * onDragMove finds the cell whose icon centre lies near the drag centre and replaces any queued
 * move with one new DragInfo. The task thread then calls runTask, which updates the item models
 * and posts MoveInfo messages. handler applies those messages, moving views between CellLayouts
 * and animating them. Positions are global: screen = position / CELLS_PER_PAGE, slot = position %
 * CELLS_PER_PAGE.
 */
package com.selrovik.wdremote.ui.widget.pagecontrol.position;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.selrovik.wdremote.ui.widget.pagecontrol.ApplicationInfo;
import com.selrovik.wdremote.ui.widget.pagecontrol.CellLayout;
import com.selrovik.wdremote.ui.widget.pagecontrol.DragController;
import com.selrovik.wdremote.ui.widget.pagecontrol.DragSource;
import com.selrovik.wdremote.ui.widget.pagecontrol.Workspace;
import com.selrovik.wdremote.util.Log;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

/**
 * Rearranges workspace items while a view is dragged over them.
 */

public class ViewDragListener implements DragController.DragListener, DragInfoTaskManager.CallBack {

    private static final String tag = "ViewDragListener";
    /**
     * Cached hit rects by slot index within a page, shared by all instances because the field is
     * static. The constructor clears it, and it is refilled lazily by getIconRect.
     */
    private static HashMap<Integer, Rect> mIconRectMap = null;
    /**
     * Marks "no target yet". It is reset at drag start and end, so the next valid position
     * onDragMove finds always counts as a change.
     */
    private static final int NEW_POSITION_INIT_VALUE = -99;
    private static final int NEW_POSITION_INVAID_VALUE = - 1;

    // parent WorkSpace
    private Workspace workspace;
    private DragInfoTaskManager dragInfoTaskManager;
    private final static int ANIMATION_DURATION = 250;

    //service list info
    public int CELLS_PER_ROW = 0;
    public int CELLS_PER_PAGE = 0;

    /**
     * Static, refreshed by getMovedPosition and read by getViewByPosition, so getViewByPosition
     * depends on a prior getMovedPosition call.
     */
    public static int mItemListSize = NEW_POSITION_INVAID_VALUE;

    //drag view destination info
    private int checkDistance = NEW_POSITION_INVAID_VALUE;
    private int newPosition = NEW_POSITION_INIT_VALUE;
    private View dragView = null;
    /**
     * onDragMove uses tryAcquire, so an overlapping call is skipped instead of blocking.
     */
    private Semaphore avail = new Semaphore(1, true);

    public ViewDragListener(Workspace ws, int cellCountX, int cellCountY) {
        workspace = ws;
        if (mIconRectMap != null) {
            mIconRectMap.clear();
        }

        //initialize service list info
        CELLS_PER_ROW = cellCountX;
        // Example: 4 columns by 3 rows gives 12 cells per page, so position 14 is on screen 1,
        // slot 2.
        CELLS_PER_PAGE = CELLS_PER_ROW * cellCountY;
    }

    public void setDragInfoTaskManager () {
        Log.d(tag, "setDragInfoTaskManager");
        // The manager calls back into runTask on its own worker thread.
        dragInfoTaskManager =  new DragInfoTaskManager(this);
    }

    @Override
    public void onDragStart(View dragView, DragSource source, Object info, int dragAction) {
        synchronized (ViewDragListener.this) {
            // A repeated start for the same view changes nothing. A new view is hidden and the
            // target is reset.
            if (this.dragView == null || this.dragView != dragView) {
                this.dragView = dragView;
                setViewGone(workspace, this.dragView);
                newPosition = NEW_POSITION_INIT_VALUE;
            }
        }
    }

    @Override
    public void onDragEnd() {
        synchronized (ViewDragListener.this) {
            if (dragView != null) {
                dragView = null;
                newPosition = NEW_POSITION_INIT_VALUE;
            }
        }
    }

    @Override
    public void onDragMove(Rect insetsRect) {
        if (avail.tryAcquire()) {
            try {
                // The dragged item is read from the workspace's drag info, not from the dragView
                // field.
                ApplicationInfo dragAppInfo = (ApplicationInfo) workspace.mDragInfo.cell.getTag();
                Log.d(tag, String.format("onDragMove,  [%d][%d]", insetsRect.centerX(), insetsRect.centerY()));
                int dragPos = getMovedPosition(workspace, dragView, insetsRect.centerX(), insetsRect.centerY(), workspace.mCurrentScreen);
                if (dragPos != NEW_POSITION_INVAID_VALUE && dragPos != newPosition) {
                    Log.d(tag, "newPosition -----" + dragPos);
                    newPosition = dragPos;

                    DragInfo dragInfo = new DragInfo();
                    dragInfo.from = dragAppInfo.position;
                    dragInfo.to = dragPos;
                    dragInfo.view = workspace.mDragInfo.cell;
                    dragInfo.appInfo = dragAppInfo;

                    // Clearing first leaves only the latest target pending, so stale targets from
                    // earlier moves are never run.
                    dragInfoTaskManager.clearTasks();
                    dragInfoTaskManager.addTask(dragInfo);
                }

            } catch (Exception ex) {
                Log.e(tag, "onDragMove", ex);
            } finally {
                avail.release();
            }
        }
    }

    /**
     * Called on the task thread. Example: from=2, to=5 puts the dragged view at 5, then moves
     * items 3, 4 and 5 with step 1 to 2, 3 and 4. With from=5, to=2, items 4, 3 and 2 move with
     * step -1 to 5, 4 and 3.
     */
    @Override
    public void runTask(DragInfo item) {
        try {
            moveDragView(workspace, handler, item);
            if (item.from < item.to) {
                for (int i = item.from + 1; i <= item.to; i++) {
                    moveItemView(workspace, handler, 1, i);
                }
            } else if (item.from > item.to) {
                for (int i = item.from - 1; i >= item.to; i--) {
                    moveItemView(workspace, handler, -1, i);
                }
            }

        } catch (Exception ex) {
            Log.e(tag, "runTask", ex);
        }
    }

    /**
     * hide some View
     *
     * @param v
     */
    private static void setViewGone(Workspace ws, View v) {
        // The view stays hidden but is removed and added back at its own cell on its own screen.
        v.setVisibility(View.GONE);

        ApplicationInfo appInfo = (ApplicationInfo) v.getTag();
        CellLayout layout = (CellLayout) ws.getChildAt(appInfo.screen);
        int[] xy = ws.mServiceContainer.getCellXY(appInfo.position);
        layout.removeView(v);
        ws.addInScreen(v, appInfo.screen, xy[0], xy[1], 1, 1);
    }

    /**
     * @param position item position
     */
    private void moveItemView(Workspace ws, Handler handler, int step, int position) {
        Log.d(tag, String.format("moveItemView, step: %d, position: %d, delta: %d",
                step, position, position - step));

        View child;
        // Only the screen that holds the position is searched.
        child = getViewByPosition(ws, position, (position / CELLS_PER_PAGE));
        if (child != null) {
            ApplicationInfo item = (ApplicationInfo) child.getTag();
            MoveInfo info = new MoveInfo();
            info.view = child;
            info.from = position;
            info.to = position - step;
            info.xy = ws.mServiceContainer.getCellXY(info.to);
            info.isAnimation = true;
            Message message = new Message();

            message.obj = info;
            handler.sendMessage(message);
            // The model and service records are updated right away, while the view move happens
            // later, when the handler processes the message.
            item.update(info.to, (info.to / CELLS_PER_PAGE), info.xy[0], info.xy[1]);
            ws.mServiceContainer.updateService((info.to / CELLS_PER_PAGE), item.id, null,
                    info.xy[0], info.xy[1], info.to);
        }
    }

    /**
     * The dragged view is placed without animation. Its item is handed the target position, screen
     * and cell, and then the service adapter and service record are updated.
     */
    private void moveDragView(Workspace ws, Handler handler, DragInfo item) {
        MoveInfo info = new MoveInfo();
        info.from = item.from;
        info.to = item.to;
        info.view = item.view;
        info.xy = ws.mServiceContainer.getCellXY(info.to);
        info.isAnimation = false;
        Message message = new Message();
        message.obj = info;
        handler.sendMessage(message);
        item.appInfo.update(info.to, (info.to / CELLS_PER_PAGE), info.xy[0], info.xy[1]);
        ApplicationInfo appinfo = (ApplicationInfo) info.view.getTag();
        ws.mServiceContainer.updateServiceAdapter(appinfo, info.to);
        ws.mServiceContainer.updateService((info.to / CELLS_PER_PAGE), item.appInfo.id, null,
                info.xy[0], info.xy[1], info.to);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this listener, so
     * all view changes run there rather than on the task thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                MoveInfo info = (MoveInfo) msg.obj;
                // The view is removed from the page of its old position and added at the target
                // cell on the target's page, which may be a different page.
                CellLayout layout = (CellLayout) workspace.getChildAt(info.from / CELLS_PER_PAGE);
                layout.removeView(info.view);
                int[] xy = workspace.mServiceContainer.getCellXY(info.to);
                int toScreen = info.to / CELLS_PER_PAGE;
                workspace.addInScreen(info.view, toScreen, xy[0], xy[1], 1, 1);

                // Only moves that land on the visible screen are animated.
                if (info.isAnimation && workspace.mCurrentScreen == toScreen) {
                    getAnimation(info.view, info.from, info.to);
                }

            } catch (Exception ex) {
                Log.e(tag, "handler", ex);
            }
        }
    };


    /**
     * Scans positions 0 to mItemListSize-1 on the given screen and returns the position of the
     * first view, other than the dragged one, whose slot rect centre is within the hit radius. It
     * returns -1 when none matches or the list is empty.
     */
    public synchronized int getMovedPosition(Workspace ws, View dragView, float centerX, float centerY, int screen) {

        Log.d(tag, ">>---->> in getMovedPosition centerX: " + centerX
                + " | centerY: " + centerY);

        int tempTo = -1;
        mItemListSize = ws.mServiceContainer.getItemListSize();

        if (mItemListSize > 0) {

            for (int i = 0; i < mItemListSize; i++) {
                View child = getViewByPosition(ws, i, screen);

                if (child == null || child == null || child == dragView) {
                    continue;
                }

                ApplicationInfo item = (ApplicationInfo) child.getTag();
                // The rect cache is keyed by slot, so the position is reduced to its index within
                // the page.
                int index = item.position % CELLS_PER_PAGE;
                if (isViewInner(ws, index, centerX, centerY)) {
                    tempTo = item.position;
                    break;
                }
            }

            return (tempTo < mItemListSize) ? tempTo : NEW_POSITION_INVAID_VALUE;
        }

        return -1;
    }

    /**
     * @param x,y centerX and centerY of drag View
     * @return true : move View false : don't
     */
    private boolean isViewInner(Workspace ws, int index, float x, float y) {
        Log.d(tag, ">>---->> in isViewInner() | index: " + index
                + " | x: " + x + " | y: " + y);

        boolean returnResult = false;
        Rect rect = getIconRect(ws, index);
        if (rect == null) {
            return returnResult;
        }

        float centerX, centerY;
        centerX = rect.centerX();
        centerY = rect.centerY();

        // Example: with a 120 px tall rect the radius is 60; a centre 50 px across and 40 px down
        // is sqrt(2500+1600) ≈ 64 away, so it does not count.
        double distance = Math.sqrt(((x - centerX) * (x - centerX)
                + (y - centerY) * (y - centerY)));

        returnResult = (distance < getCheckDistance(rect)) ? true : false;
        return returnResult;

    }

    private int getCheckDistance(Rect rect) {
        if (checkDistance == NEW_POSITION_INVAID_VALUE) {
            checkDistance = rect.height() / 2;
        }

        return checkDistance;

    }

    public View getViewByPosition(Workspace ws, int position, int screen) {
        View child = null;
        int pageCount = ws.getChildCount();

        if (mItemListSize == 0) return null;
        // Example: 26 items with 12 cells per page gives residue 2, so on the last page only the
        // first 2 children are checked; a residue of 0 means the last page is full.
        int residue = mItemListSize % CELLS_PER_PAGE;
        for (int i = 0; i < pageCount; i++) {

            if (i != screen) {
                continue;
            }

            CellLayout layout = (CellLayout) ws.getChildAt(i);
            int limit = CELLS_PER_PAGE;
            if (i == pageCount - 1) {
                limit = residue == 0 ? CELLS_PER_PAGE : residue;
            }

            for (int j = 0; j < limit; j++) {
                child = layout.getChildAt(j);
                if (child == null) continue;
                ApplicationInfo item = (ApplicationInfo) child.getTag();

                if (item.position == position) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Slides a view into its new cell.
     */
    public void getAnimation(View v, int from, int to) {

        int[] fromXY = workspace.mServiceContainer.getCellXY(from);
        int[] toXY = workspace.mServiceContainer.getCellXY(to);

        Log.d(tag, ">>------>> getAnimation() from: " + fromXY[0] + "," + fromXY[1] +
                "  |   to: " + toXY[0] + "," + toXY[1]);

        // Each offset is the animation's start; the view slides from there to its own spot.
        int xy[] = {0, 0};
        if (from > to) {

            // Moving to a lower position on the same row starts 125 px to the right. Crossing rows
            // starts 250 px to the left and 125 px down.
            if (fromXY[1] == toXY[1]/*most likely same line*/) {
                xy[0] = 125;
                xy[1] = 0;
            } else {
                xy[0] = -250;
                xy[1] = 125;
            }
        } else if (from < to) {

            // Moving to a higher position mirrors this: 125 px to the left on the same row, or 250
            // px to the right and 125 px up when crossing rows.
            if (fromXY[1] == toXY[1]/*most likely same line*/) {
                xy[0] = -125;
                xy[1] = 0;
            } else {
                xy[0] = 250;
                xy[1] = -125;
            }
        } else {
            return;
        }

        Animation ani = new TranslateAnimation(xy[0], 0, xy[1], 0);
        ani.setAnimationListener(mAnimationListener);
        ani.setDuration(ANIMATION_DURATION);
        v.startAnimation(ani);
    }

    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }
    };

    private void loadIconRectData(Workspace ws) {

        int index;
        // The other page is page 1 when the current page is 0, otherwise page 0. A single page
        // uses page 0, which is then also the current page.
        if (ws.mCurrentScreen == 0) {
            index = ws.mCurrentScreen + 1;
        } else {
            index = 0;
        }

        if (ws.getChildCount() == 1) {
            index = 0;
        }

        // Cells missing on that page are taken from the current page, skipping the hidden view.
        int[] pages = {index, ws.mCurrentScreen};
        for (int page : pages) {
            CellLayout layout = (CellLayout) ws.getChildAt(page);
            int childCount = CELLS_PER_PAGE;

            for (int i = 0; i < childCount; i++) {
                View child = layout.getChildAt(i);
                if (child == null || (page != index && child.getVisibility() == View.GONE)) continue;

                Rect rect = new Rect();
                child.getHitRect(rect);
                if (mIconRectMap == null) {
                    mIconRectMap = new HashMap<Integer, Rect>();

                }
                ApplicationInfo item = (ApplicationInfo) child.getTag();
                int key = item.position;

                // The first rect found for a slot wins, so rects from the other page come before
                // those from the current page.
                if (!mIconRectMap.containsKey(key % CELLS_PER_PAGE)) {
                    mIconRectMap.put(key % CELLS_PER_PAGE, rect);
                }
            }
        }
    }

    private Rect getIconRect(Workspace ws, int index) {
        // A slot missing from the cache triggers a reload, but the slot can still be absent
        // afterwards, so the result may be null.
        if (mIconRectMap == null || mIconRectMap.get(index) == null) {
            loadIconRectData(ws);
        }

        return mIconRectMap.get(index);
    }

    /**
     * Stops the worker thread and drops its queued tasks and callback.
     */
    public void cleanup () {
        if (dragInfoTaskManager != null) {
            dragInfoTaskManager.cleanup();
        }
    }
}
