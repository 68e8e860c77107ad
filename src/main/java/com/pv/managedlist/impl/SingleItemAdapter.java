package com.pv.managedlist.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pv.managedlist.ListStateInfo;

/**
 * Simple adapter that inflates and initializes a layout with a single item that can be
 * populated with a single "message" text value.
 * 
 */
public class SingleItemAdapter extends BaseAdapter {
	
	private Context mContext;
	private ListStateInfo mInfo;
	private View mView;
	private TextView mMessage;
	
	/**
	 * CONSTRUCTOR
	 * 
	 * @param context the context
	 * @param info the info structure for this item
	 */
	public SingleItemAdapter(Context context, ListStateInfo info) {
		if(context == null) {
			throw new NullPointerException("Context can't be null.");
		}
		
		if(info == null) {
			throw new NullPointerException("List state info can't be null.");
		}
		
		mContext = context;
		mInfo = info;
		
		// Inflated eagerly so setMessage and getMessage work before the list first asks for the
		// view.
		inflateView();
	}

	/*
	 *   ListAdapter methods
	 */

	@Override
	public int getCount() {
		// This will have just one element in it
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// The single row carries no data item, so position is ignored here and in getItemId.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh layout is inflated on every call and convertView is never reused; the current
		// message text is saved first so it survives the re-inflation.
		CharSequence backup = null;
		
		if(mMessage != null) {
			backup = mMessage.getText();
		}
		
		inflateView();
		
		// If the new layout has no message view, mMessage still points at the old TextView, so the
		// text is written there rather than lost.
		if(backup != null && mMessage != null) {
			mMessage.setText(backup);
		}
		
		return mView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// The row is never clickable or selectable, whatever the position.
		return false;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	/**
	 * Get the current message setting.
	 * 
	 * @return the current message
	 */
	public String getMessage() {
		// Returns an empty string, not null, when no message view was configured.
		return mMessage != null ? mMessage.getText().toString() : "";
	}
	
	/**
	 * Set the current message setting.
	 * 
	 * @param message the message
	 */
	public void setMessage(String message) {
		// Silently does nothing when the layout has no message view.
		if(mMessage != null) {
			mMessage.setText(message);
		}
	}
	
	/**
	 * Get the default message for this type.
	 * 
	 * @return the default message
	 */
	public String getDefaultMessage() {
		return mInfo.getDefaultMessage();
	}
	
	/*
	 *   helper methods
	 */
	
	private void inflateView() {
		View view = View.inflate(mContext, mInfo.getLayout(), null);
		
		if(view == null) {
			throw new IllegalArgumentException("Layout ID is invalid.");
		}
		
		// A message view ID of 0 or less means the layout has no message text; any positive ID
		// must resolve to a TextView or construction fails.
		if(mInfo.getMessageView() > 0) {
			View tv = view.findViewById(mInfo.getMessageView());
			
			if(tv == null || !(tv instanceof TextView)) {
				throw new IllegalArgumentException("Message view ID is invalid.");
			}
			
			mMessage = (TextView)tv;
		}
		
		// The message view is looked up before wrapping, so mMessage refers to the inner layout
		// even when the view is placed in a ListFiller.
		if(mInfo.isFullSize()) {
			ListFiller filler = new ListFiller(mContext);
			filler.addView(view);
			view = filler;
		}
		
		mView = view;
	}

}
