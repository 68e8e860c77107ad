/*
 * A layout that, on each draw, reports its inner width under its view id to the VideoContentView
 * given by setVideoContentView. That view must be set before the first draw.
 */
package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selrovik.wdremote.localmedia.views.VideoContentView;

public class VideoTabLayout extends LinearLayout {
    private VideoContentView mVideoContentView;

    public VideoTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoTabLayout(Context context) {
        super(context);
    }

    public void setVideoContentView(VideoContentView view) {
        mVideoContentView = view;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inner width is the width minus the horizontal padding; for example, 300px with 10px on
        // each side reports 280px.
        mVideoContentView.setMediaTabWidth(getId(), getWidth() - getPaddingLeft() - getPaddingRight());
    }
}
