/*
 * One test checks that ViewFlow creates page views from its adapter at once, both in setAdapter
 * and in each notifyDataSetChanged, adding and removing pages as the count changes. Pages gives
 * each page the id 100 plus its position, so findViewById shows which pages exist.
 */
package com.selrovik.wdremote.ui.widget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewFlowTest {
    /**
     * The video pages are looked up right after the page count changes, so the flow must hold
     * their views as soon as the adapter says its data changed.
     */
    @Test
    public void pagesExistAsSoonAsTheDataChanges() {
        ViewFlow flow = new ViewFlow(RuntimeEnvironment.getApplication());
        Pages pages = new Pages();
        flow.setAdapter(pages);
        // With a count of 1 only page 0, id 100, exists.
        assertNotNull(flow.findViewById(100));
        assertNull(flow.findViewById(101));

        // The count is changed in place and then announced, as a real data change would be.
        pages.count = 2;
        pages.notifyDataSetChanged();
        assertNotNull(flow.findViewById(101));

        // Shrinking back to 1 must also remove the view of page 1.
        pages.count = 1;
        pages.notifyDataSetChanged();
        assertNull(flow.findViewById(101));
    }

    private static class Pages extends BaseAdapter {
        /**
         * Read on every getCount call, so a change shows at the next notifyDataSetChanged.
         */
        int count = 1;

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
            // Builds a new view on each call and ignores convertView.
            View page = new View(parent.getContext());
            page.setId(100 + position);
            return page;
        }
    }
}
