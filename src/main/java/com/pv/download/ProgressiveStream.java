/*
 * Reads a download's file through a RandomAccessFile while the file may still be growing, and
 * guards each file operation with one ReentrantLock. While the stream is partial, read caps each
 * request at the bytes already on disk, so callers only get data that has been written. EOF is set
 * when a read returns -1 or the file pointer reaches the known content length.
 * switchToCompletedFile reopens the finished file at the same position and clears partial.
 * lockStream and unlockStream let callers hold that same lock across several calls.
 */
package com.pv.download;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

public class ProgressiveStream {
	private static final String TAG = "ProgressiveStream";
	private ReentrantLock lock = new ReentrantLock();
	private RandomAccessFile raf;
	
	private boolean eof;
	private boolean closed;
	private boolean partial;
	private long length;
	private File file;
	private AnyDownloadItem item;
	
	public ProgressiveStream(AnyDownloadItem item, File file, boolean partial) throws IOException {
		this.item = item;
		this.file = file;
		this.partial = partial;
		this.length = item.getContentSize();
		// A content size of 0 is stored as -1. read treats -1 as an unknown length, so EOF then
		// comes only from a read that returns -1.
		if (this.length == 0)
			this.length = -1L;
		
		init();
	}
	
	private void init() throws IOException {
		raf = new RandomAccessFile(file, "r");
	}
	
	public AnyDownloadItem getItem() {
		return item;
	}
	
	public boolean isComplete() {
		return !partial;
	}
	
	public boolean isPaused() {
		return item.isPaused();
	}
	
	public boolean didFail() {
		// Once closed this always reports failure; otherwise any download state other than 1 or 4
		// counts as failed.
		if (!closed) {
			int state = item.getDownloadState();
			return !(state == 1 || state == 4);
		}
		else
			return true;
	}
	
	public long length() {
		return length;
	}
	
	public boolean eof() {
		return (eof || closed);
	}
	
	public long available() throws IOException {
		lock.lock();
		try {
			if (closed)
				throw new IOException("stream is closed");
            long length = raf.length(); // partial file length
            long position = raf.getFilePointer();
            // This is measured against the file's current length, so for a partial file it counts
            // only bytes written so far; 5000 bytes on disk with the pointer at 3000 gives 2000.
            return length - position;
		}
		finally {
			lock.unlock();
		}
	}
	
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		if (eof)
			return -1;
		lock.lock();
		try {
			if (closed)
				throw new IOException("stream is closed");
			// The lock is reentrant, so calling available while already holding it does not block.
			long available = available();
            // This clamps the request to what is on disk, so a reader of a growing file that has
            // caught up asks for 0 bytes instead of running past the written data.
            if (partial && length > available)
            	length = (int)available;
			int read = raf.read(buffer, offset, length);
			if (read == -1 || (this.length != -1 && this.length == raf.getFilePointer())) {
				Log.v(TAG, "EOF");
				eof = true;
			}
			return read;
		}
		finally {
			lock.unlock();
		}
	}
	
	public int seek(int n) throws IOException {
		if (n < 0) {
			throw new IOException("negative seek not supported");
		}
		if (n == 0) {
			return 0;
		}
		lock.lock();
		try {
			if (closed)
				throw new IOException("stream is closed");
			
			long available = available();
            // A skip larger than the written bytes is cut down to them, so the returned count can
            // be smaller than n.
            if (n > available)
            	n = (int)available;
            
			int skipped = raf.skipBytes(n);
			return skipped;
		}
		finally {
			lock.unlock();
		}
	}
	
	public void close() {
		lock.lock();
		try {
			closed = true;
			if (raf != null) {
				try {raf.close();} catch (IOException e) {}
				raf = null;
			}
			item.streamClosed(this);
		}
		finally {
			lock.unlock();
		}
	}
	
	public long position() throws IOException {
		lock.lock();
		try {
			if (closed)
				throw new IOException("stream is closed");
			return raf.getFilePointer();
		}
		finally {
			lock.unlock();
		}
	}
	
	public void lockStream() {
		lock.lock();
	}
	
	public void unlockStream() {
		lock.unlock();
	}
	
	/**
	 * Keeps the reader's position across the file swap. For example, a position of 4096 with
	 * newLength 4096 marks EOF at once. If reopening or seeking throws, the stream is closed
	 * instead.
	 */
	public void switchToCompletedFile(File file, long newLength) {
		if (closed)
			return;
		
		Log.v(TAG, "switching to completed file (size=" + newLength + ")");
		try {
			long position = raf.getFilePointer();
			partial = false;
			this.file = file;
			length = newLength;
			raf.close();
			raf = null;
			init();
			raf.seek(position);
			if (!eof) {
				eof = (position == newLength);
				if (eof) {
					Log.v(TAG, "EOF");
				}
			}
		} catch (IOException e) {
			close();
			return;
		}
	}
}
