/*
 * One test drives PullToRefreshListView with a listener for both ends and records each refresh
 * call in calls. A pull up from y 400 to 100 starts onPullUpToRefresh. The refresh holds, and
 * ignores further pulls, until onRefreshComplete; then a pull down starts onPullDownToRefresh, and
 * a 30 px pull starts nothing. drag sends a full synthetic gesture and idles the looper so the
 * scroll can settle.
 */
package com.selrovik.wdremote.ui.widget.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PullToRefreshListViewTest {
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void pullingPastEitherEndRefreshesThatSideUntilCompleted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView view = new PullToRefreshListView(activity);
        ListView list = view.getRefreshableView();
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] { "a", "b", "c" }));
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("down");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("up");
            }
        });
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        // The callers count the header row: the adapter's first item is the list's second.
        assertEquals("a", list.getItemAtPosition(1));

        // Three rows do not fill 800 px, so the list is at its bottom and the upward drag pulls
        // past that end.
        drag(view, 400, 100);
        assertEquals("[up]", calls.toString());
        // A positive scrollY keeps the footer in view while the refresh runs.
        assertTrue("the footer stays in sight while refreshing", view.getScrollY() > 0);
        drag(view, 400, 100);
        // A second pull during a running refresh adds no call.
        assertEquals("no second refresh while one runs", 1, calls.size());

        view.onRefreshComplete();
        // Lets the scroll back to 0 finish before it is checked.
        idle();
        assertEquals(0, view.getScrollY());

        drag(view, 100, 400);
        assertEquals("[up, down]", calls.toString());
        view.onRefreshComplete();
        idle();
        assertEquals(0, view.getScrollY());

        // 100 to 130 is a 30 px pull, which the test expects to fall short of a refresh.
        drag(view, 100, 130);
        assertEquals("a short pull does not refresh", 2, calls.size());
    }

    /**
     * DOWN at fromY, ten MOVE events at equal steps 20 ms apart, and UP at toY 220 ms after the
     * start, all at x 200, then idle. For 100 to 130 each step is 3 px.
     */
    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            float y = fromY + (toY - fromY) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 200, toY, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
