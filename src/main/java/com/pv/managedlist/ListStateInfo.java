package com.pv.managedlist;

/**
 * Structure holding the information needed to create the "special" views
 * that appear during the empty, loading, and error states.
 * 
 */
public class ListStateInfo {
	
	int mLayout;
	int mMessageView;
	String mDefaultMessage;
	/**
	 * Defaults to false so the three-argument constructor yields a state view that is not wrapped
	 * to full size.
	 */
	boolean mFullSize = false;
	
	/**
	 * CONSTRUCTOR
	 * 
	 * @param layout the list state view layout
	 * @param messageView the view ID for setting the message in this state
	 * @param defaultMessage the default message to be displayed
	 */
	public ListStateInfo(int layout, int messageView, String defaultMessage) {
		// None of the values are checked; a messageView of 0 or less means no message view is
		// looked up, and defaultMessage may be null.
		mLayout = layout;
		mMessageView = messageView;
		mDefaultMessage = defaultMessage;
	}
	
	/**
	 * CONSTRUCTOR
	 * 
	 * @param layout the list state view layout
	 * @param messageView the view ID for setting the message in this state
	 * @param defaultMessage the default message to be displayed
	 * @param fullSize whether the state views should display full size
	 */
	public ListStateInfo(int layout, int messageView, String defaultMessage, boolean fullSize) {
		// Same as the three-argument constructor, plus the fullSize flag that makes the adapter
		// wrap the layout in a ListFiller.
		mLayout = layout;
		mMessageView = messageView;
		mDefaultMessage = defaultMessage;
		mFullSize = fullSize;
	}

	/**
	 * Get the layout for the list state view. 
	 * 
	 * @return the layout
	 */
	public int getLayout() {
		return mLayout;
	}

	/**
	 * Get the view ID of the text view for setting messages (optional)
	 * 
	 * @return the message view, or 0 if not set
	 */
	public int getMessageView() {
		return mMessageView;
	}

	/**
	 * Get the default text to be set into the message view (optional)
	 * 
	 * @return the default message as provided at construction
	 */
	public String getDefaultMessage() {
		return mDefaultMessage;
	}

	/**
	 * Get whether the state layouts should fill the screen or not.
	 * 
	 * @return the fullSize setting
	 */
	public boolean isFullSize() {
		return mFullSize;
	}
}
