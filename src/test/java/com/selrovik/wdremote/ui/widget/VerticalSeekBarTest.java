/*
 * One test checks that VerticalSeekBar turns a touch's y into progress, with the bottom as 0 and
 * the top as max, and reports each change to its listener. Zero padding and a 40 by 400 layout
 * make the whole 400 px height the track. Each reported progress is collected in heard.
 */
package com.selrovik.wdremote.ui.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VerticalSeekBarTest {
    @Test
    public void theBottomIsTheMinimumAndATouchReportsTheLevel() {
        final List<Integer> heard = new ArrayList<Integer>();
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication());
        bar.setPadding(0, 0, 0, 0);
        bar.setMax(100);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                heard.add(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 40, 400);

        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
        // y 100 on a 400 px track: (400 - 100) / 400 * 100 = 75.
        assertEquals(75, bar.getProgress());
        // y 390 gives (400 - 390) / 400 * 100 = 2.5, which is reported as 3. The UP at y 500 is
        // past the bottom and gives 0.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 20, 390, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 500, 0));
        assertEquals("past the bottom is the minimum", 0, bar.getProgress());

        // Setting progress this way also reaches the listener, which adds 40.
        bar.setProgressAndThumb(40);
        assertEquals("[75, 3, 0, 40]", heard.toString());
    }
}
