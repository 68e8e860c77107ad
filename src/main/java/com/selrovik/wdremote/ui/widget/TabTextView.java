/*
 * A text view whose constructors all apply one colour list: blue when pressed or focused,
 * grey-blue otherwise.
 */
package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;

import com.selrovik.wdremote.ui.widget.font.RobotoMediumTextView;

public class TabTextView extends RobotoMediumTextView {
    public TabTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextColor(getColor());
    }

    public TabTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(getColor());
    }

    public TabTextView(Context context) {
        super(context);
        setTextColor(getColor());
    }

    /**
     * ColorStateList uses the first state set that matches. The pressed and focused entries must
     * therefore stay before EMPTY_STATE_SET, which matches every state and acts as the default.
     */
    public ColorStateList getColor() {
        final int normal = 0xFF536774;
        final int selected = 0xFF0067A6;
        final int pressed = 0xFF0067A6;

        final int[][] states = new int[][]{
                View.PRESSED_ENABLED_STATE_SET, // pressed
                View.FOCUSED_STATE_SET, // focused
                View.EMPTY_STATE_SET
        };

        final int[] colors = new int[]{
                pressed,
                selected,
                normal
        };

        return new ColorStateList(states, colors);
    }
}
