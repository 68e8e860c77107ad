/*
 * Draws one dot per page of the attached ViewFlow's adapter, plus an active dot placed by the
 * flow's horizontal scroll divided by its width, so that it glides between dots as the pages
 * scroll. setViewFlow, onScrolled and onSwitched store the scroll and width that onDraw reads, and
 * onMeasure sizes the view to the row of dots plus padding. With a positive fade-out time, each
 * new flow or scroll makes the view opaque again and restarts a timer that then fades it to
 * transparent over half a second.
 */
package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selrovik.wdremote.R;

/**
 * One dot per page of a {@link ViewFlow}, the active dot sliding along as the flow scrolls.
 * Dots are circles or squares, outlined or filled; with fadeOut set the indicator fades away
 * that many milliseconds after the flow stops moving.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {
    private static final int STYLE_STROKE = 0;
    private static final int STYLE_FILL = 1;
    /**
     * Value of the shap attribute that draws squares; any other value draws circles.
     */
    private static final int SHAP_RECT = 1;

    private final Paint mPaintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mSpacing;
    private final boolean mCentered;
    private final int mFadeOutTime;
    private final int mShape;

    private ViewFlow mViewFlow;
    private int mCurrentScroll;
    private int mFlowWidth;

    /**
     * Posted by showAndFade after the fade-out delay; fades the indicator out over 500 ms.
     */
    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            animate().alpha(0f).setDuration(500);
        }
    };

    public CircleFlowIndicator(Context context) {
        this(context, null);
    }

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
        float density = getResources().getDisplayMetrics().density;
        mRadius = a.getDimension(R.styleable.CircleFlowIndicator_radius, 4 * density);
        // The spacing defaults to the radius, so by default the dots are 8dp wide with 4dp gaps,
        // one every 12dp.
        mSpacing = a.getDimension(R.styleable.CircleFlowIndicator_spacing, mRadius);
        mCentered = a.getBoolean(R.styleable.CircleFlowIndicator_centered, false);
        mFadeOutTime = a.getInt(R.styleable.CircleFlowIndicator_fadeOut, 0);
        mShape = a.getInt(R.styleable.CircleFlowIndicator_shap, 0);
        setPaint(mPaintActive, a.getColor(R.styleable.CircleFlowIndicator_activeColor, 0xFFFFFFFF),
                a.getInt(R.styleable.CircleFlowIndicator_activeType, STYLE_FILL));
        setPaint(mPaintInactive, a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, 0x44FFFFFF),
                a.getInt(R.styleable.CircleFlowIndicator_inactiveType, STYLE_STROKE));
        a.recycle();
    }

    private static void setPaint(Paint paint, int color, int type) {
        paint.setColor(color);
        paint.setStyle(type == STYLE_STROKE ? Paint.Style.STROKE : Paint.Style.FILL);
    }

    @Override
    public void setViewFlow(ViewFlow view) {
        mViewFlow = view;
        // The flow may not be laid out yet, giving a width of 0; onDraw then puts the active dot
        // on the first page until onScrolled or onSwitched supplies a width.
        mFlowWidth = view.getWidth();
        mCurrentScroll = view.getScrollX();
        showAndFade();
        requestLayout();
        invalidate();
    }

    @Override
    public void onScrolled(int h, int v, int oldh, int oldv) {
        mCurrentScroll = h;
        mFlowWidth = mViewFlow == null ? 0 : mViewFlow.getWidth();
        showAndFade();
        invalidate();
    }

    @Override
    public void onSwitched(View view, int position) {
        if (mViewFlow != null) {
            mFlowWidth = mViewFlow.getWidth();
        }
        // The scroll is derived from the page rather than read from the flow: page 2 of a 480 px
        // flow gives 960, which onDraw turns into the third dot.
        mCurrentScroll = position * mFlowWidth;
        requestLayout();
        invalidate();
    }

    private void showAndFade() {
        if (mFadeOutTime > 0) {
            // Both the pending fade and a fade already running are stopped before alpha is reset,
            // or an earlier fade would hide the indicator mid-scroll.
            removeCallbacks(mFadeOut);
            animate().cancel();
            setAlpha(1f);
            postDelayed(mFadeOut, mFadeOutTime);
        }
    }

    private int getPageCount() {
        return mViewFlow == null || mViewFlow.getAdapter() == null ? 0 : mViewFlow.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float step = 2 * mRadius + mSpacing;
        float left = getPaddingLeft() + mRadius;
        if (mCentered) {
            // Shifts the row by half the free width: a 100 px view with no padding, 3 pages,
            // radius 4 and spacing 4 gives a 32 px row, so the first dot's centre moves from 4 to
            // 38.
            left += (getWidth() - getPaddingLeft() - getPaddingRight() - (count * step - mSpacing)) / 2;
        }
        float cy = getPaddingTop() + mRadius;
        for (int i = 0; i < count; i++) {
            drawDot(canvas, left + i * step, cy, mPaintInactive);
        }
        // Fractional between pages: a scroll of 720 on a 480 px flow gives 1.5, drawing the active
        // dot midway between the second and third dots.
        float active = mFlowWidth == 0 ? 0 : (float) mCurrentScroll / mFlowWidth;
        drawDot(canvas, left + active * step, cy, mPaintActive);
    }

    private void drawDot(Canvas canvas, float cx, float cy, Paint paint) {
        if (mShape == SHAP_RECT) {
            canvas.drawRect(cx - mRadius, cy - mRadius, cx + mRadius, cy + mRadius, paint);
        } else {
            canvas.drawCircle(cx, cy, mRadius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // The same row length that onDraw centres: n dots of 2 radii each and n - 1 gaps, 0 wide
        // when there are no pages.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * mRadius
                + Math.max(0, count - 1) * mSpacing);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
