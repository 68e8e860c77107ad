package com.wd.util;

import android.graphics.Bitmap;

/**
 * Holds what ffmpeg's native frame grab hands back: the native code sets the bitmap field, so its
 * name and type stay as they are.
 */
public class JniReturn {

	/**
	 * Null by default, until the native grab fills it.
	 */
	public Bitmap bitmap;
}
