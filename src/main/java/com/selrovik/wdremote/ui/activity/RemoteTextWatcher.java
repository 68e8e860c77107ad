/*
 * Forwards edits in a text field to the activity as "keyboard" post requests. onTextChanged
 * records the change span and classifies it. afterTextChanged, which the TextWatcher contract
 * calls later, reads those fields, so the two must stay in step. "native" mode sends the whole
 * text; other modes send single characters or a delete code.
 */
package com.selrovik.wdremote.ui.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.selrovik.wdremote.util.Log;

class RemoteTextWatcher implements TextWatcher {
	private static final String tag = "RemoteTextWatcher";

	private boolean mOnDeleteHandled = false;
	private boolean mIsBufferEmpty = true;
	private MainControlActivity mActivity = null;
	private boolean mIgnore = false;
	private int mStart = 0;
	private int mBefore = 0;
	private int mCount = 0;
	
	public RemoteTextWatcher(MainControlActivity activity){
		super();
		mActivity = activity;
	}
	
	/**
	 * Resets the flags only; the recorded span stays until the next onTextChanged overwrites it.
	 */
	public void clear(){
		mIsBufferEmpty = true;
		mOnDeleteHandled = false;
		mIgnore = false;
	}

	public boolean isDeleteHandled(){
		return mOnDeleteHandled;
	}
	
	public boolean isBufferEmpty(){
		return mIsBufferEmpty;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.d(tag, String.format(
				"onTextChanged: s: %s, start: %d, before: %d, count: %d", s,
				start, before, count));
		
		// More characters removed than added counts as a deletion. Equal counts, such as swapping
		// one letter, send nothing in key mode.
		mOnDeleteHandled = before > count;
		mIgnore = before == count;
		mStart = start;
		mBefore = before;
		mCount = count;
				
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
		Log.d(tag, String.format(
				"beforeTextChanged: s: %s, start: %d, count: %d, after: %d",
				s, start, count, after));
	}


	@Override
	public void afterTextChanged(Editable s) {
		try {
			Log.d(tag, "afterTextChanged, s.length(): " + s.length());
			if (s.length() > 0) {
				mActivity.mButton_Input_ClearALL.setVisibility(View.VISIBLE);
			} else{ mActivity.mButton_Input_ClearALL.setVisibility(View.GONE); }

			// Input is forwarded only when a keyboard type is known and input is allowed;
			// otherwise only the clear button is updated.
			if ((mActivity.mKeyboardType != null) && (mActivity.mAllowInput == true)) {
				Log.d(tag, "afterTextChanged, keyboardType = "
						+ mActivity.mKeyboardType);
				Object post = null;
				if (mActivity.mKeyboardType.equals("native")) {
					post = s.toString();
				} else {
					if (mOnDeleteHandled) {
						// DEL key code
						post = 127;
					} else {
						// Each newly inserted character is sent as its own key, wherever it was
						// inserted.
						if (!mIgnore){
							// Only the part beyond the replaced length is sent. Typing c after
							// "ab" gives start 2, before 0, count 1, and sends index 2. Replacing
							// "hel" with "hello" gives before 3, count 5, and sends indices 3 and
							// 4.
							for (int i = mStart + mBefore; i < mStart + mCount; i++) {
								Log.d(tag, "afterTextChanged, post = " + s.charAt(i));
								mActivity.sendPostRequest("keyboard",
										String.valueOf(s.charAt(i)));
							}
						}
					}
				}
				if (post != null) {
					Log.d(tag, "afterTextChanged, post = " + post);
					mActivity.sendPostRequest("keyboard",
										post);
				}
				
				// Updated only on the forwarding path, so it can lag the field while input is
				// disallowed.
				mIsBufferEmpty = (s.length() <= 0);
				
			}
		} catch (Exception e) {
			Log.e(tag,e.getStackTrace()[0].getMethodName(), e);
		}
	}
}
