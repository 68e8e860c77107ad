/*
 * Loads the native android_ffmpeg library on first use and runs its frame extraction under the
 * static m_locker, so calls from every instance run one at a time.
 */
package com.wd.util;

public class ffmpeg {

	static
	{
		System.loadLibrary("android_ffmpeg");
	}

	public static Object m_locker = new Object();

    public int	getFrameFromMovie(int cmdcode,String sdcardpath, String theurl, JniReturn returnData, int startFrame, int frameCount,int dst_h)
	{
		int rval = -1;
		synchronized (m_locker) {
			rval = _getFrameFromMovie(cmdcode,sdcardpath, theurl, returnData, startFrame, frameCount,dst_h,0);
		}
		return rval;
	}

    private native int _getFrameFromMovie(int cmdcode,String sdcardpath, String theurl, JniReturn returnData, int startFrame, int frameCount,int dst_h,int dst_w);
}
