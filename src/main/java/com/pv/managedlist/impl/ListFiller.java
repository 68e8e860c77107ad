package com.pv.managedlist.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Wraps a list state view so that it fills the whole height of the list it is shown in. A list
 * measures its rows with no height limit, so a row alone cannot ask for the list's height.
 */
public class ListFiller extends FrameLayout {

	public ListFiller(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The list is the parent once the row is laid out; while the list only measures a
		// detached row, the row keeps its own height.
		ViewParent parent = getParent();
		if (parent instanceof View) {
			View list = (View) parent;
			int height = list.getMeasuredHeight() - list.getPaddingTop() - list.getPaddingBottom();
			// An unmeasured list reports 0, so the row keeps its own spec. Example: an 800 px list
			// with 16 px padding top and bottom gives the row exactly 768 px.
			if (height > 0)
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
