package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The phone's volume bar: a SeekBar whose thumb can be swapped by resource id.
 */
public class HorizontalSeekBar extends SeekBar {
    public HorizontalSeekBar(Context context) {
        super(context);
    }

    public HorizontalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the given drawable as the thumb.
     */
    public void setThumb(int resId) {
        // The id is resolved through this view's resources; an unknown id throws
        // Resources.NotFoundException.
        setThumb(getResources().getDrawable(resId));
    }
}
