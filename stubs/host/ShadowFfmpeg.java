package host;

import com.wd.util.JniReturn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library "android_ffmpeg" behind com.wd.util.ffmpeg, which grabs a frame
 * of a video at a URL into a bitmap. Robolectric loads it as a shadow (robolectric.properties
 * names it, and com.wd.util as instrumented, so that System.loadLibrary does nothing). No video
 * decoder is here: the native call reports failure (-1, no frame, JniReturn left empty), as the
 * library does for a video it cannot read, and the callers show their own placeholders.
 */
@Implements(className = "com.wd.util.ffmpeg", isInAndroidSdk = false)
public class ShadowFfmpeg {

	@Implementation
	protected int _getFrameFromMovie(int cmdcode, String sdcardpath, String theurl, JniReturn returnData,
			int startFrame, int frameCount, int dst_h, int dst_w) {
		System.out.println("ShadowFfmpeg: no frame from " + theurl);
		return -1;
	}
}
