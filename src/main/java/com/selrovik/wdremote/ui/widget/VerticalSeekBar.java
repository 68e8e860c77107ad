package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * The tablet's volume bar: a SeekBar turned upright, with the minimum at the bottom. It is laid
 * out and drawn as a horizontal bar rotated by -90 degrees, so width and height swap on the way
 * in and a touch's height gives the progress.
 */
public class VerticalSeekBar extends SeekBar {
    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are swapped so the base bar lays itself out along the upright length.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar is measured as a horizontal one with the specs swapped. The result is then
        // swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // The rotation sends the horizontal drawing above the origin. Translating by minus the
        // height, in rotated coordinates, brings it back into the view.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false lets the touch pass to the views beneath.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                float y = Math.max(0, Math.min(height, event.getY() - getPaddingTop()));
                // The bottom gives max and the top gives 0. For example, with max 100, an inner
                // height of 200 and a touch 50 below the top padding, the progress is 100 - 25 =
                // 75. Math.max(1, height) keeps this from dividing by zero when the padding fills
                // the view.
                setProgressAndThumb(getMax() - (int) (getMax() * y / Math.max(1, height)));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Sets the progress and moves the thumb to it; the bar's own update would place the thumb
     * along the unrotated width.
     */
    public void setProgressAndThumb(int progress) {
        setProgress(progress);
        // Calling the size hook again with the current size makes the base bar place the thumb for
        // the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    /**
     * Shows the given drawable as the thumb, placed for the upright bar.
     */
    public void setThumb(int resId) {
        setThumb(getResources().getDrawable(resId));
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
