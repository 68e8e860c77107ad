/*
 * Adds a total item count to BaseAdapter, -1 until set, for subclasses to compare with loaded
 * rows.
 */
package com.selrovik.wdremote.localmedia.views.adapter;

import android.widget.BaseAdapter;

public abstract class PullToRefreshAdapter extends BaseAdapter {

	protected int mTotalCount = -1;

	public void setTotalCount(int countTotal) {
		mTotalCount = countTotal;
	}

	public int getTotalCount() {
		return mTotalCount;
	}
}
