package com.selrovik.wdremote.localmedia.views.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.ui.activity.MainControlActivity;

/**
 * The pages of the playing-video view in the gesture pad's ViewFlow: page one holds the poster,
 * title and category, page two the description, dates, rating and cast. The callers fill them
 * in by looking up their views on the activity once the flow has built them.
 */
public class VideoPlayAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private int mCount;

    public VideoPlayAdapter(MainControlActivity activity) {
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * 1 shows the first page only, 2 both.
     */
    public void setCount(int count) {
        // 0 shows no page.
        mCount = count;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Object getItem(int position) {
        // The position stands in for the item; the pages carry no data of their own.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only position 0 gets page one; every other position inflates page two, so a count above
        // 2 repeats it.
        int layout = position == 0 ? R.layout.local_video_play_content_view_one
                : R.layout.local_video_play_content_view_two;
        // Inflates on every call, so the flow gets a fresh view each time it asks.
        return mInflater.inflate(layout, parent, false);
    }
}
