/*
 * Robolectric tests for the selection and click callbacks of ImageGallery. The listeners append
 * "selected n" or "clicked n" to events, so a test can compare the whole order of calls as one
 * string. setCallbackDuringFling(false) holds selection back while the strip is moving. show()
 * makes the gallery the activity content at 300 by 100 and idles the looper for a second so layout
 * and motion can finish. The Items adapter gives numbered TextViews 100 wide.
 */
package com.selrovik.wdremote.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GalleryTest {
    private final List<String> events = new ArrayList<String>();
    private Activity activity;
    private ImageGallery gallery;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        gallery = new ImageGallery(activity);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                events.add("selected " + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                events.add("clicked " + position);
            }
        });
        // Selection is then reported only after the strip stops, which the tap test relies on.
        gallery.setCallbackDuringFling(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void show() {
        activity.setContentView(gallery, new ViewGroup.LayoutParams(300, 100));
        idle();
    }

    @Test
    public void aNewAdapterAndPositionGiveOneSelectionOnceLaidOut() {
        gallery.setAdapter(new Items(10));
        // The selection is set before any layout, yet exactly one "selected 4" arrives once the
        // gallery is shown.
        gallery.setSelection(4, true);
        show();
        assertEquals("[selected 4]", events.toString());
        assertEquals(4, gallery.getSelectedItemPosition());
    }

    @Test
    public void tappingAnItemClicksItAndSelectsItWhenTheStripStops() {
        gallery.setAdapter(new Items(10));
        show();
        // Drops the selection of item 0 reported by the first layout, so only the tap's events
        // remain.
        events.clear();

        // Items are 100 wide with item 0 in the middle (100..200): x 250 is item 1.
        tap(250);
        // The click is reported at once; the selection waits until idle() lets the strip settle on
        // item 1.
        assertEquals("no selection while sliding", "[clicked 1]", events.toString());
        idle();
        assertEquals("[clicked 1, selected 1]", events.toString());
        assertEquals(1, gallery.getSelectedItemPosition());
    }

    /**
     * DOWN and UP 20 ms apart at one point, with y 50 in the middle of the 100 high gallery.
     */
    private void tap(float x) {
        long t = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 50, 0));
    }

    private static class Items extends BaseAdapter {
        private final int count;

        Items(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given. The fixed 100 px width is what the tap test's
            // position math depends on.
            TextView view = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
            view.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setText("item " + position);
            return view;
        }
    }
}
