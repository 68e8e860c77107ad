package com.pv.twonky.localrenderer.android;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads the orientation of an image file from its EXIF data; ExifInterface is touched only
 * through this class, so it is loaded only where it is used.
 */
public class ExifInterfaceWrapper {
	private ExifInterface mExif;

	public ExifInterfaceWrapper(String filename) throws IOException {
		mExif = new ExifInterface(filename);
	}

	/**
	 * Returns the clockwise rotation in degrees that shows the image upright: 90, 180 or 270, and
	 * 0 for an upright image or one without orientation data.
	 */
	public int GetRotationAmount() {
		// A missing orientation tag reads as ORIENTATION_NORMAL and so gives 0.
		int orientation = mExif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		// Mirrored orientations and unknown values also give 0; only pure rotations are reported.
		default:
			return 0;
		}
	}
}
