package com.pv.twonky.mediacontrol;

/**
 * Decides whether a request of a context goes on after it timed out.
 * 
 * @see ServerContext#setProgressListener(ProgressListener, int)
 */
public interface ProgressListener {
	/**
	 * @param abortConn the connection of the request
	 * @return true to keep waiting, false to abort the request
	 */
	boolean onTimeout(int abortConn);
}
