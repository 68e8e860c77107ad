/*
 * Draws thin black horizontal lines at each multiple of itemHeight, one per item, for itemCount
 * items, across the full display width. itemHeight comes from the first ListViewHelper styleable
 * attribute, so the Context-only constructor leaves height and width at 0.
 */
package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.selrovik.wdremote.R;

public class ListViewHelper extends View{

	private int itemHeight = 0;
	private int itemWidth = 0;
	private int itemCount = 0;
	
	/**
	 * Makes the view clickable, long-clickable and focusable in touch mode, so it takes part in
	 * click and touch-focus handling.
	 */
	private void init() {
		this.setClickable(true);
		this.setLongClickable(true);
		this.setFocusableInTouchMode(true);
	}

	public ListViewHelper(Context context) {
		super(context);
		this.init();
	}
	
	public ListViewHelper(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setParams(context, attrs);
		this.init();
	}
	
	public ListViewHelper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setParams(context, attrs);
		this.init();
	}
	
	private void setParams(Context context, AttributeSet attrs) {		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ListViewHelper);
		// Read as a plain integer and used as pixels in onDraw; the default 0 puts every line at y
		// = 0.
		this.itemHeight = typedArray.getInt( 0, 0 );
		DisplayMetrics displayMetrics = getContext().getApplicationContext().getResources().getDisplayMetrics();
		this.itemWidth =  displayMetrics.widthPixels;			
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);					
		Paint paint = new Paint();
		paint.setColor(0xFF000000);
		for (int i = 0 ; i < this.itemCount; i ++) {
			if (0 == i && 20 == this.itemCount) {
				continue;
			}
			canvas.drawRect(0, this.itemHeight * i, this.itemWidth, this.itemHeight*i + 1.5f, paint);
		}		
	}
		
	/**
	 * Only stores the count; it appears at the next redraw.
	 */
	public void setItemCount(int listHelperCount) {
		this.itemCount = listHelperCount;
	}
	
}
