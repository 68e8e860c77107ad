package com.selrovik.wdremote.ui.widget.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrovik.wdremote.R;

/**
 * Wraps a scrolling view (the refreshable view) so that pulling it on past its start or its end
 * brings a loading view into sight. Let go once the loading view is fully shown and the pull
 * turns into a refresh: the listener is called for that side and the loading view spins until
 * {@link #onRefreshComplete()}. Which sides can be pulled is the ptrMode attribute, both by
 * default.
 */
public abstract class PullToRefreshBase<T extends View> extends ViewGroup {
	/**
	 * Called when a pull from the start (top or left) or from the end (bottom or right) has
	 * turned into a refresh.
	 */
	public interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * The pulled distance is the finger's divided by this.
	 */
	private static final float FRICTION = 2.0f;
	private static final int SMOOTH_SCROLL_DURATION = 200;

	// The ptrMode flags.
	private static final int MODE_PULL_FROM_START = 0x1;
	private static final int MODE_PULL_FROM_END = 0x2;
	/**
	 * Both bits set; this is the default when ptrMode is absent. A mode of 0 turns pulling off.
	 */
	private static final int MODE_BOTH = 0x3;

	/**
	 * A pull goes from RESET to PULL_TO_REFRESH while the loading view is partly shown, to
	 * RELEASE_TO_REFRESH once it is fully shown, to REFRESHING on release, and back to RESET.
	 */
	private static final int STATE_RESET = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	private final T mRefreshableView;
	private final LoadingLayout mHeaderLayout;
	private final LoadingLayout mFooterLayout;
	private final int mMode;
	private final boolean mScrollingWhileRefreshingEnabled;
	private final int mTouchSlop;

	private OnRefreshListener2<T> mOnRefreshListener;
	private int mState = STATE_RESET;
	/**
	 * The side of the latest pull; setState uses it to pick the loading view.
	 */
	private boolean mPullingFromStart = true;
	private boolean mIsBeingDragged;
	/**
	 * The position at the down. The pulled distance is counted from it, not from where the pull
	 * was detected.
	 */
	private float mInitialMotion;
	private float mLastMotionX;
	private float mLastMotionY;
	private ValueAnimator mScrollAnimator;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		mMode = a.getInteger(R.styleable.PullToRefresh_ptrMode, MODE_BOTH);
		mScrollingWhileRefreshingEnabled = a.getBoolean(R.styleable.PullToRefresh_ptrScrollingWhileRefreshingEnabled, false);

		mRefreshableView = createRefreshableView(context, attrs);
		Drawable background = a.getDrawable(R.styleable.PullToRefresh_ptrRefreshableViewBackground);
		if (background == null) {
			// The adapter view background is used only when the refreshable view background is
			// absent.
			background = a.getDrawable(R.styleable.PullToRefresh_ptrAdapterViewBackground);
		}
		if (background != null) {
			mRefreshableView.setBackground(background);
		}
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mHeaderLayout = new LoadingLayout(context, true, !isHorizontal(), a);
		mFooterLayout = new LoadingLayout(context, false, !isHorizontal(), a);
		// A side left out of ptrMode keeps its loading view, hidden.
		mHeaderLayout.setVisibility((mMode & MODE_PULL_FROM_START) != 0 ? View.VISIBLE : View.GONE);
		mFooterLayout.setVisibility((mMode & MODE_PULL_FROM_END) != 0 ? View.VISIBLE : View.GONE);
		addView(mHeaderLayout);
		addView(mFooterLayout);
		// Recycled only after both loading views have read their attributes from it.
		a.recycle();
	}

	/**
	 * Makes the view that is wrapped; called once, from the constructor.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * Whether the view scrolls, and so is pulled, sideways.
	 */
	protected boolean isHorizontal() {
		return false;
	}

	/**
	 * Whether the refreshable view can still scroll in the direction (negative: toward its start);
	 * it is ready for a pull on a side once it can't.
	 */
	protected boolean canRefreshableViewScroll(int direction) {
		return isHorizontal() ? mRefreshableView.canScrollHorizontally(direction)
				: mRefreshableView.canScrollVertically(direction);
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * Ends the running refresh: the loading view goes back out of sight.
	 */
	public final void onRefreshComplete() {
		if (mState == STATE_REFRESHING) {
			setState(STATE_RESET);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mRefreshableView.measure(widthMeasureSpec, heightMeasureSpec);
		// This view takes the refreshable view's size; the loading views do not add to it.
		int width = resolveSize(mRefreshableView.getMeasuredWidth(), widthMeasureSpec);
		int height = resolveSize(mRefreshableView.getMeasuredHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Each loading view takes its natural size along the scroll axis, and exactly this view's
		// size across it.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (LoadingLayout layout : new LoadingLayout[] { mHeaderLayout, mFooterLayout }) {
			if (isHorizontal()) {
				layout.measure(unspecified, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			} else {
				layout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
			}
		}
	}

	/**
	 * The refreshable view fills this view; the loading views lie just outside it, before its
	 * start and after its end, and come into sight as this view scrolls.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		mRefreshableView.layout(0, 0, width, height);
		if (isHorizontal()) {
			// The header lies at negative coordinates, so a scroll of -headerSize() shows all of
			// it.
			mHeaderLayout.layout(-headerSize(), 0, 0, height);
			mFooterLayout.layout(width, 0, width + footerSize(), height);
		} else {
			mHeaderLayout.layout(0, -headerSize(), width, 0);
			mFooterLayout.layout(0, height, width, height + footerSize());
		}
	}

	private int headerSize() {
		return isHorizontal() ? mHeaderLayout.getMeasuredWidth() : mHeaderLayout.getMeasuredHeight();
	}

	private int footerSize() {
		return isHorizontal() ? mFooterLayout.getMeasuredWidth() : mFooterLayout.getMeasuredHeight();
	}

	private boolean isPullEnabled() {
		// True if either side can be pulled.
		return (mMode & MODE_BOTH) != 0;
	}

	private boolean isReadyForPullStart() {
		// The view is ready when it can no longer scroll toward its start, that is, when it sits
		// at its start.
		return (mMode & MODE_PULL_FROM_START) != 0 && !canRefreshableViewScroll(-1);
	}

	private boolean isReadyForPullEnd() {
		return (mMode & MODE_PULL_FROM_END) != 0 && !canRefreshableViewScroll(1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isPullEnabled()) {
			return false;
		}
		int action = event.getActionMasked();
		// Up and cancel end the pull and leave the touch to the refreshable view.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}
		// Once a pull has started, every later event of the gesture is taken.
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			mLastMotionX = event.getX();
			mLastMotionY = event.getY();
			mInitialMotion = isHorizontal() ? mLastMotionX : mLastMotionY;
			mIsBeingDragged = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			// While refreshing, with scrolling turned off, every move is taken, so the refreshable
			// view does not scroll under the spinning loading view.
			if (!mScrollingWhileRefreshingEnabled && mState == STATE_REFRESHING) {
				return true;
			}
			checkForPull(event);
		}
		return mIsBeingDragged;
	}

	/**
	 * Starts a pull once the finger has moved past the touch slop along the scroll direction,
	 * toward a side the view can no longer scroll to.
	 */
	private void checkForPull(MotionEvent event) {
		// Measured from the down position, because mLastMotion is only moved when a pull starts.
		float diff = isHorizontal() ? event.getX() - mLastMotionX : event.getY() - mLastMotionY;
		float oppositeDiff = isHorizontal() ? event.getY() - mLastMotionY : event.getX() - mLastMotionX;
		if (Math.abs(diff) > mTouchSlop && Math.abs(diff) > Math.abs(oppositeDiff)) {
			// A positive diff means the finger moved down or right, so it pulls from the start.
			if (diff >= 1f && isReadyForPullStart()) {
				mPullingFromStart = true;
				mIsBeingDragged = true;
			} else if (diff <= -1f && isReadyForPullEnd()) {
				mPullingFromStart = false;
				mIsBeingDragged = true;
			}
			if (mIsBeingDragged) {
				// mInitialMotion stays at the down position, so the pulled distance includes the
				// slop.
				mLastMotionX = event.getX();
				mLastMotionY = event.getY();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isPullEnabled()) {
			return false;
		}
		if (!mScrollingWhileRefreshingEnabled && mState == STATE_REFRESHING) {
			return true;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Reached when the refreshable view did not take the touch, e.g. while it is empty.
				mLastMotionX = event.getX();
				mLastMotionY = event.getY();
				mInitialMotion = isHorizontal() ? mLastMotionX : mLastMotionY;
				mIsBeingDragged = false;
				// The down is taken only if a pull is possible on some side; otherwise the touch
				// is let go.
				return isReadyForPullStart() || isReadyForPullEnd();
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged) {
					checkForPull(event);
				}
				if (mIsBeingDragged) {
					mLastMotionX = event.getX();
					mLastMotionY = event.getY();
					pullEvent();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;
					// A release refreshes only with a listener set, because setState calls it
					// without a check. Without one, the pull is reset.
					if (mState == STATE_RELEASE_TO_REFRESH && mOnRefreshListener != null) {
						setState(STATE_REFRESHING);
					} else if (mState == STATE_REFRESHING) {
						smoothScrollTo(0);
					} else {
						setState(STATE_RESET);
					}
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Follows the finger: shows as much of the loading view as was pulled, and asks for a release
	 * once all of it is in sight.
	 */
	private void pullEvent() {
		// Pulling down or right makes this negative. With height 1200 the limit is 600; a
		// 300-pixel pull down gives a scroll of -150. With a 100-pixel header, that is scale 1.5,
		// past the header, so a release would refresh.
		float pulled = mInitialMotion - (isHorizontal() ? mLastMotionX : mLastMotionY);
		int limit = Math.round((isHorizontal() ? getWidth() : getHeight()) / FRICTION);
		int scroll;
		int itemSize;
		LoadingLayout layout;
		if (mPullingFromStart) {
			scroll = Math.max(-limit, Math.round(Math.min(pulled, 0) / FRICTION));
			itemSize = headerSize();
			layout = mHeaderLayout;
		} else {
			scroll = Math.min(limit, Math.round(Math.max(pulled, 0) / FRICTION));
			itemSize = footerSize();
			layout = mFooterLayout;
		}
		setHeaderScroll(scroll);
		// While refreshing, the view still follows the finger, but the state and the labels stay.
		if (scroll != 0 && mState != STATE_REFRESHING) {
			// At least 1, so an unmeasured loading view does not cause a division by zero.
			layout.onPull(Math.abs(scroll) / (float) Math.max(1, itemSize));
			// A scroll equal to the loading view's size still counts as pulling; only going past
			// it asks for a release.
			if (mState != STATE_PULL_TO_REFRESH && itemSize >= Math.abs(scroll)) {
				setState(STATE_PULL_TO_REFRESH);
			} else if (mState == STATE_PULL_TO_REFRESH && itemSize < Math.abs(scroll)) {
				setState(STATE_RELEASE_TO_REFRESH);
			}
		}
	}

	private void setState(int state) {
		// Set before the callbacks run, so a listener that calls onRefreshComplete at once finds
		// REFRESHING and resets.
		mState = state;
		LoadingLayout layout = mPullingFromStart ? mHeaderLayout : mFooterLayout;
		switch (state) {
			case STATE_RESET:
				onReset();
				break;
			case STATE_PULL_TO_REFRESH:
				layout.pullToRefresh();
				break;
			case STATE_RELEASE_TO_REFRESH:
				layout.releaseToRefresh();
				break;
			case STATE_REFRESHING:
				onRefreshing(mPullingFromStart);
				if (mPullingFromStart) {
					// Reached only from a release, which has checked that the listener is set.
					mOnRefreshListener.onPullDownToRefresh(this);
				} else {
					mOnRefreshListener.onPullUpToRefresh(this);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Shows that a refresh runs: the pulled side's loading view stays in sight and spins.
	 */
	protected void onRefreshing(boolean fromStart) {
		if (fromStart) {
			mHeaderLayout.refreshing();
			// A negative scroll shows the header in full.
			smoothScrollTo(-headerSize());
		} else {
			mFooterLayout.refreshing();
			smoothScrollTo(footerSize());
		}
	}

	/**
	 * Puts the loading views back as they were before the pull and scrolls them out of sight.
	 */
	protected void onReset() {
		// A reset also drops a pull in progress.
		mIsBeingDragged = false;
		mHeaderLayout.reset();
		mFooterLayout.reset();
		smoothScrollTo(0);
	}

	private void setHeaderScroll(int value) {
		if (isHorizontal()) {
			scrollTo(value, 0);
		} else {
			scrollTo(0, value);
		}
	}

	protected final void smoothScrollTo(int value) {
		// A new scroll cancels the running one, even when the view is already at the target, so
		// two animations never fight.
		if (mScrollAnimator != null) {
			mScrollAnimator.cancel();
		}
		int current = isHorizontal() ? getScrollX() : getScrollY();
		// Already there: no animator is started.
		if (current == value) {
			return;
		}
		mScrollAnimator = ValueAnimator.ofInt(current, value);
		mScrollAnimator.setDuration(SMOOTH_SCROLL_DURATION);
		mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeaderScroll((Integer) animation.getAnimatedValue());
			}
		});
		mScrollAnimator.start();
	}

	/**
	 * The view shown past the start or the end: an arrow and a label while pulled, a spinning
	 * wheel while refreshing. With ptrAnimationStyle flip the arrow turns over when a release
	 * would refresh; with rotate it turns with the pull.
	 */
	static class LoadingLayout extends FrameLayout implements ILoadingLayout {
		private final ImageView mImage;
		private final ProgressBar mProgress;
		private final TextView mText;
		private final TextView mSubText;
		private final boolean mFlip;
		private final boolean mRotateWhilePulling;
		private final float mBaseRotation;
		private CharSequence mPullLabel;
		private CharSequence mReleaseLabel;
		private CharSequence mRefreshingLabel;

		LoadingLayout(Context context, boolean start, boolean vertical, TypedArray attrs) {
			super(context);
			LayoutInflater.from(context).inflate(vertical ? R.layout.pull_to_refresh_header_vertical
					: R.layout.pull_to_refresh_header_horizontal, this);
			mImage = (ImageView) findViewById(R.id.pull_to_refresh_image);
			mProgress = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
			mText = (TextView) findViewById(R.id.pull_to_refresh_text);
			mSubText = (TextView) findViewById(R.id.pull_to_refresh_sub_text);

			// A style of 1 is flip; any other value is rotate.
			mFlip = attrs.getInteger(R.styleable.PullToRefresh_ptrAnimationStyle, 0) == 1;
			mRotateWhilePulling = attrs.getBoolean(R.styleable.PullToRefresh_ptrRotateDrawableWhilePulling, true);
			// The end side's flip arrow starts half a turn round from the start side's.
			mBaseRotation = !start && mFlip ? 180f : 0f;

			// Fallback order: the start or end drawable, then top or bottom, then ptrDrawable,
			// then the default for the style.
			Drawable drawable = attrs.getDrawable(start ? R.styleable.PullToRefresh_ptrDrawableStart
					: R.styleable.PullToRefresh_ptrDrawableEnd);
			if (drawable == null) {
				drawable = attrs.getDrawable(start ? R.styleable.PullToRefresh_ptrDrawableTop
						: R.styleable.PullToRefresh_ptrDrawableBottom);
			}
			if (drawable == null) {
				drawable = attrs.getDrawable(R.styleable.PullToRefresh_ptrDrawable);
			}
			if (drawable == null) {
				drawable = context.getResources().getDrawable(mFlip ? R.drawable.default_ptr_flip : R.drawable.default_ptr_rotate);
			}
			setLoadingDrawable(drawable);

			Drawable background = attrs.getDrawable(R.styleable.PullToRefresh_ptrHeaderBackground);
			if (background != null) {
				setBackground(background);
			}
			ColorStateList textColor = attrs.getColorStateList(R.styleable.PullToRefresh_ptrHeaderTextColor);
			if (textColor != null && mText != null) {
				mText.setTextColor(textColor);
			}
			ColorStateList subTextColor = attrs.getColorStateList(R.styleable.PullToRefresh_ptrHeaderSubTextColor);
			if (subTextColor != null && mSubText != null) {
				mSubText.setTextColor(subTextColor);
			}

			// Only the vertical end side uses the from-bottom labels; horizontal sides and the
			// start side share the plain ones.
			boolean fromBottom = vertical && !start;
			mPullLabel = context.getString(fromBottom ? R.string.pull_to_refresh_from_bottom_pull_label
					: R.string.pull_to_refresh_pull_label);
			mReleaseLabel = context.getString(fromBottom ? R.string.pull_to_refresh_from_bottom_release_label
					: R.string.pull_to_refresh_release_label);
			mRefreshingLabel = context.getString(fromBottom ? R.string.pull_to_refresh_from_bottom_refreshing_label
					: R.string.pull_to_refresh_refreshing_label);
			reset();
		}

		void onPull(float scale) {
			if (!mFlip && mRotateWhilePulling) {
				// A quarter turn for a fully shown view, and more past it: scale 1.5 gives 135
				// degrees.
				mImage.setRotation(scale * 90f);
			}
		}

		void pullToRefresh() {
			showText(mPullLabel);
			if (mFlip) {
				mImage.setRotation(mBaseRotation);
			}
		}

		void releaseToRefresh() {
			showText(mReleaseLabel);
			if (mFlip) {
				mImage.setRotation(mBaseRotation + 180f);
			}
		}

		void refreshing() {
			showText(mRefreshingLabel);
			// INVISIBLE keeps the image's space, so the text does not shift while the wheel spins.
			mImage.setVisibility(View.INVISIBLE);
			mProgress.setVisibility(View.VISIBLE);
		}

		void reset() {
			showText(mPullLabel);
			mImage.setRotation(mBaseRotation);
			mImage.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
		}

		private void showText(CharSequence text) {
			if (mText != null) {
				mText.setText(text);
			}
		}

		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			if (mSubText != null) {
				mSubText.setText(label);
				// An empty or null label hides the sub text.
				mSubText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
			}
		}

		@Override
		public void setLoadingDrawable(Drawable imageDrawable) {
			mImage.setImageDrawable(imageDrawable);
		}

		@Override
		public void setReleaseLabel(CharSequence releaseLabel) {
			// The label setters only store the text; what is shown changes at the next state
			// change.
			mReleaseLabel = releaseLabel;
		}

		@Override
		public void setPullLabel(CharSequence pullLabel) {
			mPullLabel = pullLabel;
		}

		@Override
		public void setRefreshingLabel(CharSequence refreshingLabel) {
			mRefreshingLabel = refreshingLabel;
		}

		@Override
		public void setTextTypeface(Typeface tf) {
			if (mText != null) {
				mText.setTypeface(tf);
			}
			if (mSubText != null) {
				mSubText.setTypeface(tf);
			}
		}
	}
}
