/*
 * One test builds a DragLayer holding a 300 by 300 Workspace at a left margin of 20 inside a 320
 * by 300 layer, with two screens of 3 by 3 cells. It places eleven services, checks their
 * positions, and drags service 4. Layer and workspace are linked both ways through setDragger and
 * setDragScoller. The drag listener hides the dragged view on start and records each start, move
 * and end in drag, so the whole sequence can be compared as one string.
 */
package com.selrovik.wdremote.ui.widget.pagecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WorkspaceTest {
    /**
     * Listener events in the order they came.
     */
    private final List<String> drag = new ArrayList<String>();

    /**
     * Services go to the screen and cell they are given; a long-pressed one is dragged with its
     * place reported in the frame of the screen shown, and shows again once dropped.
     */
    @Test
    public void servicesSitInTheirCellsAndADragReportsWhereTheServiceIs() {
        Context context = RuntimeEnvironment.getApplication();
        DragLayer layer = new DragLayer(context, null);
        Workspace workspace = new Workspace(context, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(300, 300);
        lp.leftMargin = 20;
        layer.addView(workspace, lp);
        workspace.setDragger(layer, 3, 3);
        layer.setDragScoller(workspace);
        layer.setDragListener(new DragController.DragListener() {
            @Override
            public void onDragStart(View item, DragSource source, Object dragInfo, int dragAction) {
                item.setVisibility(View.GONE);
                drag.add("start " + ((ApplicationInfo) dragInfo).position);
            }

            @Override
            public void onDragEnd() {
                drag.add("end");
            }

            @Override
            public void onDragMove(Rect rect) {
                drag.add("move " + rect.centerX() + "," + rect.centerY());
            }
        });
        workspace.addScreen(0);
        workspace.addScreen(1);
        View[] services = new View[11];
        for (int k = 0; k < services.length; k++) {
            ApplicationInfo info = new ApplicationInfo();
            // Service k gets screen k / 9, column k % 3 and row (k % 9) / 3. Service 10 gets
            // screen 1, cell (1, 0); service 5 gets screen 0, cell (2, 1).
            info.update(k, k / 9, k % 3, (k % 9) / 3);
            services[k] = new View(context);
            services[k].setTag(info);
            workspace.addInScreen(services[k], info.screen, info.cellX, info.cellY, 1, 1, false);
        }
        layer.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        layer.layout(0, 0, 320, 300);

        CellLayout second = (CellLayout) workspace.getChildAt(1);
        // Services 9 and 10 are on the second screen, so service 10 is its child at index 1.
        assertSame(services[10], second.getChildAt(1));
        // Positions are within the screen's own CellLayout, with 100 px cells.
        assertEquals(100, services[10].getLeft());
        assertEquals(0, services[10].getTop());
        assertEquals(200, services[5].getLeft());
        assertEquals(100, services[5].getTop());

        // Service 4 is in the middle cell of the first screen: 120..220 across in the layer.
        long t = SystemClock.uptimeMillis();
        // (170, 150) in the layer is (150, 150) in the workspace after the 20 px margin, the
        // middle cell of the first screen. startDrag reads the CellInfo that screen left in its
        // tag for this touch.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 170, 150, 0));
        workspace.startDrag((CellLayout.CellInfo) workspace.getChildAt(0).getTag());
        // The layer takes the touch over at the first move, and follows it from the next.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 100, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 250, 60, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 250, 60, 0));

        // Only the second move is reported. Its x of 250 in the layer is 230 in the frame of the
        // screen.
        assertEquals("[start 4, move 230,60, end]", drag.toString());
        // The listener hid the dragged view on start; dropping it shows it again.
        assertEquals(View.VISIBLE, services[4].getVisibility());
    }
}
