/*
 * Wraps a GridView for the pull-to-refresh base class. createRefreshableView builds the grid from
 * the same layout attributes, and canRefreshableViewScroll answers for the direction the base
 * passes in.
 */
package com.selrovik.wdremote.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A pull-to-refresh GridView.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {
	public PullToRefreshGridView(Context context) {
		super(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView grid = new GridView(context, attrs);
		// The id from the layout stays with this view alone.
		grid.setId(View.NO_ID);
		return grid;
	}

	@Override
	protected boolean canRefreshableViewScroll(int direction) {
		// AbsListView.canScrollList takes a negative direction to test scrolling up and a positive
		// one to test scrolling down.
		return getRefreshableView().canScrollList(direction);
	}
}
