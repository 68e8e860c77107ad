package com.pv.download;

import android.webkit.MimeTypeMap;

/**
 * Media type checks by file name.
 */
public class MimeType {
	private MimeType() {
	}

	/**
	 * Returns the audio, video or image MIME type that the extension of path stands for, or null
	 * when the file is not media.
	 */
	public static String checkForMedia(String path) {
		if (path == null)
			return null;

		int dot=path.lastIndexOf('.');
		// A dot inside a folder name, as in "a.b/file", is not an extension.
		if (dot < 0 || dot < path.lastIndexOf('/'))
			return null;

		// The extension is lower-cased, so "CLIP.MP4" finds the same type as "clip.mp4".
		String type=MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot+1).toLowerCase());
		if (type != null && (type.startsWith("audio/") || type.startsWith("video/") || type.startsWith("image/")))
			return type;
		return null;
	}
}
