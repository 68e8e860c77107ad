/*
 * On every draw, unless its id is setting_tab, reports its current width to the hosting activity.
 * The context is cast to MainControlActivity, so any other host throws ClassCastException.
 */
package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.ui.activity.MainControlActivity;

public class MediaTabLayout extends LinearLayout {

	public MediaTabLayout(Context context) {
		super(context);
	}
	public MediaTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MediaTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(this.getId() != R.id.setting_tab){
			MainControlActivity activity = (MainControlActivity) this
					.getContext();
			if (activity != null) {
				activity.setMediaTabWidth(this.getWidth());
			}
		}
	}
}
