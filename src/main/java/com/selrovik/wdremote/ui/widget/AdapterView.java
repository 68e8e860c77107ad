package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view whose children come from an Adapter and of which one position is selected. It tells
 * its listeners of item clicks and, once a change of selection has settled, of the new selection.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {
    public static final int INVALID_POSITION = -1;

    /**
     * Called when an item has been clicked.
     */
    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Called when the selected item changes, or when nothing is selected any more.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(AdapterView<?> parent);
    }

    private OnItemClickListener mOnItemClickListener;
    private OnItemSelectedListener mOnItemSelectedListener;

    /**
     * The selected position, or INVALID_POSITION.
     */
    protected int mSelectedPosition = INVALID_POSITION;

    /**
     * The position the selected listener was last told of.
     */
    private int mNotifiedPosition = INVALID_POSITION;

    public AdapterView(Context context) {
        super(context);
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    /**
     * The child that shows the selected position, or null when it is not on screen.
     */
    public abstract View getSelectedView();

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    public int getCount() {
        T adapter = getAdapter();
        // No adapter counts as empty.
        return adapter == null ? 0 : adapter.getCount();
    }

    protected boolean performItemClick(View view, int position) {
        if (mOnItemClickListener == null) {
            return false;
        }
        // The click sound plays only when a listener exists.
        playSoundEffect(SoundEffectConstants.CLICK);
        // Needs an adapter and a valid position.
        mOnItemClickListener.onItemClick(this, view, position, getAdapter().getItemId(position));
        return true;
    }

    /**
     * Whether the selection may be reported now; a subclass holds the report back while it is
     * still moving.
     */
    protected boolean isSelectionSettled() {
        return true;
    }

    /**
     * Forgets which position was reported, so that the next report is made even for the same
     * position; for a new adapter.
     */
    protected void resetSelectionReport() {
        mNotifiedPosition = INVALID_POSITION;
    }

    /**
     * Reports the selection on the next turn of the UI loop, so that several changes made in a
     * row (a new adapter, then a position) give one call with the last of them.
     */
    protected void selectionChanged() {
        // Removing first means several calls before the loop runs give one run.
        removeCallbacks(mSelectionNotifier);
        post(mSelectionNotifier);
    }

    private final Runnable mSelectionNotifier = new Runnable() {
        @Override
        public void run() {
            // An unsettled selection is dropped, not queued; the subclass must call
            // selectionChanged again once it settles. The same position is never reported twice in
            // a row.
            if (mOnItemSelectedListener == null || !isSelectionSettled()
                    || mSelectedPosition == mNotifiedPosition) {
                return;
            }
            mNotifiedPosition = mSelectedPosition;
            if (mSelectedPosition == INVALID_POSITION) {
                mOnItemSelectedListener.onNothingSelected(AdapterView.this);
            } else {
                // The view is null when the selected position is off screen.
                mOnItemSelectedListener.onItemSelected(AdapterView.this, getSelectedView(),
                        mSelectedPosition, getAdapter().getItemId(mSelectedPosition));
            }
        }
    };
}
