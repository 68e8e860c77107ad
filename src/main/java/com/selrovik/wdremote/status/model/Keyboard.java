/*
 * Holds three string values for a keyboard (its type, its text and its cursor position), each
 * stored and returned as given, with no parsing or checks.
 */
package com.selrovik.wdremote.status.model;

public class Keyboard {
	private String mKeyboardType;
	private String mString;
	private String mCursorPosition;
	
	public String getmKeyboardType() {
		return mKeyboardType;
	}
	public void setmKeyboardType(String mKeyboardType) {
		this.mKeyboardType = mKeyboardType;
	}
	public String getmString() {
		return mString;
	}
	public void setmString(String mString) {
		this.mString = mString;
	}
	public String getmCursorPosition() {
		return mCursorPosition;
	}
	public void setmCursorPosition(String mCursorPosition) {
		this.mCursorPosition = mCursorPosition;
	}
	
	
}
