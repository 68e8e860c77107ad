package com.pv.nmc;

/** <p>Receives event notifications from the DMR CP.</p>
 * @see tm_dmr_cp_j#tm_dmrcp_register_callback_j
 */
public interface tm_dmr_cp_statusListenerInterface
{
	/**
	 * Event codes passed as nEventType to statusCallback. Like the DMS CP codes they are distinct
	 * values, not flags; the device events keep the DMS CP values.
	 */
	public static final int CONTACT_LOST             = 0x02;
	/**
	 * Codes are compared with ==, never bit-tested. ERROR_STATUS_CHANGED (0x11) shares the 0x10
	 * bit with STATUS_CHANGED, so a mask test would confuse the two.
	 */
	public static final int DETECTED                 = 0x04;
	public static final int OFFLINE_LOADED           = 0x08;
	/** The device property RendererContext.STATUS ("DmrPropStatus") changed. */
	public static final int STATUS_CHANGED           = 0x10;
	public static final int ERROR_STATUS_CHANGED     = 0x11;
	/** New transport state of the renderer. */
	public static final int PLAYING                  = 0x20;
	/**
	 * The transport states form the 0x2x group. One event carries exactly one state, so 0x20 to
	 * 0x26 are alternatives, never a combination.
	 */
	public static final int STOPPED                  = 0x21;
	public static final int PAUSED_PLAYBACK          = 0x22;
	public static final int TRANSITIONING            = 0x23;
	public static final int NO_MEDIA_PRESENT         = 0x24;
	public static final int RECORDING                = 0x25;
	public static final int PAUSED_RECORDING         = 0x26;
	/** Rendering control changes. */
	public static final int VOLUME_CHANGED           = 0x30;
	/**
	 * The rendering-control changes form the 0x3x group. The event carries only the code, not the
	 * new value.
	 */
	public static final int MUTE_CHANGED             = 0x31;
	public static final int LOUDNESS_CHANGED         = 0x32;
	public static final int BRIGHTNESS_CHANGED       = 0x33;
	public static final int CONTRAST_CHANGED         = 0x34;
	/** Changes of the current media. */
	public static final int METADATA_CHANGED         = 0x40;
	/**
	 * The media changes form the 0x4x group.
	 */
	public static final int DURATION_CHANGED         = 0x41;
	public static final int AVAILABLE_ACTIONS_CHANGED = 0x42;
	public static final int PARENTAL_RATING_CHANGED  = 0x43;

	/**
	 * Event codes passed as nEventType to queueCallback, with the meaning of nIndex and nValue.
	 */
	public static final int QUEUE_CLEARED               = 0x100; // -, -
	/**
	 * Queue codes start at 0x100, so they can never collide with the status codes above, which all
	 * lie below 0x100.
	 */
	public static final int QUEUE_ITEM_ADDED            = 0x101; // index, number of items after it
	/**
	 * The order is destination then source, the reverse of the usual (from, to) order.
	 */
	public static final int QUEUE_ITEM_MOVED            = 0x102; // destination index, source index
	public static final int QUEUE_ITEM_REMOVED          = 0x103; // index, number of items after it
	public static final int QUEUE_ITEM_NOT_SUPPORTED    = 0x104; // index, items remaining
	public static final int QUEUE_ITEM_PLAYBACK_FAILED  = 0x105; // index, items remaining
	public static final int QUEUE_ITEM_PRELOAD_STARTED  = 0x106; // index, items remaining
	public static final int QUEUE_ITEM_PRELOAD_FINISHED = 0x107; // index, items remaining
	public static final int QUEUE_ITEM_PRELOAD_FAILED   = 0x108; // index, items remaining
	public static final int QUEUE_PLAYING               = 0x109; // index, items remaining
	/**
	 * Here nIndex is a count, not a position, and nValue is unused.
	 */
	public static final int QUEUE_SHUFFLED              = 0x10A; // item count, -
	public static final int QUEUE_STOPPED               = 0x10B; // -, -
	/**
	 * nIndex counts missed notifications, not a queue position.
	 */
	public static final int QUEUE_OUT_OF_SYNC           = 0x10C; // number of missed notifications, -
	public static final int QUEUE_THIRD_PARTY_STOP      = 0x10D; // index, items remaining

	/**
	 * @param nContext DMR context value.
	 * @param nEventType One of the event codes above.
	 * @param strRendererBookmark Bookmark of the renderer the event is about.
	 */
	void statusCallback(int nContext, int nEventType, String strRendererBookmark);

	/**
	 * @param nContext DMR context value.
	 * @param nEventType One of the QUEUE_* codes.
	 * @param nIndex First value of the event, see the codes.
	 * @param nValue Second value of the event, see the codes.
	 */
	void queueCallback(int nContext, int nEventType, int nIndex, int nValue);
}
