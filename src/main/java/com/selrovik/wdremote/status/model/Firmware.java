/*
 * Holds one firmware percent-complete value as a plain string, stored and returned unchanged.
 */
package com.selrovik.wdremote.status.model;

public class Firmware {
	private String mPercentComplete;

	public String getmPercentComplete() {
		return mPercentComplete;
	}

	public void setmPercentComplete(String mPercentComplete) {
		this.mPercentComplete = mPercentComplete;
	}

	
}
