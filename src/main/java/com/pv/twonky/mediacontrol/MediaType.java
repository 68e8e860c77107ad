package com.pv.twonky.mediacontrol;

import com.pv.util.TextUtils;

/**
 * List of supported media types.
 */
public enum MediaType {
	/**
	 * The codes are 1, 2, 4 and 8 for the single types and 255 for PLAYLIST. UNKNOWN has an empty
	 * UPnP class.
	 */
	AUDIO(1, "Audio", "object.item.audioItem"), VIDEO(4, "Video", "object.item.videoItem"), IMAGE(2, "Image",
		"object.item.imageItem"), UNKNOWN(8, "Unknown", ""), PLAYLIST(255, "Playlist", "object.container.playlistContainer");

	/**
	 * Gets the value of the type for a playlist denoted by its mUpnpClass string
	 * 
	 * @param upnpClass
	 *        the UPnP class of the playlit inspected
	 * @return the corresponding media type
	 */
	public static MediaType fromUpnpClass(final String upnpClass) {
		// Values are scanned in declaration order with a prefix match. UNKNOWN's empty class
		// is skipped, so any class that matches no other type gives UNKNOWN.
		if (!TextUtils.isEmpty(upnpClass)) for (final MediaType i : values())
			if (!TextUtils.isEmpty(i.mUpnpClass) && upnpClass.startsWith(i.mUpnpClass)) return i;
		return UNKNOWN;
	}

	/**
	 * Gets the value of the type for a playlist denoted by its type name as returned by MediaControl functions
	 * 
	 * @param pvType
	 *        a PV name that identify the UPnP class.
	 * @return the corresponding media type
	 */
	public static MediaType fromString(final String pvType) {
		// Exact, case-sensitive match on the display name; an empty or null input gives UNKNOWN.
		if (!TextUtils.isEmpty(pvType)) for (final MediaType i : values())
			if (pvType.equals(i.mPvType)) return i;
		return UNKNOWN;
	}

	private final int mPlaylistType;

	private final String mPvType;

	private final String mUpnpClass;

	/**
	 * Creates a type enum.
	 * 
	 * @param playlistType
	 *        the code to pass to MediaControl interface
	 * @param pvType
	 *        a descriptive string associated with this type
	 * @param upnpClass
	 *        the UPnP class associate with this type
	 */
	MediaType(final int playlistType, final String pvType, final String upnpClass) {
		mPlaylistType = playlistType;
		mPvType = pvType;
		mUpnpClass = upnpClass;
	}

	/**
	 * Gets the playlist type code used by the MediaControl instance.
	 * 
	 * @return the playlist int code.
	 */
	public int getCode() {
		return mPlaylistType;
	}

	/**
	 * Gets the UPnP class name associated with the type of playlist requested
	 * 
	 * @return the UPnP class name
	 */
	public String toUpnpClass() {
		return mUpnpClass;
	}

	@Override
	public String toString() {
		return mPvType;
	}
}
