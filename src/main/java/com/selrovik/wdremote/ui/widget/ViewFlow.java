package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.Adapter;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.ui.widget.pagecontrol.PagedView;

/**
 * Shows the views of an Adapter as pages side by side, one page wide each, and is swiped from
 * page to page. Only the current page and up to sidebuffer pages on each side exist as views; a
 * change of the adapter's data builds them again at once. A FlowIndicator is told of every
 * scroll and of every page switch.
 */
public class ViewFlow extends PagedView {
    /**
     * Told when the flow has come to rest on a page.
     */
    public interface ViewSwitchListener {
        /**
         * @param view     the page now shown
         * @param position its adapter position
         */
        void onSwitched(View view, int position);
    }

    private Adapter mAdapter;
    private FlowIndicator mIndicator;
    private final int mSideBuffer;
    private int mCurrentPage;
    private boolean mSwitchPending;
    private final SparseArray<View> mLoaded = new SparseArray<View>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reload();
        }

        @Override
        public void onInvalidated() {
            reload();
        }
    };

    public ViewFlow(Context context) {
        this(context, null);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewFlow);
        // At least one page is kept on each side; the default is two.
        mSideBuffer = Math.max(1, a.getInt(R.styleable.ViewFlow_sidebuffer, 2));
        a.recycle();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        // A new adapter always starts at its first page.
        mCurrentPage = 0;
        reload();
    }

    public void setFlowIndicator(FlowIndicator indicator) {
        mIndicator = indicator;
        indicator.setViewFlow(this);
    }

    /**
     * Drops every page view and builds the ones around the current page again; the indicator is
     * told, as its page count may have changed.
     */
    private void reload() {
        removeAllViews();
        mLoaded.clear();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        // With an empty adapter, count - 1 is -1, so the page is held at 0.
        mCurrentPage = Math.max(0, Math.min(mCurrentPage, count - 1));
        loadAround();
        // The flow scrolls to page times width. Before the first layout the width is 0, so this
        // scrolls to 0.
        scrollTo(mCurrentPage * getWidth(), 0);
        if (mIndicator != null) {
            // With no pages, the indicator gets a null view for page 0.
            mIndicator.onSwitched(mLoaded.get(mCurrentPage), mCurrentPage);
        }
    }

    /**
     * Makes the views of the pages within the side buffer of the current page, and drops the
     * others.
     */
    private void loadAround() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        int first = Math.max(0, mCurrentPage - mSideBuffer);
        // With no pages, last is -1, so the build loop never runs and the adapter is not called.
        int last = Math.min(count - 1, mCurrentPage + mSideBuffer);
        // The loop walks backwards because removeAt shifts the entries after it.
        for (int i = mLoaded.size() - 1; i >= 0; i--) {
            int position = mLoaded.keyAt(i);
            if (position < first || position > last) {
                removeView(mLoaded.valueAt(i));
                mLoaded.removeAt(i);
            }
        }
        for (int position = first; position <= last; position++) {
            if (mLoaded.get(position) == null) {
                // No view is handed back for reuse, so every page is built fresh.
                View page = mAdapter.getView(position, null, this);
                addView(page);
                mLoaded.put(position, page);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child is exactly as wide as the flow. The flow's height is that of the tallest
            // child, resolved against the parent's spec.
            child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /**
     * Each view is placed as the page of its adapter position.
     */
    @Override
    protected void layoutPage(View child, int index, int width, int height) {
        // Views are added in load order, not position order, so the position comes from mLoaded
        // rather than from the child index.
        int position = mLoaded.keyAt(mLoaded.indexOfValue(child));
        // For example, position 3 with a width of 480 is laid out from 1440 to 1920.
        child.layout(position * width, 0, (position + 1) * width, height);
    }

    @Override
    protected void onScrollChanged(int h, int v, int oldh, int oldv) {
        super.onScrollChanged(h, v, oldh, oldv);
        if (mIndicator != null) {
            mIndicator.onScrolled(h, v, oldh, oldv);
        }
    }

    @Override
    protected int getPageCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    @Override
    protected int getCurrentPage() {
        return mCurrentPage;
    }

    @Override
    protected void snapToPage(int page) {
        page = Math.max(0, Math.min(page, getPageCount() - 1));
        // Only a real change of page is reported later; snapping back to the same page is not.
        mSwitchPending = page != mCurrentPage;
        mCurrentPage = page;
        // Pages are loaded around the target before scrolling, so the target page exists when the
        // scroll reaches it.
        loadAround();
        scrollToPage(page);
    }

    @Override
    protected void onPageSettled() {
        // A switch is reported once, after the scroll comes to rest.
        if (mSwitchPending) {
            mSwitchPending = false;
            if (mIndicator != null) {
                mIndicator.onSwitched(mLoaded.get(mCurrentPage), mCurrentPage);
            }
        }
    }
}
