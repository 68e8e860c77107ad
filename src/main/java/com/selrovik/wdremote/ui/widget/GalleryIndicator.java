package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.views.adapter.GalleryAdapter;
import com.selrovik.wdremote.util.Log;

import java.util.List;

/**
 * Page-wise indicator that draws one square per photo of an {@link ImageGallery}.
 * Folders at the start of the adapter data are not counted.
 * Styled with the CircleFlowIndicator attributes.
 */
public class GalleryIndicator extends View {

    enum Direction {
        LEFT, RIGHT, NONE
    }

    ;
    private static final int SHAP_RECT = 1;

    /**
     * log tag
     */
    private static final String tag = "GalleryIndicator";

    /**
     * unselect item color
     */
    private int inactiveColor;
    /**
     * selected item color
     */
    private int activeColor;

    /**
     * spacing between two items
     */
    private float mSpace;
    /**
     * item width
     */
    private float rectWidth;
    /**
     * unselect item paint
     */
    private final Paint mPaintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * selected item paint
     */
    private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * total item count
     */
    private int mTotalCount;
    /**
     * current selected item position
     */
    private int mCurrentPosition = -1;
    /**
     * last selected item position
     */
    private int mLastPosition = -1;

    /**
     * total item count on current viewing page
     */
    private int countInCurrentPage;
    /**
     * current scroll direction
     */
    private Direction mDirection = Direction.NONE;

    /**
     * the padding on left and top
     */
    private int paddingLeft, paddingTop;
    /**
     * On the screen,the maximum number of items of a page
     */
    private int maxCountPerPage;

    /**
     * whether do the scrolling animation
     */
    private boolean doAnimation;

    /**
     * The width of one page of items
     */
    private int mViewPortWidth = -1;

    /**
     * The starting point of translation
     */
    private int mTranslateFromX;

    /**
     * Offset
     */
    private int mTranslateToX;

    /**
     * Offsets
     */
    private int translateX;

    private final int FREQUENCY = 25;

    private ImageGallery mGallery;

    /**
     * create the indicator in java source code
     *
     * @param context the context instance
     */
    public GalleryIndicator(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * create the indicator in xml
     *
     * @param context the context instance
     * @param attrs   the xml's attributes
     */
    public GalleryIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * create the indicator with default style
     *
     * @param context  the context instance
     * @param attrs    the xml's attributes
     * @param defStyle default style
     */
    public GalleryIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * init the indicator
     *
     * @param context the context instance
     * @param attrs   the xml's attributes
     */
    public void init(Context context, AttributeSet attrs) {

        int defalutInActiveColor = 0xFF414141;
        int defalutActiveColor = 0xFF0067A6;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);

        // Attributes are read by index into the CircleFlowIndicator styleable, so reordering that
        // styleable changes which value lands here.
        activeColor = typedArray.getColor(0, defalutActiveColor);
        inactiveColor = typedArray.getColor(1, defalutInActiveColor);
        // Fallback sizes are raw pixels, not dp: 5 px spacing, 20 px squares, 30 squares per page.
        mSpace = typedArray.getDimension(3, 5);
        rectWidth = typedArray.getDimension(8, 20);
        // The TypedArray is never recycled after these reads.
        maxCountPerPage = typedArray.getInteger(9, 30);

        mPaintUnselected.setColor(inactiveColor);
        mPaintSelected.setColor(activeColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /**
         * Ignores exception
         */
        try {

            // Nothing is drawn until a gallery is bound and at least one photo exists.
            if (null == mGallery || 0 == mTotalCount) {
                return;
            }
            // A position past the end is clamped and this frame is skipped; the clamp calls
            // setCurrentPosition, which invalidates and redraws.
            if (this.mCurrentPosition >= this.mTotalCount) {
                this.setCurrentPosition(this.mTotalCount - 1);
                return;
            }

            // Page layout and target offset must be recomputed each frame because they depend on
            // the measured size and current position.
            initRectPosition();

            if (!doAnimation) { // No scrolling needed
                drawRectWithTranslate(canvas, mTranslateToX);
            } else { // Need to scroll
                drawRectWithTranslate(canvas, getCurrentTranslate());
                // Requests the next frame until getCurrentTranslate reaches the target and clears
                // doAnimation.
                invalidate();
            }

        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    /**
     * Gets the current value of the translation
     *
     * @return the translation for this frame
     */
    private int getCurrentTranslate() {

        // Advances one twenty-fifth of the page distance per frame, so a scroll lasts about 25
        // frames; a distance under 25 px gives a zero step and never finishes unless the direction
        // check overshoots.
        int increment = 0;
        int distance = mTranslateToX - mTranslateFromX;
        increment += distance / FREQUENCY;
        translateX += increment;

        // Moving left the offset decreases, so passing the target ends the animation and snaps to
        // it exactly.
        if (mDirection == Direction.LEFT) {
            if (translateX < mTranslateToX) {
                doAnimation = false;
                translateX = mTranslateToX;
            }

        } else if (mDirection == Direction.RIGHT) {
            if (translateX > mTranslateToX) {
                doAnimation = false;
                translateX = mTranslateToX;
            }

        } else {
            doAnimation = false;
        }

        return translateX;
    }

    private void drawRectWithTranslate(Canvas canvas, int translateX) {
        canvas.save();
        // Clips to the centered band so squares from neighbouring pages stay hidden while
        // translated.
        canvas.clipRect(paddingLeft, 0, this.getMeasuredWidth() - paddingLeft, this.getMeasuredHeight());
        canvas.translate(translateX, 0);
        /**
         * draw the items
         */
        drawRect(canvas);
        canvas.restore();
    }

    private int getPhotoCount() {
        if (null == this.mGallery) {
            throw new IllegalStateException("Gallery is null.");
        }
        if (null == this.mGallery.getAdapter()) {
            throw new IllegalStateException("Gallery does not have adapter instance.");
        }
        // Photo count excludes the leading run of folders in the adapter data.
        return this.mGallery.getCount() - this.getFolderCount();
    }

    private int getFolderCount() {
        if (null == this.mGallery) {
            throw new IllegalStateException("Gallery is null.");
        }
        if (null == this.mGallery.getAdapter()) {
            throw new IllegalStateException("Gallery does not have adapter instance.");
        }

        // Assumes the gallery adapter is a GalleryAdapter; counts only directories before the
        // first non-directory item.
        GalleryAdapter adapter = (GalleryAdapter)mGallery.getAdapter();
        List<WDMediaItem> data = adapter.getAdapterData();
        int i = 0;
        for (i = 0; i < data.size(); i++) {

            WDMediaItem item = data.get(i);
            if(!item.isDirectory()){
                break;
            }
        }
        return i;
    }

    public void setGallery(ImageGallery gallery) {

        // Rebinding the same gallery does nothing; a gallery without an adapter is rejected before
        // binding.
        if (this.mGallery != gallery) {
            if (null == gallery.getAdapter()) {
                throw new IllegalStateException("Gallery does not have adapter instance.");
            }
            this.mGallery = gallery;
            // The gallery's selected position includes folders; setCurrentPosition subtracts them.
            setCurrentPosition(gallery.getSelectedItemPosition());
            invalidate();
        }
    }

    /**
     * draw all items, the selected one last
     *
     * @param canvas   the canvas instance
     */
    private void drawRect(Canvas canvas) {

        int i = 0;
        // Unselected squares are drawn first so the selected one is painted on top. Square i spans
        // x = paddingLeft + i*(rectWidth+mSpace), e.g. i=2 with 20 and 5 gives 50..70 from the
        // left padding.
        for (i = 0; i < mTotalCount; i++) {
            if (i == mCurrentPosition) {
                continue;
            } else {
                canvas.drawRect(rectWidth * i + mSpace * i + paddingLeft, paddingTop, rectWidth * (i + 1) + mSpace * i + paddingLeft, paddingTop + rectWidth, mPaintUnselected);
            }
        }

        canvas.drawRect(rectWidth * mCurrentPosition + mSpace * mCurrentPosition + paddingLeft, paddingTop, rectWidth * (mCurrentPosition + 1) + mSpace * mCurrentPosition + paddingLeft, paddingTop + rectWidth, mPaintSelected);
    }

    /**
     * Position each current drawing rectangle
     */

    private void initRectPosition() {
        float totalWidth = 0;
        // Fewer items than a page are centered by their own width; otherwise the full page width
        // is used, even on a short last page, so pages line up.
        if (mTotalCount < maxCountPerPage) {

            // all items fit on one page
            countInCurrentPage = mTotalCount;
            totalWidth = rectWidth * (countInCurrentPage) + mSpace * (countInCurrentPage - 1);

        } else if ((mCurrentPosition + 1) > (mTotalCount / maxCountPerPage * maxCountPerPage)) {

            // last page
            countInCurrentPage = mTotalCount % maxCountPerPage;
            totalWidth = rectWidth * (maxCountPerPage) + mSpace * (maxCountPerPage - 1);

        } else {

            // each page except the last page
            countInCurrentPage = maxCountPerPage;
            totalWidth = rectWidth * (countInCurrentPage) + mSpace * (countInCurrentPage - 1);
        }

        // The x coordinate of the start point
        paddingLeft = (int) ((getMeasuredWidth() - totalWidth) / 2);
        // the y coordinate of the start point
        paddingTop = (int) ((getMeasuredHeight() - rectWidth) / 2);

        // One page step equals the visible band plus one spacing, so the next page's first square
        // lands where this page's first did.
        mViewPortWidth = this.getMeasuredWidth() - paddingLeft * 2 + (int) mSpace;
        // Target offset shifts left by one page per full page before the current position, e.g.
        // position 31 with 30 per page gives -mViewPortWidth.
        mTranslateToX = -mViewPortWidth * (mCurrentPosition / maxCountPerPage);

    }

    public void setCurrentPosition(int position) {

        if (null == this.mGallery) {
            throw new IllegalStateException("Gallery has not been bound.");
        }

        // Callers pass adapter positions; folders are removed so positions index photos only.
        position = position - this.getFolderCount();

        if (this.mCurrentPosition != position) {

            // Total count is refreshed only when the position changes.
            mTotalCount = getPhotoCount();

            //Keep the last position
            mLastPosition = mCurrentPosition;
            //position moved
            mCurrentPosition = position;

            // Animation is considered only from the last square of the first page onward.
            if (mCurrentPosition >= (this.maxCountPerPage - 1)) {
                if (mCurrentPosition > mLastPosition) {
                    mDirection = Direction.LEFT;

                    // Crossing forward onto a page start animates from the previous page's offset.
                    if (mCurrentPosition != 0 && 0 == (mCurrentPosition % maxCountPerPage)) { //Calculation of the starting offset
                        doAnimation = true;
                        mTranslateFromX = -mViewPortWidth * ((mCurrentPosition / maxCountPerPage) - 1);
                        translateX = mTranslateFromX;
                    }
                } else if (mCurrentPosition < mLastPosition) {
                    mDirection = Direction.RIGHT;

                    //Calculation of the starting offset
                    if (0 == ((mCurrentPosition + 1) % maxCountPerPage)) {
                        doAnimation = true;
                        mTranslateFromX = -mViewPortWidth * ((mCurrentPosition + 1) / maxCountPerPage);
                        translateX = mTranslateFromX;
                    }
                } else {
                    mDirection = Direction.NONE;
                }
            }
            invalidate();
        }
    }

    /**
     * Recomputes the photo count when a gallery is bound, then redraws.
     */
    public void notifyDataSetChanged() {
        if (null != this.mGallery) {
            mTotalCount = getPhotoCount();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Determine the width
     *
     * @param measureSpec
     * @return
     */
    private int measureWidth(int measureSpec) {
        float result = 0;
        int specModeWidth = MeasureSpec.getMode(measureSpec);
        int specSizeWidth = MeasureSpec.getSize(measureSpec);
        // Without a gallery or with an exact size, the spec size is taken as is; otherwise only
        // padding is measured.
        if (specModeWidth == MeasureSpec.EXACTLY || null == mGallery) {
            // match_parent , accurate
            result = specSizeWidth;
        } else {
            // only the padding
            result = getPaddingLeft() + getPaddingRight();
            if (specModeWidth == MeasureSpec.AT_MOST) {
                // Taking the minimum value between the size into consideration
                result = Math.min(result, specSizeWidth);
            }
        }
        return (int) FloatMath.ceil(result);
    }

    /**
     * Determine the height
     *
     * @param measureSpec
     * @return
     */
    private int measureHeight(int measureSpec) {
        float result = 0;
        int specModeHeight = MeasureSpec.getMode(measureSpec);
        int specSizeHeight = MeasureSpec.getSize(measureSpec);
        if (specModeHeight == MeasureSpec.EXACTLY) {
            //match_parent , accurate
            result = specSizeHeight;
        } else {
            // square size plus padding
            result = rectWidth + getPaddingTop() + getPaddingBottom();
            if (specModeHeight == MeasureSpec.AT_MOST) {
                // Taking the minimum value between the size into consideration
                result = Math.min(result, specSizeHeight);
            }
        }
        return (int) FloatMath.ceil(result);
    }

}
