package com.pv.twonky.mediacontrol;

import com.pv.util.TextUtils;

/**
 * List of supported object types.
 */
public enum ObjectType {
	AUDIO("Audio", "object.item.audioItem"), DIRECTORY("Directory", "object.container"), IMAGE("Image",
		"object.item.imageItem"), ITEM("Item", "object.item"), PLAYLIST("PlaylistDirectory",
		"object.container.playlistContainer"), RENDERER("Renderer", "renderer"), SERVER("Server",
		"server"), UNKNOWN("Unknown", "unknown"), VIDEO("Video", "object.item.videoItem"), FOLDER("Folder",
		"object.container.storageFolder"), MUSIC_ALBUM("Music Album", "object.container.album.musicAlbum"), MUSIC_ARTIST(
		"Music Artist Directory", "object.container.person.musicArtist"), PHOTO_ALBUM("Photo Album",
		"object.container.album.photoAlbum"), GENRE("Genre Directory", "object.container.genre");

	/**
	 * Gets the value of the type associated with the class name of an object.
	 * 
	 * @param upnpClass
	 *        the UPnP class of the object inspected
	 * @return the corresponding object type
	 */
	public static ObjectType fromUpnpClass(final String upnpClass) {
		// Prefix match, so the order of sOrdererTypes decides the result. ITEM must come after the
		// concrete item types, and DIRECTORY comes last because "object.container" prefixes every
		// container class. UNKNOWN is left out of the list and serves only as the fallback.
		if (!TextUtils.isEmpty(upnpClass)) for (final ObjectType i : sOrdererTypes)
			if (upnpClass.startsWith(i.mUpnpClass)) return i;
		return UNKNOWN;
	}

	/**
	 * Gets the object type for an object denoted by the string returned by MediaControl functions
	 * 
	 * @param pvType
	 *        a PV name that identify the UPnP class.
	 * @return the corresponding object type
	 */
	public static ObjectType fromString(final String pvType) {
		// Only types listed in sOrdererTypes can match, so "Unknown" falls through to the default
		// UNKNOWN.
		if (!TextUtils.isEmpty(pvType)) for (final ObjectType i : sOrdererTypes)
			if (pvType.equals(i.mPvType)) return i;
		return UNKNOWN;
	}

	/** Lookup order: more specific UPnP classes come before their prefixes. */
	private static final ObjectType[] sOrdererTypes = {
		RENDERER, SERVER,
		AUDIO, IMAGE, VIDEO, ITEM,
		MUSIC_ALBUM, PHOTO_ALBUM, MUSIC_ARTIST, GENRE,
		FOLDER, PLAYLIST, DIRECTORY,
	};

	private final String mPvType;

	private final String mUpnpClass;

	/**
	 * Creates a type enum.
	 * 
	 * @param pvType
	 *        the corresponding string used to identify the type.
	 * @param upnpClass
	 *        the UPnP class associate with this type
	 */
	ObjectType(final String pvType, final String upnpClass) {
		mPvType = pvType;
		mUpnpClass = upnpClass;
	}

	/**
	 * Gets the UPnP class name associated with this object type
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
