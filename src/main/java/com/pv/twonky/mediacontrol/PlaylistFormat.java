package com.pv.twonky.mediacontrol;

/**
 * Playlist formats for uploading playlists and for exporting and importing a renderer queue.
 */
public enum PlaylistFormat {
	/** Windows Media playlist (tm_dms_cp_j.PLAYLIST_FORMAT_WPL). */
	WPL(0);

	/** Code passed to the native layer. */
	final int mCode;

	PlaylistFormat(int code) {
		// RendererContextImpl reads mCode directly when it exports or imports a queue.
		mCode = code;
	}
}
