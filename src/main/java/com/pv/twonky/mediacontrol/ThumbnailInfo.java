package com.pv.twonky.mediacontrol;

/**
 * The thumbnail chosen for a device or item: its URL, the size of the original image and the size
 * it is scaled to.
 */
public class ThumbnailInfo {
	/**
	 * Values are kept exactly as passed. The constructor checks nothing, so a null URL or zero or
	 * negative sizes are stored as given.
	 */
	public final String url;
	public final int originalWidth;
	public final int originalHeight;
	public final int scaledWidth;
	public final int scaledHeight;

	public ThumbnailInfo(String url, int originalWidth, int originalHeight, int scaledWidth, int scaledHeight) {
		this.url = url;
		this.originalWidth = originalWidth;
		this.originalHeight = originalHeight;
		this.scaledWidth = scaledWidth;
		this.scaledHeight = scaledHeight;
	}

	@Override
	public String toString() {
		return url + " (" + originalWidth + "x" + originalHeight + " -> " + scaledWidth + "x" + scaledHeight + ")";
	}
}
