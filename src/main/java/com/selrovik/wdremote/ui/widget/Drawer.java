/*
 * Slides a content child in and out from one screen edge behind a handle child, driven by taps,
 * drags and flings on the handle. Touches on the handle go to a GestureDetector: a down calls
 * initChange, which lays out the open position and arms the state, and a scroll or fling records a
 * track offset that dispatchDraw applies to the canvas. The startAnimation runnable turns that
 * offset into a TranslateAnimation, and the animation listener then calls postProcess to set the
 * final margins and notify the OnDrawerListener. mState, mIsShrinking and mTrackX/mTrackY are
 * shared by all these steps. Display and handle sizes come from setDisplayInfo and are copied in
 * on window focus.
 */
package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;

/***
 * A Drawer is a panel with a handle that slides its content in and out from one of the four edges.
 */
public class Drawer extends RelativeLayout {

    private static final String TAG = "Drawer";

    public enum Type {
        IN, OUT, INOUT
    }

    /**
     * Cleared through setConnectState; while false, the next tablet layout pass shows a different
     * handle image and then sets it back to true.
     */
    private boolean mIsConnected = true;
    /**
     * When true, a fling animates with a duration taken from the fling velocity and uses the IN
     * easing instead of a duration proportional to distance.
     */
    private boolean mLinearFlying;
    
    private ImageView mHandle;
    private View mContent;
    private Interpolator mInterpolator;

    // need to recover display and handle data when rotate
    private MainControlActivity.DisplayInfo mDisplayInfo;
    private int mDisplayWidth;
    private int mDisplayHeight;
    private int mHandleWidth;
    private int mHandleHeight;
    // sliding path data
    private float mVelocity;
    private int mDuration;
    /**
     * Edge the drawer sits on: 0 top, 1 bottom, 2 left, 3 right, as the branches in setPosition
     * label them.
     */
    private int mPosition;
    /**
     * 0 means vertical sliding (positions 0 and 1) and 1 means horizontal sliding (positions 2 and
     * 3), derived once in the constructor.
     */
    private int mOrientation;
    private Drawable mOpenedHandle;
    private Drawable mClosedHandle;
    private int mHandleId;
    private int mContentId;
    
    private int mContentHeight;
    private int mContentWidth;
    /**
     * Current drag translation in pixels, clamped by onScroll to the content size and applied by
     * dispatchDraw while tracking or flying.
     */
    private float mTrackX;
    private float mTrackY;
    
    /**
     * True while the running or pending transition closes the drawer; read by startAnimation, the
     * animation listener and postProcess.
     */
    private boolean mIsShrinking;
    /**
     * Set when the parent is a FrameLayout, so a touch or click raises the drawer above its
     * siblings.
     */
    private boolean mBringToFront;
    private int mInflateCount = 0;
    private OnDrawerListener mOnDrawerListener;
    private State mState;
    private OnDrawerGestureListener mOnDrawerGestureListener;
    private GestureDetector mGestureDetector;
    private Context mContext;

    /**
     * READY accepts a new open or close; ABOUT_TO_ANIMATE is set by initChange or setOpen;
     * TRACKING and FLYING come from drag and fling gestures; ANIMATING lasts from animation start
     * to end, and touches are ignored during it.
     */
    private enum State {
        ABOUT_TO_ANIMATE, ANIMATING, READY, TRACKING, FLYING
    }

    public Drawer(Context context) {
        super(context);
        mContext = context;
    }

    public Drawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Reads the styled attributes by index: 0 duration (default 750 ms), 1 position (default
        // 1, bottom), 2 handle id, 3 content id, 4 linear flying, 6 opened handle drawable, 7
        // closed handle drawable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Drawer);
        mDuration = a.getInteger(0, 750);
        mPosition = a.getInteger(1, 1);
        mLinearFlying = a.getBoolean(4, false);
        mOpenedHandle = a.getDrawable(6);
        mClosedHandle = a.getDrawable(7);
        mHandleId = a.getResourceId(2, 0);
        // The error is kept until after recycle so the TypedArray is released even on failure; if
        // both ids are missing, only the content message is thrown.
        RuntimeException e = null;
        if (mHandleId == 0) {
            e = new IllegalArgumentException(a.getPositionDescription()
                    + ": The handle attribute is required and must refer "
                    + "to a valid child.");
        }
        mContentId = a.getResourceId(3, 0);
        if (mContentId == 0) {
            e = new IllegalArgumentException(a.getPositionDescription()
                    + ": The content attribute is required and must refer "
                    + "to a valid child.");
        }
        a.recycle();
        if (e != null) {
            throw e;
        }
        mOrientation = (mPosition == 0 || mPosition == 1) ? 0 : 1;
        mState = State.READY;

        mOnDrawerGestureListener = new OnDrawerGestureListener();
        mGestureDetector = new GestureDetector(getContext(), mOnDrawerGestureListener);
        // Long press is turned off so a held finger still reaches onScroll instead of being taken
        // as a long press.
        mGestureDetector.setIsLongpressEnabled(false);
        
    }

    public boolean isNexus7() {
        return Build.MODEL.equals("Nexus 7");
    }

    public boolean isNexus10() {
        return Build.MODEL.equals("Nexus 10");
    }

    /**
     * True on API 11 or later when the screen layout size is large or extra large; this picks
     * setPositionTablet over setPosition.
     */
    private boolean isTablet() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && (getResources()
                .getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                ? true : false;
    }

    public void setOnDrawerListener(OnDrawerListener onDrawerListener) {
        mOnDrawerListener = onDrawerListener;
    }

    /***
     * Get a reference to the drawer handle.
     * 
     * @return The drawer handle.
     */
    public ImageView getHandle() {
        return mHandle;
    }

    /***
     * Get a reference to the drawer content
     * 
     * @return The drawer content
     */
    public View getContent() {
        return mContent;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    /***
     * Animate the drawer open or close.
     * 
     * @param open
     *            If true, open the drawer, if false, close it.
     * @param animate
     *            If true, will animate.
     */
    public boolean setOpen(boolean open, boolean animate) {
        boolean changing = false;
        if (mState == State.READY && (isOpen() ^ open)) {
            changing = true;
            mIsShrinking = !open;
            if (animate) {
                mState = State.ABOUT_TO_ANIMATE;
                if (!mIsShrinking) {
                    mContent.setVisibility(View.VISIBLE);
                }
                post(startAnimation);
            } else {
                mContent.setVisibility(open ? View.VISIBLE : View.GONE);
                postProcess();
            }
        }
        return changing;
    }

    public boolean isOpen() {
        // Open and closed are not stored separately; content visibility is the only source of
        // truth.
        return mContent.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mInflateCount++;
        // Looks up the handle and content by the ids read in the constructor, so both must be
        // direct or nested children of this layout.
        mHandle = (ImageView) findViewById(mHandleId);
        if (mHandle == null) {
            String name = getResources().getResourceEntryName(mHandleId);
            throw new RuntimeException("Your Drawer must have a child View whose id attribute is "
                    + "'R.id." + name + "'");
        }
        mHandle.setOnTouchListener(mOnTouchListener);
        mHandle.setOnClickListener(mOnClickListener);
        mContent = findViewById(mContentId);
        if (mContent == null) {
            String name = getResources().getResourceEntryName(mContentId);
            throw new RuntimeException("Your Drawer must have a child View whose id attribute is "
                    + "'R.id." + name + "'");
        }

        // Places the handle in its closed position before the first layout.
        if (isTablet()) {
            setPositionTablet(true);
        } else {
            setPosition(true, false);
        }
        
        // Removing and re-adding puts the content first and the handle last in child order, so the
        // handle is drawn above the content.
        removeView(mHandle);
        removeView(mContent);
        addView(mContent);
        addView(mHandle);

        // Clickable content absorbs touches on the open panel so they do not reach views
        // underneath; it starts GONE, meaning closed.
        mContent.setClickable(true);
        mContent.setVisibility(View.GONE);
    }

    // add some animation when handle being closed or opened
    public class DrawerInterpolator implements Interpolator {

        private Type type;

        public DrawerInterpolator(Type type) {
            this.type = type;
        }

        @Override
        public float getInterpolation(float t) {
            return type == Type.IN ? in(t) : type == Type.OUT ? out(t)
                    : type == Type.INOUT ? inout(t) : 0;
        }

        /**
         * Back-style ease-in that first dips below zero and then rises, for example t = 0.5 gives
         * 0.25 * (2.70158 * 0.5 - 1.70158), about -0.088, and t = 1 gives exactly 1.
         */
        private float in(float t) {
            float o = 1.70158F;
            return t * t * ((o + 1) * t - o);
        }

        /**
         * Exponential ease-out; t = 0.5 gives 1 - 2^-5 = 0.96875, and t of 1 or more is pinned to
         * exactly 1 because 1 - 2^-10 would fall short.
         */
        private float out(float t) {
            return (float) (t >= 1.0 ? 1.0 : 1 - Math.pow(2, -10 * t));
        }

        /**
         * Exponential ease-in for the first half and ease-out for the second half, with the ends
         * pinned to 0 and 1. For example, t = 0.25 doubles to 0.5 and returns 0.5 * 2^-5 =
         * 0.015625.
         */
        private float inout(float t) {
            if (t == 0)
                return 0;
            if (t >= 1)
                return 1;
            if ((t *= 2) < 1)
                return (float) (0.5 * Math.pow(2, 10 * (t - 1)));
            return (float) (0.5 * (-Math.pow(2, -10 * --t) + 2));
        }
    }

    public static interface OnDrawerListener {
        /***
         * Called when the drawer is opened
         * 
         * @param handler
         *            the drawer
         */
        void onDrawerOpened(Drawer handler);

        /***
         * Called when the drawer is closed.
         * 
         * @param handler
         *            the drawer
         */
        void onDrawerClosed(Drawer handler);
    }

    /**
     * Turns handle gestures into drawer state: onDown arms a transition, onScroll records a
     * clamped drag offset, and onFling stores a velocity and starts the animation.
     */
    class OnDrawerGestureListener implements GestureDetector.OnGestureListener {
      float scrollX, scrollY;
      
      /**
       * Seeds the accumulated scroll with the closed-position offset that the touch listener
       * computes from the content size.
       */
      public void setScroll(int initScrollX, int initScrollY) {
          scrollX = initScrollX;
          scrollY = initScrollY;
      }
      
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
          return false;
      }

      @Override
      public void onShowPress(MotionEvent e) {
      }

      @Override
      public void onLongPress(MotionEvent e) {
      }

      @Override
      public boolean onDown(MotionEvent e) {
          scrollY = 0;
          scrollX = 0;
          
          // Every press on the handle arms a transition through initChange, which only takes
          // effect from READY.
          initChange();
          return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          mState = State.FLYING;
          // Only the velocity along the sliding axis is kept, shifted by 150; startAnimation reads
          // its sign to decide between opening and closing.
          mVelocity = mOrientation == 0 ? velocityY + 150 : velocityX + 150;
          post(startAnimation);
         return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
          mState = State.TRACKING;
          float tmpX = 0;
          float tmpY = 0;
          if (mOrientation == 0) {
              // distanceY is the previous position minus the current one, so subtracting it adds
              // up the finger's movement.
              scrollY -= distanceY;
              if (mPosition == 0) {
                  // A top drawer may only move up to its full height, into [-height, 0]; a bottom
                  // drawer only down, into [0, height]. With height 800, a drag total of 900 on a
                  // bottom drawer clamps to 800.
                  tmpY = ensureRange(scrollY, -mContentHeight, 0);
              } else {
                  tmpY = ensureRange(scrollY, 0, mContentHeight);
              }
          } else {
              scrollX -= distanceX;
              if (mPosition == 2) {
                  tmpX = ensureRange(scrollX, -mContentWidth, 0);
              } else {
                  tmpX = ensureRange(scrollX, 0, mContentWidth);
              }
          }
          // Redraws only when the clamped offset actually changes, which also stops redraws once
          // the drag hits a limit.
          if (tmpX != mTrackX || tmpY != mTrackY) {
              mTrackX = tmpX;
              mTrackY = tmpY;
              invalidate();
          }
          return true;
      }
      
    }

    /***
     * This is a puppet listener. It's only function to pass events to the gesture detector and to
     * take action when an up event is called. We can't put this logic in the regular click handler
     * because a click isn't called after a scroll.
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        boolean setInitialPosition;
        int initX, initY;
       
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While ANIMATING, events skip the detector; returning false in every case lets the
            // handle's click listener still receive taps.
            if (mState != State.ANIMATING) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    if (mBringToFront) {
                        bringToFront();
                    }
                    initX = 0;
                    initY = 0;
                    // A closed drawer records the sign of the hidden offset: -1 for top or left, 1
                    // for bottom or right; an open drawer keeps 0.
                    if (mContent.getVisibility() == View.GONE) {
                        if (mOrientation == 0) {
                            initY = (mPosition == 0) ? -1 : 1;
                        } else {
                            initX = (mPosition == 2) ? -1 : 1;
                        }
                    }
                    setInitialPosition = true;
                } else {
                    // On the first event after the down, the sign is scaled by the content size
                    // and passed to the gesture listener as its starting scroll. The negated
                    // amount then shifts this and every later event of the gesture.
                    if (setInitialPosition) {
                        initX *= mContentWidth;
                        initY *= mContentHeight;
                        mOnDrawerGestureListener.setScroll(initX, initY);
                        initX = -initX;
                        initY = -initY;
                        setInitialPosition = false;
                    }

                    event.offsetLocation(initX, initY);
                }

                if (!mGestureDetector.onTouchEvent(event)) {
                    // An up event the detector does not report as handled finishes a drag by
                    // posting the animation, which snaps to the nearer end.
                    if (action == MotionEvent.ACTION_UP) {
                          post(startAnimation);
                    }
                }
            }
            return false;
        }
    };

    public void setDisplayInfo(MainControlActivity.DisplayInfo displayInfo) {
        mDisplayInfo = displayInfo;
    }

    public void setConnectState(boolean connect) {
        mIsConnected = connect;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mDisplayInfo != null) {
            mDisplayWidth = mDisplayInfo.mDisplayWidth;
            mDisplayHeight = mDisplayInfo.mDisplayHeight;
            mHandleWidth = mDisplayInfo.mHandleWidth;
            mHandleHeight = mDisplayInfo.mHandleHeight;
        } else {
            Log.i(TAG, "*******mDisplayInfo is null*******");
        }
        if (!isOpen()) {
            if (isTablet()) {
                setPositionTablet(true);
            } else {
                setPosition(true, false);
            }
            
        }
    }

    /**
     * Starts at -1 so the first click always passes the 1000 ms check below.
     */
    private long mLastClickTime = -1;
    
    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(TAG, "onClick");
            final long thisClickTime = System.currentTimeMillis();
            // Clicks within 1000 ms of the last accepted one are dropped; initChange still refuses
            // unless the state is READY.
            if (thisClickTime - mLastClickTime >= 1000)
            {
                mLastClickTime = thisClickTime;
                if (mBringToFront) {
                    bringToFront();
                }
                if (initChange()) {
                    post(startAnimation);
                }
            }
        }
    };

    /**
     * Scales a length by densityDpi / 160, so -30 at 320 dpi becomes -60 and at 160 dpi stays -30.
     */
    private int getDIPForPx(int Pixels) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int deviceDensity = displayMetrics.densityDpi;
        final float normalizedDensity = (deviceDensity / 160f);
        return Math.round(Pixels * normalizedDensity);
    }
    /**
     * Sets tablet margins on the existing layout params objects: init true gives the closed
     * layout, false the open layout. Several offsets are fixed pixel values on a Nexus 7 and
     * density-scaled values elsewhere.
     */
    private void setPositionTablet(boolean init) {
        Log.d(TAG, "setPosition");
        LayoutParams contentParams = (LayoutParams) mContent.getLayoutParams();
        LayoutParams handleParams = (LayoutParams) mHandle.getLayoutParams();
        mHandle.setImageDrawable(mClosedHandle);
        Log.d(
                TAG,
                "contentWidth: " + mContent.getWidth() + "    contentParams:" + contentParams.width
                        + "  |  handleParams: " + handleParams.width);

        // A disconnected state swaps in the large media button image for this pass and clears the
        // flag again.
        if (!mIsConnected) {
            mHandle.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.button_media_content_large));
            mIsConnected = true;
        }
        if (mPosition == 2) { // left

            if (init) {
                // On the closed left layout the handle sits partly off screen, -30 scaled by
                // density, or -25 pixels on a Nexus 7.
                int bwidth = getDIPForPx(-30);
                if (isNexus7()) {
                    handleParams.leftMargin = -25;
                } else {
                    handleParams.leftMargin = bwidth;
                }
                Log.d(TAG, ">>**-LEFT INIT HANDLE-**>> " + handleParams.leftMargin + ","
                        + handleParams.rightMargin);
            } else {
                // because content is not measured, width is always 0
                if (mContent.getMeasuredWidth() == 0) {
                    int widthSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT,
                            MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT,
                            MeasureSpec.EXACTLY);
                    mContent.measure(widthSpec, heightSpec);
                }

                if (isNexus7()) {
                    // The open handle sits at the content's layout width minus 30 pixels on a
                    // Nexus 7, or minus 40 scaled by density elsewhere.
                    handleParams.leftMargin = contentParams.width - 30;
                } else {
                    handleParams.leftMargin = contentParams.width - getDIPForPx(40);
                }
                handleParams.rightMargin = 0;
                Log.d(TAG, ">>**-LEFT OTHER HANDLE-**>> " + handleParams.leftMargin + ","
                        + handleParams.rightMargin);

                contentParams.leftMargin = 0;
                // The content leaves 72.4% of the handle width free on the handle side; a 100 px
                // handle gives a margin of 72.
                contentParams.rightMargin = (int) (mHandleWidth * 0.724);
                Log.d(TAG, ">>**-LEFTwww OTHER CONTENT-**>> " + contentParams.leftMargin + ","
                        + contentParams.rightMargin);
            }
        } else if (mPosition == 3) { // right

            if (init) {
                // The closed right handle is pushed to the display's right edge, display width
                // minus handle width.
                handleParams.leftMargin = mDisplayWidth - mHandleWidth;
                if (isNexus7())
                    handleParams.rightMargin = 50;
                else
                    handleParams.rightMargin = 0 + getDIPForPx(60);
                Log.d(TAG, ">>**-RIGHT INIT HANDLE-**>> " + handleParams.leftMargin + ","
                        + handleParams.rightMargin);
            } else {
                // because content is not measured, width is always 0
                if (mContent.getMeasuredWidth() == 0) {
                    int widthSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT,
                            MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT,
                            MeasureSpec.EXACTLY);
                    mContent.measure(widthSpec, heightSpec);

                }

                handleParams.leftMargin = 0;
                // When open, the handle is kept clear of the content by a right margin equal to
                // the content's layout width.
                handleParams.rightMargin = contentParams.width;
                Log.d(TAG, ">>**-RIGHT OTHER HANDLE-**>> " + handleParams.leftMargin + ","
                        + handleParams.rightMargin);

                contentParams.leftMargin = (int) (mHandleWidth * 0.724);
                contentParams.rightMargin = 0;
                Log.d(TAG, ">>**-RIGHT OTHER CONTENT-**>> " + contentParams.leftMargin + ","
                        + contentParams.rightMargin);
            }
        } else if (mPosition == 0) { // top

            if (init) {
                if (isNexus7()) {
                }
                handleParams.topMargin = 10;
                // The closed top handle sits 10 px from the top, with the bottom margin taking the
                // rest of the display height.
                handleParams.bottomMargin = mDisplayHeight - mHandleHeight;
            } else {
                handleParams.topMargin = mDisplayHeight;
                contentParams.topMargin = 0;
                contentParams.bottomMargin = 0;
            }
        } else if (mPosition == 1) { // bottom
            if (init) {
                // The closed bottom handle's top margin is display height minus handle height, so
                // with 1280 and 80 it is 1200.
                handleParams.topMargin = mDisplayHeight - mHandleHeight;
                if (isNexus7()) {
                    handleParams.bottomMargin = getDIPForPx(-60);
                } else {
                    handleParams.bottomMargin = -50;
                }

                // if onWindowFocusChanged does't get value correct, fetch it directly
                if (mDisplayHeight == 0) {
                    // Falls back to the window's display metrics when focus has not yet supplied a
                    // height.
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    mDisplayHeight = dm.heightPixels;
                    mDisplayWidth = dm.widthPixels;

                }

                Log.d("setPositionTablet", "--------------start bottom init-------------------------");
                Log.d("setPositionTablet", "content_top_margin:" + contentParams.topMargin
                        + "\ncontent_bottom_margin:" + contentParams.bottomMargin
                        + "\nhandle_top_margin:" + handleParams.topMargin + "\nhandle_bottom_margin"
                        + ":" + handleParams.bottomMargin);
                Log.d("setPositionTablet", "--------------end bottom init-------------------------");

            } else {
                // Open bottom layout: fixed handle margins and zero content margins.
                handleParams.topMargin = -100;
                handleParams.bottomMargin = mDisplayHeight - 30;
                contentParams.topMargin = 0;
                contentParams.bottomMargin = 0;
                Log.d("setPositionTablet", "--------------start bottom-------------------------");
                Log.d("setPositionTablet", "content_top_margin:" + contentParams.topMargin
                        + "\ncontent_bottom_margin:" + contentParams.bottomMargin
                        + "\nhandle_top_margin:" + handleParams.topMargin + "\nhandle_bottom_margin"
                        + ":" + handleParams.bottomMargin);
                Log.d("setPositionTablet", "---------------end bottom--------------");
            }
        }

    }
    
    /**
     * Phone variant of the margin layout: init true puts the handle against its edge with the rest
     * of the display as the opposite margin. init false moves the handle to the far side.
     * isProcessEnd true zeroes the content margin; false keeps 72.4% of the handle width, or 78.1%
     * of its height for top, free during the transition.
     */
    private void setPosition(boolean init, boolean isProcessEnd) {
        LayoutParams contentParams = (LayoutParams) mContent.getLayoutParams();
        LayoutParams handleParams = (LayoutParams) mHandle.getLayoutParams();
        // The handle image is reset to the closed drawable on every call; callers that open set
        // the opened drawable afterwards.
        mHandle.setImageDrawable(mClosedHandle);
        if (!mIsConnected) {
            mIsConnected = true;
        }
        if (mPosition == 2) { // left
            if (init) {
                handleParams.leftMargin = 0;
                handleParams.rightMargin = mDisplayWidth - mHandleWidth;
            } else {
                handleParams.leftMargin = mDisplayWidth - mHandleWidth;
                handleParams.rightMargin = 0;
                contentParams.leftMargin = 0;
                contentParams.rightMargin = isProcessEnd ? 0 : (int) (mHandleWidth * 0.724);
            }
        } else if (mPosition == 3) { // right
            if (init) {
                handleParams.leftMargin = mDisplayWidth - mHandleWidth;
                handleParams.rightMargin = 0;
            } else {
                handleParams.leftMargin = 0;
                handleParams.rightMargin = mDisplayWidth - mHandleWidth;
                contentParams.leftMargin = isProcessEnd ? 0 : (int) (mHandleWidth * 0.724);
                contentParams.rightMargin = 0;
            }
        } else if (mPosition == 0) { // top

            if (init) {
                handleParams.topMargin = 0;
                handleParams.bottomMargin = mDisplayHeight - mHandleHeight;
            } else {
                handleParams.topMargin = mDisplayHeight - mHandleHeight;
                handleParams.bottomMargin = 0;
                contentParams.topMargin = 0;
                contentParams.bottomMargin = isProcessEnd ? 0 : (int) (mHandleHeight * 0.781);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        // Only a FrameLayout parent stacks children by order, so only then is bringToFront used to
        // raise the drawer.
        if (parent != null && parent instanceof FrameLayout) {
            mBringToFront = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Content size feeds scroll clamping, dispatchDraw offsets and animation distances; a
        // non-zero height is replaced by the display height.
        mContentWidth = mContent.getWidth();
        mContentHeight = mContent.getHeight();
        if (mContentHeight != 0) {
            Log.d(TAG, "contentHeight:" + mContentHeight);
            mContentHeight = mDisplayHeight;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int delta;
        // Between arming an open and the animation starting, the now-visible content is drawn
        // shifted by its full size to the closed side. For example, a bottom drawer of height 800
        // is translated by +800 and a top drawer by -800.
        if (mState == State.ABOUT_TO_ANIMATE && !mIsShrinking)
        {
            delta = mOrientation == 0 ? mContentHeight : mContentWidth;
            if (mPosition == 2 || mPosition == 0)
                delta = -delta;
            if (mOrientation == 0) {
                canvas.translate(0, delta);
            } else {
                canvas.translate(delta, 0);
            }
        } else if (mState == State.TRACKING || mState == State.FLYING) {
            // During a drag or fling, the whole layout is drawn at the tracked offset.
            canvas.translate(mTrackX, mTrackY);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Clamps v into [min, max]; min must not exceed max, or max wins.
     */
    private float ensureRange(float v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    Runnable startAnimation = new Runnable() {
        @Override
        public void run() {
            // delta_x and delta_y are the animation's start offsets; the _values variables are its
            // end offsets, and 0 means the open position.
            int delta_x = 0;
            int delta_y = 0;
            int delta_x_values = 0;
            int delta_y_values = 0;

            if (mState == State.FLYING) {
                // Fling direction picks the outcome: top or left closes on negative velocity,
                // bottom or right closes on positive velocity. For example, position 1 with
                // velocity 300 gives false ^ true, so it closes.
                mIsShrinking = (mPosition == 0 || mPosition == 2) ^ mVelocity > 0;
            }

            int duration = 0;

            // Opening a bottom drawer of height 800 runs from 800 to 0 and closing runs from 0 to
            // 800; a top drawer uses -800 instead.
            if (mOrientation == 0) {
                int height = mContentHeight;
                if (!mIsShrinking) {
                    delta_y = mPosition == 0 ? -height : height;
                } else {
                    delta_y_values = mPosition == 0 ? -height : height;
                }
                Log.d("delta_y_values", "delta_y_values: " + delta_y + ":" + delta_y_values
                        + "is shrinking:" + mIsShrinking);
                // A drag starts from the tracked offset; if it ended closer to the start than to
                // the target, the target becomes the start and the direction flips.
                if (mState == State.TRACKING) {
                    // reverse direction when the drag ended nearer the start position
                    if (Math.abs(mTrackY - delta_y) < Math.abs(mTrackY - delta_y_values)) {
                        mIsShrinking = !mIsShrinking;
                        delta_y_values = delta_y;
                    }
                    delta_y = (int) mTrackY;
                } else if (mState == State.FLYING) {
                    delta_y = (int) mTrackY;
                }
                if (mState == State.FLYING && mLinearFlying) {
                    // Linear flying sets the time as distance over velocity, at least 20 ms; for
                    // example 400 px at 2000 px/s gives 200 ms.
                    duration = Math.max((int) (Math.abs((delta_y_values - delta_y) / mVelocity) * 1000), 20);
                } else {
                    // Otherwise the time is the configured duration scaled by the share of the
                    // content size left to travel; 750 ms with 200 of 800 px left gives 187 ms.
                    duration = height == 0 ? 0 : (mDuration * Math.abs(delta_y_values - delta_y))
                            / height;
                }
            } else {
                int width = mContentWidth;
                if (!mIsShrinking) {
                    delta_x = mPosition == 2 ? -width : width;
                } else {
                    delta_x_values = mPosition == 2 ? -width : width;
                }

                if (mState == State.TRACKING) {
                    // reverse direction when the drag ended nearer the start position
                    if (Math.abs(mTrackX - delta_x) < Math.abs(mTrackX - delta_x_values)) {
                        mIsShrinking = !mIsShrinking;
                        delta_x_values = delta_x;
                    }
                    delta_x = (int) mTrackX;
                } else if (mState == State.FLYING) {
                    delta_x = (int) mTrackX;
                }
                if (mState == State.FLYING && mLinearFlying) {
                    duration = Math.max((int) (Math.abs((delta_x_values - delta_x) / mVelocity) * 1000), 20);
                } else {
                    duration = width == 0 ? 0 : (mDuration * Math.abs(delta_x_values - delta_x))
                            / width;
                }
            }

            // Cleared before the animation so the canvas offset from dispatchDraw is not added to
            // the animation's own start offset.
            mTrackX = mTrackY = 0;

            // A zero duration, from zero distance or unmeasured content, finishes at once without
            // an animation.
            if (duration == 0) {
                mState = State.READY;
                if (mIsShrinking)
                    mContent.setVisibility(View.GONE);
                postProcess();
            } else {
                TranslateAnimation anim = new TranslateAnimation(delta_x, delta_x_values, delta_y,
                        delta_y_values);
                // At least 4 ms even when the computed duration is smaller but not zero.
                anim.setDuration(Math.max(duration, 4));
                anim.setAnimationListener(mAnimationListener);
                if (mState == State.FLYING && mLinearFlying) {
                    anim.setInterpolator(new DrawerInterpolator(Type.IN));
                } else if (mInterpolator != null) {
                    anim.setInterpolator(new DrawerInterpolator(Type.INOUT));
                }
                startAnimation(anim);
            }
        }
    };

    /**
     * Arms an open or close from READY and returns whether it did. Opening first switches to the
     * opened handle image and the open margin layout. The content is made visible so dispatchDraw
     * draws it at the closed offset until startAnimation runs.
     */
    public boolean initChange() {
        boolean result = false;
        if (mState == State.READY) {
            result = true;
            if (!isOpen()) {
                mHandle.setImageDrawable(mOpenedHandle);
                if (isTablet()) {
                    setPositionTablet(false);
                } else {
                    setPosition(false, false);
                }
            }
            mState = State.ABOUT_TO_ANIMATE;
            // The direction is fixed here from current visibility; startAnimation may still
            // reverse it for a drag or fling.
            mIsShrinking = (mContent.getVisibility() == View.VISIBLE);

            if (!mIsShrinking) {
                mContent.setVisibility(View.VISIBLE);
            }
        }
        return result;
    }

    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hiding closed content only after the animation lets it stay visible while sliding
            // out.
            mState = State.READY;
            if (mIsShrinking) {
                mContent.setVisibility(View.GONE);
            }
            postProcess();
            
            // The application-wide busy flag is true for exactly the span between animation start
            // and end.
            WdRemoteApplication.getInstance().getBusyStatus().set(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            mState = State.ANIMATING;
            
            WdRemoteApplication.getInstance().getBusyStatus().set(true);
        }
    };

    /**
     * Applies the final closed or open margins with isProcessEnd set and the matching handle
     * image, skipping layout when that drawable is null. It then always tells the listener the
     * outcome from mIsShrinking.
     */
    private void postProcess() {
        if (mIsShrinking && mClosedHandle != null) {
            if (isTablet()) {
                mHandle.setImageDrawable(mClosedHandle);
                setPositionTablet(true);
            } else {
                setPosition(true, true);
                mHandle.setImageDrawable(mClosedHandle);
            }
        } else if (!mIsShrinking && mOpenedHandle != null) {
            if (isTablet()) {
                setPositionTablet(false);
                mHandle.setImageDrawable(mOpenedHandle);
            } else {
                setPosition(false, true);
                mHandle.setImageDrawable(mOpenedHandle);
            }
        }
        if (mOnDrawerListener != null) {
            if (mIsShrinking) {
                mOnDrawerListener.onDrawerClosed(this);
            } else {
                mOnDrawerListener.onDrawerOpened(this);
            }
        }
    }

    public void setHandle(Drawable resId) {
        mHandle.setImageDrawable(resId);
    }

    public void setHandleEnabled(boolean enabled) {
        mHandle.setEnabled(enabled);
    }
}
