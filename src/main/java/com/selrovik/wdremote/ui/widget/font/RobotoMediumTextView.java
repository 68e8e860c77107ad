package com.selrovik.wdremote.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in Roboto Medium; every constructor applies the font, whether the view is created
 * in code or inflated from XML.
 */
public class RobotoMediumTextView extends TextView {
	public RobotoMediumTextView(Context context) {
		super(context);
		// The typeface is applied after super, so it replaces any typeface set by XML attributes.
		style(context);
	}

	public RobotoMediumTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoMediumTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}

	/**
	 * A missing font asset makes construction fail; the typeface is created again for each
	 * instance.
	 */
	private void style(Context context) {
		// The path is relative to the app's assets folder.
		Typeface roboto = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		setTypeface(roboto);
	}
}
