package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.selrovik.wdremote.ui.widget.pagecontrol.PageIndicator;

/**
 * The page dots under a ViewPager: a {@link PageIndicator} that takes its dot count from the
 * pager's adapter.
 */
public class ViewPagerIndicator extends PageIndicator {
    private ViewPager mViewPager;

    public ViewPagerIndicator(Context context) {
        super(context);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager, int initialPosition) {
        mViewPager = pager;
        setAutoHide(false);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int current) {
        super.setCurrentItem(current);
        // The invalidate call also reads the dot count again, so a new position and a changed page
        // count show together.
        invalidate();
    }

    /**
     * The pager's page count changes without notice (the walkthrough has 2 or 4 pages), so each
     * redraw reads it again.
     */
    @Override
    public void invalidate() {
        // Before setViewPager, or while the pager has no adapter, the last dot count is kept.
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            // The count is set before the redraw so that the redraw uses it.
            setItems(mViewPager.getAdapter().getCount());
        }
        super.invalidate();
    }
}
