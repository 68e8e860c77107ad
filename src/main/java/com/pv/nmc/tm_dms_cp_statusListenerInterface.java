package com.pv.nmc;

/** <p>Receives event notifications from the DMS CP.</p>
 * @see tm_dms_cp_j#tm_dmscp_register_callback_j
 */

public interface tm_dms_cp_statusListenerInterface
{

	/**
	 * Event codes passed as nEventType. 3 is not a single bit, so the codes are distinct values to
	 * compare with ==, not flags to combine.
	 */
	public static final int UPDATED 	    = 0x01;
	public static final int CONTACT_LOST    = 0x02;
	public static final int CONTAINER_UPDATED = 0x03;
	public static final int DETECTED        = 0x04;
	public static final int OFFLINE_LOADED  = 0x08;

	
	/**
	 * @param nContext DMS context value.
	 * @param nEventType Type of event receives the information by the DMS Cp.
	 * @param strCurrentPositionBookmark Bookmark of the DMS.
	 */
	void statusCallback(int nContext, int nEventType, String strCurrentPositionBookmark);
}
