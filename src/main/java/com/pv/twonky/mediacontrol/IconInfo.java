package com.pv.twonky.mediacontrol;

/**
 * Description of a device icon.
 */
public class IconInfo {
	public final int width;
	public final int height;
	public final String mimeType;
	/** Absolute URL of the icon. */
	public final String url;

	public IconInfo(int width, int height, String mimeType, String url) {
		this.width = width;
		this.height = height;
		this.mimeType = mimeType;
		this.url = url;
	}

	@Override
	public String toString() {
		// A 48 by 48 PNG prints as its url followed by " (image/png, 48x48)".
		return url + " (" + mimeType + ", " + width + "x" + height + ")";
	}
}
