package com.selrovik.wdremote.ui.widget.pulltorefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.selrovik.wdremote.R;

/**
 * A pull-to-refresh ListView. The list's first row is a header that shows a refresh started by a
 * pull from the top, so the list's item positions are one more than its adapter's.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	// Set while the base constructor makes the list, so it has no initializer.
	private LoadingLayout mListHeaderLoading;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView list = new ListView(context, attrs);
		// The list keeps android.R.id.list, unlike the gallery and grid, so code that looks it up
		// by that id finds it.
		list.setId(android.R.id.list);
		// The header's loading view is styled from the same PullToRefresh attributes, and the
		// array is recycled as soon as it is read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		mListHeaderLoading = new LoadingLayout(context, true, true, a);
		a.recycle();
		// Hidden until a refresh from the top starts.
		mListHeaderLoading.setVisibility(View.GONE);
		FrameLayout header = new FrameLayout(context);
		header.addView(mListHeaderLoading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Not selectable. As the first row, it moves every item position up by one.
		list.addHeaderView(header, null, false);
		return list;
	}

	@Override
	protected boolean canRefreshableViewScroll(int direction) {
		return getRefreshableView().canScrollList(direction);
	}

	/**
	 * A refresh from the top is shown in the list's header row, so the pulled-in loading view
	 * goes back and the list can be scrolled meanwhile.
	 */
	@Override
	protected void onRefreshing(boolean fromStart) {
		// A pull from the end keeps the base's own loading view.
		if (!fromStart) {
			super.onRefreshing(false);
			return;
		}
		mListHeaderLoading.setVisibility(View.VISIBLE);
		mListHeaderLoading.refreshing();
		// Position 0 is the header row, so the list shows it at the top.
		getRefreshableView().setSelection(0);
		// Brings the base's pull offset back to 0 while the header row shows progress.
		smoothScrollTo(0);
	}

	@Override
	protected void onReset() {
		// The base resets first, then the header row is hidden so it takes no space.
		super.onReset();
		mListHeaderLoading.setVisibility(View.GONE);
		mListHeaderLoading.reset();
	}
}
