/*
 * An EditText that loads fonts/Roboto-Regular.ttf from the assets and applies it as its typeface.
 * This happens once in each constructor, right after the superclass has been set up.
 */
package com.selrovik.wdremote.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class RobotoRegularEditText extends EditText {
	public RobotoRegularEditText(Context context) {
		super(context);
		style(context);
	}

	public RobotoRegularEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoRegularEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}

	private void style(Context context) {
		Typeface roboto = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		setTypeface(roboto);
	}
}
