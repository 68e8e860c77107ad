/*
 * Builds a breadcrumb bar from a browsing stack. getNavigation clears the bar, creates one entry
 * per stack element from bottom to top through addHistory, then addHistoryView adds as many of the
 * newest entries as fit the configured width. Releasing a touch on an entry passes that entry's
 * folder to the OnHistoryClickListener. Entries exist only in the historys list until
 * addHistoryView adds them as views.
 */
package com.selrovik.wdremote.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.views.CarouselViewer;
import com.selrovik.wdremote.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class Navigation extends LinearLayout {

	private static final String TAG = "Navigation";
	private LayoutParams lp;
	private List<HistoryView> historys;
	private Context mContext;
	private int mHistoryWidth;
	private OnHistoryClickListener mOnHistoryClickListener;

	@SuppressLint("NewApi")
	public Navigation(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public Navigation(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		this.mContext = context;
		this.historys = new ArrayList<HistoryView>();
		mHistoryWidth = (int) getContext().getResources().getDimension(R.dimen.media_content_item_title_width);
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
	}
	
	/**
	 * Besides storing the listener, this replaces the entry list, so entries added before this
	 * call are dropped.
	 */
	public void setOnClickListener(OnHistoryClickListener onHistoryClickListener) {
		this.mOnHistoryClickListener = onHistoryClickListener;
		this.historys = new ArrayList<HistoryView>();
	}

	/**
	 * A null folder is shown as "Unknown"; spaceUnitMark appends the "  /  " separator to the
	 * title.
	 */
	public void addHistory(final WDMediaItem folder, boolean spaceUnitMark) {
		String folderName = null;
		if (folder == null) {
			folderName = "Unknown";
		} else {
			folderName = folder.getTitle();
		}
		final SelectedTextView text = new SelectedTextView(this.mContext);
		android.widget.LinearLayout.LayoutParams textLp = new android.widget.LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		StringBuffer sb = new StringBuffer();
		if (spaceUnitMark) {
			sb.append(folderName).append("  /  ");
		}else{
			sb.append(folderName);
		}
		text.setText(sb.toString());
		Log.d(TAG, "addHistory, text: "+ text.getText());
		text.setSingleLine();
		text.setMaxWidth(300);
		text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		TextPaint tp = text.getPaint();
		tp.setFakeBoldText(true);
		text.setTextColor(mContext.getResources().getColor(
				R.color.common_text_media));
		text.setLayoutParams(textLp);

		TextPaint paint = text.getPaint();
		// Measured with the bold paint over the full text, then capped at 300 to match
		// setMaxWidth. This capped width is what addHistoryView sums.
		int width = (int) paint.measureText(sb.toString());
		if (width > 300) {
			width = 300;
		}

		View.OnTouchListener listener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down highlights the text, up restores it and fires onClick without checking
				// where the finger lifted, and cancel restores it. Returning true consumes every
				// event, so the up event arrives.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					text.setTextColor(mContext.getResources().getColor(
							R.color.common_text_media_select));
					break;
				case MotionEvent.ACTION_UP:
					text.setTextColor(mContext.getResources().getColor(
							R.color.common_text_media));
					if (Navigation.this.mOnHistoryClickListener != null) {
						Navigation.this.mOnHistoryClickListener.onClick(folder);
					}

					break;
				case MotionEvent.ACTION_CANCEL:
					text.setTextColor(mContext.getResources().getColor(
							R.color.common_text_media));
					break;
				default:
					break;
				}
				return true;
			}
		};
		text.setOnTouchListener(listener);
		this.historys.add(new HistoryView(text, width));
	}

	private void addHistoryView() {
		int size = this.historys.size();
		int itemW = 0;
		int itemNumber = 0;
		// The newest entry is always included, because the break needs at least two counted
		// entries. With a limit of 400 and widths 300, 200, 150 from oldest to newest, the sums
		// are 150, 350, 650; the loop breaks at index 0, so indexes 1 and 2 are added. If
		// everything fits, it ends at -1 and all entries are added.
		int startPosition = size-1;
		// walk back from the newest entry until the entries no longer fit
		for (; startPosition>=0; startPosition--) {
			HistoryView history = this.historys.get(startPosition);
			itemW += history.width;
			itemNumber ++;
			if (itemW > mHistoryWidth && itemNumber >= 2) {
				break;
			}
		}
		if (lp == null) {
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
		}
		boolean isOverSize = false;
		for(int i=startPosition+1; i<size; i++){
			HistoryView history = this.historys.get(i);
			this.addView(history.text, lp);
			isOverSize = true;
		}
		
		if (!isOverSize) {
			HistoryView history = this.historys.get(size-1);
			history.text.setSingleLine();
			history.text.setWidth(mHistoryWidth - 10);
			history.text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
					android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			history.text.setGravity(Gravity.CENTER_VERTICAL);
			this.addView(history.text, new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) textViewParams));
		}
	}
	
	public void setOnHistoryClickListener(OnHistoryClickListener onHistoryClickListener) {
		this.mOnHistoryClickListener = onHistoryClickListener;
	}
	
	/**
	 * Receives the item the tapped entry was built from, which may be null.
	 */
	public interface OnHistoryClickListener {
		public void onClick(WDMediaItem mediaItem);
	}
	
	/**
	 * Pairs an entry's text view with its measured width, capped at 300.
	 */
	private class HistoryView {
		public TextView text;
		public int width;
		
		public HistoryView(TextView textView, int width) {
			this.text = textView;
			this.width = width;
		}
	}
	
	/**
	 * Rebuilds from scratch each time. For a stack [root, A, B], the entries read "root  /  ", "A
	 * /  " and "B"; a one-element stack gives a single entry without a separator. An empty stack
	 * leaves the bar blank.
	 */
	public void getNavigation(Stack<CarouselViewer.BrowsingHistory> browsingStack) {
		removeAllViews();		
		historys.clear();
		if(!browsingStack.isEmpty()){
			if (browsingStack.size() > 1) {
				boolean addableMark = true;
				int size = browsingStack.size();
				for(int i=0; i< size; i++){
					if(i == (size-1)){
						addableMark = false;
						addHistory(
								browsingStack.get(i).mediaItem,
								addableMark);
					}else{
						addHistory(
								browsingStack.get(i).mediaItem,
								addableMark);
					}
				}
				
			} else {
				addHistory(
						browsingStack.peek().mediaItem,
						false);
			}
			addHistoryView();
		}
	}
}
