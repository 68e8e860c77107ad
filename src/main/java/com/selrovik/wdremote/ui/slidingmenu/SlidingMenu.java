package com.selrovik.wdremote.ui.slidingmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.selrovik.wdremote.R;

/**
 * A content view (viewAbove) over one or two menus (viewBehind, secondviewBehind). Opening a
 * menu slides the content aside to uncover it: the menu on the left by sliding the content
 * right, the one on the right by sliding it left. The menus are behindWidth wide, or the width
 * less behindOffset. With sliding enabled the content can also be dragged open and shut, from
 * its edge (touchModeAbove margin) or from anywhere (fullscreen); a tap on the content while a
 * menu is open shuts it. The listeners hear when a menu has finished opening and when the
 * content is back in place.
 */
public class SlidingMenu extends ViewGroup {
	/** The slidemode values: where the menus are. */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	/** The touchModeAbove values. */
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	/**
	 * Called when a menu has finished opening.
	 */
	public interface OnOpenedListener {
		public void onOpened();
	}

	/**
	 * Called when the content has finished sliding back over the menus.
	 */
	public interface OnClosedListener {
		public void onClosed();
	}

	private static final int CONTENT = 0;
	private static final int MENU = 1;
	private static final int SECONDARY = 2;

	private static final int SLIDE_DURATION = 250;
	private static final int TOUCH_MARGIN_DP = 48;
	private static final int FLING_VELOCITY_DP = 400;

	private final int mMode;
	private final View mViewAbove;
	private final View mLeftBehind;
	private final View mRightBehind;
	private final float mBehindScrollScale;
	private final int mTouchModeAbove;
	private final Drawable mShadowDrawable;
	private final int mShadowWidth;
	private final boolean mFadeEnabled;
	private final float mFadeDegree;
	private final Paint mFadePaint = new Paint();

	private final int mTouchSlop;
	private final int mTouchMargin;
	private final int mFlingVelocity;

	private int mBehindWidth;
	private int mBehindOffset;

	/**
	 * The state shown, or being slid to.
	 */
	private int mShowing = CONTENT;

	/**
	 * How far the content is slid: right (positive) uncovers the left menu.
	 */
	private float mOffset;

	private boolean mSlidingEnabled = true;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;
	private ValueAnimator mAnimator;

	private VelocityTracker mVelocityTracker;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mDragging;
	private boolean mDownOnAbove;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);
		mMode = a.getInt(R.styleable.SlidingMenu_slidemode, LEFT);
		View above = inflate(context, a.getResourceId(R.styleable.SlidingMenu_viewAbove, 0));
		View behind = inflate(context, a.getResourceId(R.styleable.SlidingMenu_viewBehind, 0));
		View secondBehind = inflate(context, a.getResourceId(R.styleable.SlidingMenu_secondviewBehind, 0));
		mBehindOffset = a.getDimensionPixelSize(R.styleable.SlidingMenu_behindOffset, 0);
		// -1 means no fixed width: the width less behindOffset is used, worked out at each layout.
		mBehindWidth = a.getDimensionPixelSize(R.styleable.SlidingMenu_behindWidth, -1);
		mBehindScrollScale = a.getFloat(R.styleable.SlidingMenu_behindScrollScale, 0.33f);
		mTouchModeAbove = a.getInt(R.styleable.SlidingMenu_touchModeAbove, TOUCHMODE_MARGIN);
		mShadowDrawable = a.getDrawable(R.styleable.SlidingMenu_shadowDrawable);
		mShadowWidth = a.getDimensionPixelSize(R.styleable.SlidingMenu_shadowWidth, 0);
		mFadeEnabled = a.getBoolean(R.styleable.SlidingMenu_fadeEnabled, true);
		mFadeDegree = a.getFloat(R.styleable.SlidingMenu_fadeDegree, 0.33f);
		a.recycle();

		// Stands in for a missing viewAbove, so mViewAbove is never null below.
		mViewAbove = above != null ? above : new View(context);
		// With slidemode right, viewBehind becomes the right menu; secondviewBehind is used only
		// in left_right mode.
		mLeftBehind = mMode == RIGHT ? null : behind;
		mRightBehind = mMode == RIGHT ? behind : mMode == LEFT_RIGHT ? secondBehind : null;
		// Drawn in this order, so the content lies over the menus.
		for (View v : new View[] { mLeftBehind, mRightBehind, mViewAbove }) {
			if (v != null) {
				addView(v);
			}
		}

		float density = getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// At density 2 the margin is 96 px and the fling speed 800 px/s.
		mTouchMargin = (int) (TOUCH_MARGIN_DP * density);
		mFlingVelocity = (int) (FLING_VELOCITY_DP * density);
		// Offset is 0 here, so both menus start INVISIBLE under the content.
		applyOffset();
	}

	private View inflate(Context context, int layout) {
		return layout == 0 ? null : LayoutInflater.from(context).inflate(layout, this, false);
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		requestLayout();
	}

	/**
	 * Makes the menus as wide as this view less the given dimension.
	 */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		mBehindWidth = -1;
		requestLayout();
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	/**
	 * Whether the content can be dragged; the show calls work either way.
	 */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	/**
	 * Opens the menu: the left one, or with slidemode right the right one.
	 */
	public void showMenu() {
		slideTo(MENU);
	}

	/**
	 * Opens the right menu of a two-sided menu.
	 */
	public void showSecondaryMenu() {
		if (mMode == LEFT_RIGHT) {
			slideTo(SECONDARY);
		}
	}

	public void showContent() {
		slideTo(CONTENT);
	}

	/**
	 * True while either menu is open or opening.
	 */
	public boolean isMenuShowing() {
		return mShowing != CONTENT;
	}

	public boolean isSecondaryMenuShowing() {
		return mShowing == SECONDARY;
	}

	private int getBehindWidth() {
		// Width 1080 with offset 200 gives 880; never below 0.
		return mBehindWidth >= 0 ? mBehindWidth : Math.max(0, getWidth() - mBehindOffset);
	}

	private float offsetOf(int state) {
		// Uncovering a right-hand menu needs a negative offset, the left menu a positive one.
		if (state == SECONDARY || (state == MENU && mMode == RIGHT)) {
			return -getBehindWidth();
		}
		return state == MENU ? getBehindWidth() : 0;
	}

	private void slideTo(final int state) {
		// Worked out before mShowing is overwritten; sliding again to the state already shown
		// notifies no one.
		final boolean changed = state != mShowing;
		mShowing = state;
		// Cancelling marks the old run as canceled, so its end listener stays silent.
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		float target = offsetOf(state);
		// Before the first layout (width 0) or when already in place, it jumps there without
		// animation and notifies at once.
		if (getWidth() == 0 || mOffset == target) {
			mOffset = target;
			applyOffset();
			if (changed) {
				notifyListener(state);
			}
			return;
		}
		mAnimator = ValueAnimator.ofFloat(mOffset, target);
		mAnimator.setDuration(SLIDE_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mOffset = (Float) animation.getAnimatedValue();
				applyOffset();
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			// Kept per run because onAnimationEnd follows onAnimationCancel too; without it a
			// cut-short slide would report.
			private boolean mCanceled;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCanceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCanceled && changed) {
					notifyListener(state);
				}
			}
		});
		mAnimator.start();
	}

	private void notifyListener(int state) {
		if (state == CONTENT) {
			if (mClosedListener != null) {
				mClosedListener.onClosed();
			}
		} else if (mOpenedListener != null) {
			mOpenedListener.onOpened();
		}
	}

	/**
	 * Moves the content to the offset; only the menu it uncovers is shown, trailing the content
	 * by behindScrollScale of the part still covered.
	 */
	private void applyOffset() {
		mViewAbove.setTranslationX(mOffset);
		// Behind width 800, offset 200: covered 600, and with scale 0.33 the left menu sits 198 px
		// left of its place.
		float covered = getBehindWidth() - Math.abs(mOffset);
		if (mLeftBehind != null) {
			// The other side's menu stays INVISIBLE, so it neither draws nor takes touches.
			mLeftBehind.setVisibility(mOffset > 0 ? View.VISIBLE : View.INVISIBLE);
			mLeftBehind.setTranslationX(-covered * mBehindScrollScale);
		}
		if (mRightBehind != null) {
			mRightBehind.setVisibility(mOffset < 0 ? View.VISIBLE : View.INVISIBLE);
			mRightBehind.setTranslationX(covered * mBehindScrollScale);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mViewAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		// Uses the width being measured, since getWidth still holds the previous layout's width
		// here.
		int behindWidth = mBehindWidth >= 0 ? mBehindWidth : Math.max(0, width - mBehindOffset);
		int behindSpec = MeasureSpec.makeMeasureSpec(behindWidth, MeasureSpec.EXACTLY);
		for (View v : new View[] { mLeftBehind, mRightBehind }) {
			if (v != null) {
				v.measure(behindSpec, heightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		mViewAbove.layout(0, 0, width, height);
		if (mLeftBehind != null) {
			mLeftBehind.layout(0, 0, mLeftBehind.getMeasuredWidth(), height);
		}
		if (mRightBehind != null) {
			mRightBehind.layout(width - mRightBehind.getMeasuredWidth(), 0, width, height);
		}
		// After a resize the content jumps to the shown state's new resting offset, but not
		// mid-drag or mid-slide, where that would jump.
		if (!mDragging && (mAnimator == null || !mAnimator.isRunning())) {
			mOffset = offsetOf(mShowing);
			applyOffset();
		}
	}

	/**
	 * Fades the uncovered menu in as it comes into sight, and casts the shadow at the content's
	 * edge.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		int behindWidth = getBehindWidth();
		// Closed, or no menu width: no shadow and no fade, which also keeps the division below off
		// zero.
		if (mOffset == 0 || behindWidth == 0) {
			return more;
		}
		if (child == mViewAbove) {
			if (mShadowDrawable != null && mShadowWidth > 0) {
				// Offset 300: shadow spans 300 less shadowWidth to 300. Offset -300 on width 1080:
				// edge 780, shadow to its right.
				int edge = mOffset > 0 ? (int) mOffset : getWidth() + (int) mOffset;
				int left = mOffset > 0 ? edge - mShadowWidth : edge;
				mShadowDrawable.setBounds(left, 0, left + mShadowWidth, getHeight());
				mShadowDrawable.draw(canvas);
			}
		} else if (mFadeEnabled && child.getVisibility() == View.VISIBLE) {
			float covered = 1f - Math.min(1f, Math.abs(mOffset) / behindWidth);
			// Only alpha bits are set, so black. Degree 0.33, half open: 0.33 * 0.5 * 255 gives
			// alpha 42.
			mFadePaint.setColor(((int) (mFadeDegree * covered * 255) << 24));
			canvas.drawRect(child.getX(), 0, child.getX() + child.getWidth(), getHeight(), mFadePaint);
		}
		return more;
	}

	private boolean isOnAbove(float x) {
		// The content spans offset to offset plus width once translated.
		return x >= mOffset && x < mOffset + getWidth();
	}

	/**
	 * A drag starts once the finger has moved sideways past the touch slop: from the content
	 * while a menu is open, or toward a menu from where touchModeAbove allows while none is.
	 */
	private boolean startsDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		// Must move more sideways than up or down, so vertical scrolling inside the content is
		// left to it.
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY)) {
			return false;
		}
		if (mShowing != CONTENT) {
			// With a menu open, a touch that began on the menu itself never drags.
			return mDownOnAbove;
		}
		boolean full = mTouchModeAbove == TOUCHMODE_FULLSCREEN;
		if (dx > 0) {
			// Margin mode: the left menu only from a touch within the margin of the left edge.
			return mLeftBehind != null && (full || mDownX < mTouchMargin);
		}
		return mRightBehind != null && (full || mDownX > getWidth() - mTouchMargin);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = ev.getX();
				mDownY = ev.getY();
				mDragging = false;
				mDownOnAbove = isOnAbove(mDownX);
				// While a menu is open the content takes no touches of its own: they shut it.
				return mShowing != CONTENT && mDownOnAbove;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && startsDrag(ev)) {
					mDragging = true;
					// Restarts the drag from here, so the content does not jump by the slop.
					mLastX = ev.getX();
				}
				break;
			default:
				mDragging = false;
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = ev.getX();
				mDownY = ev.getY();
				mDownOnAbove = isOnAbove(mDownX);
				// Claims the gesture, so the moves and the up come here.
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && startsDrag(ev)) {
					mDragging = true;
					mLastX = ev.getX();
					if (mAnimator != null) {
						mAnimator.cancel();
					}
				}
				if (mDragging) {
					// A side with no menu clamps to 0, so the content cannot be dragged that way.
					float min = mRightBehind != null ? -getBehindWidth() : 0;
					float max = mLeftBehind != null ? getBehindWidth() : 0;
					mOffset = Math.max(min, Math.min(max, mOffset + ev.getX() - mLastX));
					mLastX = ev.getX();
					applyOffset();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					// Pixels per second, the unit of mFlingVelocity.
					mVelocityTracker.computeCurrentVelocity(1000);
					settleDrag(mVelocityTracker.getXVelocity());
				} else if (mShowing != CONTENT && mDownOnAbove) {
					// A tap on the content of an open menu shuts it.
					showContent();
				}
				mDragging = false;
				// Obtained again at the next gesture.
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * After a drag the menu being uncovered opens if it was flung open or is more than half out;
	 * otherwise the content slides back.
	 */
	private void settleDrag(float velocity) {
		float half = getBehindWidth() / 2f;
		if (mOffset > 0) {
			// Behind width 800, half 400: offset 500 at rest opens; offset 300 flung at 900 px/s
			// opens; offset 500 flung back at -900 shuts.
			boolean open = velocity > mFlingVelocity || (velocity > -mFlingVelocity && mOffset > half);
			slideTo(open ? MENU : CONTENT);
		} else if (mOffset < 0) {
			boolean open = velocity < -mFlingVelocity || (velocity < mFlingVelocity && -mOffset > half);
			// The right-hand menu is MENU in right mode, SECONDARY in left_right.
			slideTo(open ? (mMode == RIGHT ? MENU : SECONDARY) : CONTENT);
		} else {
			// Offset exactly 0 counts as closed.
			slideTo(CONTENT);
		}
	}
}
