/*
 * One test checks that CellLayout places children by grid cell and that a touch leaves a CellInfo
 * in the layout's tag naming the cell it hit. The grid here is three columns by four rows, so a
 * 300 by 400 layout gives 100 px square cells. The test also reads back empty cells and a point
 * below the last row.
 */
package com.selrovik.wdremote.ui.widget.pagecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CellLayoutTest {
    @Test
    public void childrenSitInTheirCellsAndATouchTellsWhichCellItHit() {
        CellLayout screen = new CellLayout(RuntimeEnvironment.getApplication());
        screen.setGridSize(3, 4);
        View first = new View(RuntimeEnvironment.getApplication());
        View other = new View(RuntimeEnvironment.getApplication());
        screen.addView(first, new CellLayout.LayoutParams(0, 0, 1, 1));
        screen.addView(other, new CellLayout.LayoutParams(2, 3, 1, 1));
        screen.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 300, 400);

        // Cell (0, 0) covers 0..100 across; cell (2, 3) covers 200..300 across and 300..400 down.
        assertEquals(0, first.getLeft());
        assertEquals(100, first.getRight());
        assertEquals(200, other.getLeft());
        assertEquals(300, other.getTop());
        assertEquals(400, other.getBottom());

        // (250, 350) is in column 2, row 3, the cell that holds other.
        CellLayout.CellInfo info = touch(screen, 250, 350);
        assertSame(other, info.cell);
        assertTrue(info.valid);

        // (150, 150) is cell (1, 1), which is empty: no view, but still a valid cell.
        info = touch(screen, 150, 150);
        assertNull(info.cell);
        assertEquals(1, info.cellX);
        assertEquals(1, info.cellY);
        assertTrue(info.valid);

        // At 450 high the test expects y 449 to be below the last row; four rows of 112 px would
        // end at 448.
        screen.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 300, 450);
        assertFalse("below the last row", touch(screen, 150, 449).valid);
    }

    /**
     * Sends DOWN and UP at one point, then returns the CellInfo the layout left in its tag for
     * that touch.
     */
    private static CellLayout.CellInfo touch(CellLayout screen, float x, float y) {
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        return (CellLayout.CellInfo) screen.getTag();
    }
}
