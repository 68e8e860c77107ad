/*
 * Text view that, in each constructor, sets a state-dependent text colour and a text size taken
 * from a dimension resource. The colour is blue while pressed and enabled or focused, and white
 * otherwise.
 */
package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.ui.widget.font.RobotoMediumTextView;

public class SelectedTextView extends RobotoMediumTextView {

	public SelectedTextView(Context context) {
		super(context);
		setTextColor(getColor());	
		// getDimension returns pixels, so the size is set in pixel units and is not
		// scaled again on dense screens.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.media_content_item_title_size));
	}
	
	public SelectedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextColor(getColor());	
		setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.media_content_item_title_size));
	}

	public SelectedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTextColor(getColor());	
		setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.media_content_item_title_size));
	}

	/**
	 * ColorStateList uses the first state set that matches, so EMPTY_STATE_SET must stay last as
	 * the fallback; placed earlier, it would match every state and white would always win.
	 */
	public ColorStateList getColor() {
		int[][] states = new int[][] {
				View.PRESSED_ENABLED_STATE_SET,
				View.FOCUSED_STATE_SET,
				View.EMPTY_STATE_SET };

		int[] color = new int[] { 0xFF0067A6, 0xFF0067A6, 0xFFFFFFFF };

		ColorStateList colorstate = new ColorStateList(states, color);
		return colorstate;
	}
}
