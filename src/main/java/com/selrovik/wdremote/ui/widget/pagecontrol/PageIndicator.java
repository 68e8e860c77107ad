/*
 * Draws a row of page dots that marks the current page of a Workspace; touching or dragging over a
 * dot snaps the workspace to that page. The outer ViewGroup holds one SliderIndicator child, which
 * reads the outer item count and current index when drawing and hit-testing. indicate and
 * fullIndicate make the row visible and schedule mAutoHide, which plays a slide animation and
 * hides the view when it ends. setAutoHide(false) turns that timer off.
 */
package com.selrovik.wdremote.ui.widget.pagecontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.util.Log;

public class PageIndicator extends ViewGroup implements Animation.AnimationListener {
	public static final int INDICATOR_TYPE_SLIDER_TOP = 2;

	public static final int INDICATOR_TYPE_SLIDER_BOTTOM = 3;

	private View mIndicator;

	/**
	 * The slider starts with its own count of 5; only setItems and setType push this value to it.
	 */
	private int mItems = 4;

	private int mCurrent = 0;

	private Workspace mWorkspace;

	/**
	 * Auto-hide delay in ms; a negative value disables the timer and is the only case in which
	 * show() acts.
	 */
	private int mVisibleTime = 300;

	private Handler mHandler = new Handler();

	private Animation mAnimation;

	public PageIndicator(Context context) {
		super(context);
		initIndicator(context);
	}

	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initIndicator(context);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initIndicator(context);
	}

	private void initIndicator(Context context) {
		mIndicator = new SliderIndicator(context);
		addView(mIndicator);
	}

	public void setItems(int items) {
		mItems = items;
		((SliderIndicator) mIndicator).setTotalItems(mItems);
		mIndicator.invalidate();
	}

	public void setWorkspace(Workspace workspace) {
		mWorkspace = workspace;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Forces the height to exactly 40 px whatever the parent asks; the width spec passes
		// through unchanged.
		int realHeight = SliderIndicator.INDICATOR_HEIGHT;
		mIndicator.measure(getWidth(), realHeight);
		int realHeightMeasurespec = MeasureSpec.makeMeasureSpec(realHeight, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, realHeightMeasurespec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mIndicator.measure(getWidth(), SliderIndicator.INDICATOR_HEIGHT);
		mIndicator.setLayoutParams(params);
		mIndicator.layout(0, 0, getWidth(), SliderIndicator.INDICATOR_HEIGHT);
	}

	/**
	 * Maps a scroll fraction to a dot index by rounding: with 4 items, 0.3 gives round(1.2) = 1
	 * and 0.4 gives round(1.6) = 2. invalidate only schedules a redraw, so the index set below is
	 * the one drawn.
	 */
	public void indicate(float percent) {
		setVisibility(View.VISIBLE);
		mIndicator.invalidate();
		// Clearing the pending hide first restarts the timer, so the row stays up for mVisibleTime
		// after the last call.
		mHandler.removeCallbacks(mAutoHide);
		if (mVisibleTime > 0)
			mHandler.postDelayed(mAutoHide, mVisibleTime);
		mCurrent = Math.round(mItems * percent);
	}

	public void fullIndicate(int position) {
		setVisibility(View.VISIBLE);
		mHandler.removeCallbacks(mAutoHide);
		if (mVisibleTime > 0)
			mHandler.postDelayed(mAutoHide, mVisibleTime);
		mCurrent = position;
		mIndicator.invalidate();
	}

	/**
	 * The current layout params are copied into FrameLayout params, so the view must already have
	 * params when this is called. SLIDER_BOTTOM pins the row to the bottom; every other value pins
	 * it to the top.
	 */
	public void setType(int type) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(this.getLayoutParams());
		if (type == INDICATOR_TYPE_SLIDER_BOTTOM)
			lp.gravity = Gravity.BOTTOM;
		else
			lp.gravity = Gravity.TOP;
		setLayoutParams(lp);

		// A fresh slider is built and given the configured item count.
		removeView(mIndicator);
		initIndicator(getContext());
		((SliderIndicator) mIndicator).setTotalItems(mItems);
	}

	public void setAutoHide(boolean autohide) {
		// Hides the row at once; it reappears on the next indicate or fullIndicate.
		if (autohide) {
			mVisibleTime = 300;
			setVisibility(View.INVISIBLE);
		} else {
			mVisibleTime = -1;
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads the animation lazily once and reuses it; onAnimationEnd makes the view invisible.
	 */
	private Runnable mAutoHide = new Runnable() {
		public void run() {
			if (mAnimation == null) {
				mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_fast);
				mAnimation.setAnimationListener(PageIndicator.this);
			}
			startAnimation(mAnimation);
		}
	};

	private class SliderIndicator extends View implements OnTouchListener {
		public static final int INDICATOR_HEIGHT = 40;

		private int mTotalItems = 5;

		private Paint mPaint = new Paint();

		private int displayRadius = 6;

		private int touchRadius = 30;

		public SliderIndicator(Context context) {
			super(context);
			mPaint.setAntiAlias(true);
			setOnTouchListener(this);
		}

		@Override
		public void draw(Canvas canvas) {
			int intervalX = 30;
			int intervalY = 0;
			int h = INDICATOR_HEIGHT / 2;

			// Centres the row: with width 300 and 5 items, startX = (300 - 4*30)/2 = 90, so the
			// dots sit at 90, 120 and on up to 210.
			int startX = (getWidth() - (mTotalItems - 1) * intervalX) / 2;
			int startY = intervalY;
			mPaint.setColor(0xFF0067A6);
			// The current dot is painted blue first, and the loop then paints every other dot
			// white.
			canvas.drawCircle(mCurrent * intervalX + startX, h + startY, displayRadius, mPaint);
			mPaint.setColor(0xFFFFFFFF);

			for (int i = 0; i < mTotalItems; i++) {
				if (i != mCurrent) {
					canvas.drawCircle(i * intervalX + startX, h + startY, displayRadius, mPaint);
				}
			}
		}

		public void setTotalItems(int totalitems) {
			mTotalItems = totalitems;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Both UP and MOVE are hit-tested, so dragging across the row snaps page by page.
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
				// Hit areas are centred on the drawn dot positions and do not overlap.
				int intervalX = 30;
				int startX = (view.getWidth() - (mTotalItems - 1) * intervalX) / 2;
				// A radius of min(30, 15) = 15 makes the half-open ranges [cx-15, cx+15) tile the
				// row with no gap. With startX 90, x = 104 hits dot 0 and x = 105 hits dot 1.
				int radius = Math.min(touchRadius, intervalX / 2);
				int currentPosition = mCurrent;
				for (int i = 0; i < mTotalItems; i++) {
					int cx = i * intervalX + startX;
					Log.i("PageIndicator", String.format("page %d cx=%d", i, cx));
					if (cx - radius <= event.getX() && event.getX() < cx + radius) {
						int whichScreen = i;
						Log.i("PageIndicator", "scroll to screen" + i);

						if (mWorkspace != null)
							mWorkspace.snapToScreen(whichScreen);
						break;
					}
				}
			}
			// Consuming every event, DOWN included, keeps the later MOVE and UP events coming to
			// this view.
			return true;
		}
	}

	/**
	 * Updates and redraws the dot without changing visibility or the hide timer.
	 */
	public void setCurrentItem(int current) {
		mCurrent = current;
		mIndicator.invalidate();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	public void hide() {
		setVisibility(View.INVISIBLE);
	}

	public void show() {
		// Only makes the row visible when auto-hide is off; otherwise the timer-driven methods
		// control visibility.
		if (mVisibleTime < 0)
			setVisibility(View.VISIBLE);
	}
}
