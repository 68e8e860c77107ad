/*
 * A Button that applies Roboto Light, loaded from the app's assets at fonts/Roboto-Light.ttf.
 * Every one of the three standard view constructors calls super first and then sets the typeface.
 */
package com.selrovik.wdremote.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class RobotoLightButton extends Button {
	public RobotoLightButton(Context context) {
		super(context);
		style(context);
	}

	public RobotoLightButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoLightButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}

	private void style(Context context) {
		Typeface roboto = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		setTypeface(roboto);
	}
}
