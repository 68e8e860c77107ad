/*
 * Robolectric tests for SlidingMenu in left_right mode, with one menu behind each side of the
 * content. setUp builds the menu from an attribute set naming its three layouts, counts listener
 * calls in opened and closed, sets the behind width to 300, and lays the menu out at 480 by 800.
 * The last child is taken as the content; its translationX shows which menu is out. settle
 * advances the main looper by a second so a slide can finish, and drag sends a full synthetic
 * touch gesture.
 */
package com.selrovik.wdremote.ui.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selrovik.wdremote.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlidingMenuTest {
    private SlidingMenu menu;
    private View content;
    /**
     * Incremented by the open and close listeners, which fire only once a slide has settled.
     */
    private int opened;
    private int closed;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.slidemode, "left_right")
                .addAttribute(R.attr.viewAbove, "@layout/progress_dialog")
                .addAttribute(R.attr.viewBehind, "@layout/local_video_play_content_view_one")
                .addAttribute(R.attr.secondviewBehind, "@layout/local_video_play_content_view_two")
                .build();
        menu = new SlidingMenu(activity, attrs);
        menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                opened++;
            }
        });
        menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                closed++;
            }
        });
        menu.setBehindWidth(300);
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 800);
        // The last child is read as the sliding content: its translationX is +300 with the left
        // menu out, -300 with the right one out, and 0 when closed.
        content = menu.getChildAt(menu.getChildCount() - 1);
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void menusOpenToTheirSideAndTellTheListenersOnceSettled() {
        menu.showMenu();
        assertTrue(menu.isMenuShowing());
        assertEquals("opened only once the slide ends", 0, opened);
        settle();
        assertEquals(1, opened);
        assertFalse(menu.isSecondaryMenuShowing());
        assertEquals(300f, content.getTranslationX(), 0.5f);

        menu.showSecondaryMenu();
        settle();
        assertTrue(menu.isMenuShowing());
        assertTrue(menu.isSecondaryMenuShowing());
        assertEquals(2, opened);
        assertEquals(-300f, content.getTranslationX(), 0.5f);

        // Closing from the secondary menu counts as one close.
        menu.showContent();
        settle();
        assertFalse(menu.isMenuShowing());
        assertEquals(1, closed);
        assertEquals(0f, content.getTranslationX(), 0.5f);

        // Calling it again while already closed must not call the close listener again.
        menu.showContent();
        settle();
        assertEquals("no change, no call", 1, closed);
    }

    @Test
    public void draggingFromTheEdgeOpensTheMenuOnlyWhileSlidingIsEnabled() {
        // With sliding disabled, the same 10 to 400 drag from the left edge leaves the menu shut.
        menu.setSlidingEnabled(false);
        drag(10, 400);
        assertFalse(menu.isMenuShowing());

        menu.setSlidingEnabled(true);
        drag(10, 400);
        assertTrue(menu.isMenuShowing());
        assertFalse(menu.isSecondaryMenuShowing());
        assertEquals(1, opened);

        // A tap on the slid-aside content shuts the menu.
        long t = SystemClock.uptimeMillis();
        // x 400 lands on the content, which sits at 300..780 once it has slid 300 to the right.
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 400, 300, 0));
        settle();
        assertFalse(menu.isMenuShowing());
        assertEquals(1, closed);
    }

    /**
     * Sends DOWN at fromX, ten MOVE events at equal steps 100 ms apart, and UP at toX 1100 ms
     * after the start, all at y 300, then settles. For 10 to 400 the steps are 49, 88 and so on,
     * up to 400.
     */
    private void drag(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int i = 1; i <= 10; i++) {
            float x = fromX + (toX - fromX) * i / 10;
            menu.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, toX, 300, 0));
        settle();
    }
}
