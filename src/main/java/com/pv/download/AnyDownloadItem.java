/*
 * Models one download that runs its transfer on its own thread and tracks its state, sizes,
 * progress and error details. Public calls such as start, pause, stop, remove and delete lock the
 * DownloadManager instance. The statistics getters and DownloadQueue use the same lock. start
 * hands the item to the manager, and startDownload spawns a thread whose run calls the subclass's
 * performSyncDownload. The subclass then reports back through handleDownloadCompleted or the error
 * handlers, which set the final state, fire manager events and end or start a notification.
 * Subclasses supply persistence, target-file details, streams and the completion step.
 */
package com.pv.download;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

public abstract class AnyDownloadItem implements Runnable {
	/**
	 * Values held in downloadState; only FAILURE makes getErrorCode and getErrorMessage return the
	 * stored error.
	 */
	public static final int PENDING=0;
	public static final int DOWNLOADING=1;
	public static final int PAUSED=2;
	public static final int ACQUIRING_LICENSE=3;
	public static final int COMPLETED=4;
	public static final int FAILURE=5;
	public static final int REMOVED=6;

	/**
	 * Type tags stored under KEY_DOWNLOAD_TYPE so DownloadQueue can choose the subclass when
	 * reloading.
	 */
	public static final int DOWNLOAD_HTTP=1;
	public static final int DOWNLOAD_DTCP_MOVE=2;

	protected static final int UPDATE_TIME=1000;
	/**
	 * Below this much elapsed time getEndTime and getDownloadRate return -1 rather than a figure
	 * from too short a sample.
	 */
	private static final int MIN_STATS_TIME_MS=1000;

	/**
	 * Preference key suffixes, appended to a per-item prefix as DownloadQueue does with
	 * KEY_DOWNLOAD_TYPE.
	 */
	public static final String KEY_NAME="name";
	public static final String KEY_FILE_NAME_DEST="fileNameDest";
	public static final String KEY_FILE_NAME_PART="fileNamePart";
	public static final String KEY_CATEGORY="category";
	public static final String KEY_TARGET_NAME="targetName";
	public static final String KEY_DOWNLOAD_STATE="downloadState";
	public static final String KEY_DOWNLOAD_TYPE="downloadType";
	public static final String KEY_CONTENT_TYPE="contentType";
	public static final String KEY_CONTENT_SIZE="contentSize";
	public static final String KEY_BYTES_READ="bytesRead";
	public static final String KEY_ERROR_CODE="errorCode";
	public static final String KEY_ERROR_MSG="errorMsg";

	public static final String KEY_URL="url";
	public static final String KEY_KEY="key";

	private static final String TAG = "DownloadItem";

	/**
	 * Back-reference set by DownloadQueue when the item is added and set to null when it is
	 * removed or dequeued.
	 */
	private DownloadQueue queue;
	/**
	 * The active download thread; run and handleDownloadCompleted compare it with the current
	 * thread, so a thread from an earlier start cannot finish or clear a newer one.
	 */
	protected Thread thread;
	protected DownloadManager downloadManager;

	protected String name;
	protected long contentSize;
	protected String contentType;
	protected int downloadState;
	protected long startTime;
	protected String key;
	protected int errorCode;
	protected String errorMsg;
	protected long bytesRead;
	/**
	 * Bytes already present when a download resumed; the rate and remaining-time figures subtract
	 * it so only this session's bytes count.
	 */
	protected long rangeOffset;
	protected long lastUpdate;

	protected AnyDownloadNotification notification;
	protected List<ProgressiveStream> streams;

	/**
	 * New download: the URL doubles as the name, the state is PENDING and no queue is set yet.
	 */
	public AnyDownloadItem(DownloadManager downloadManager, String url) {
		this.downloadManager = downloadManager;
		name = url;

		downloadState=PENDING;
	}

	/**
	 * Wraps a file already on disk as a COMPLETED item keyed by its absolute path; with a null
	 * file the state stays 0 (PENDING) and the key stays null.
	 */
	public AnyDownloadItem(DownloadManager downloadManager, DownloadQueue queue, File file) {
		this.downloadManager = downloadManager;
		this.queue = queue;

		if (file != null) {
			downloadState=COMPLETED;
			startTime=0;
			contentSize=file.length();
			contentType=null;
			key=file.getAbsolutePath();
		}
	}

	/**
	 * Only wires the manager and queue; the subclass must restore everything else from prefs under
	 * prefix.
	 */
	protected AnyDownloadItem(DownloadManager downloadManager, DownloadQueue queue,
			SharedPreferences prefs, String prefix) {
		this.downloadManager = downloadManager;
		this.queue = queue;
	}

	protected abstract boolean save(SharedPreferences.Editor editor, String prefix);
	protected abstract boolean downloadedFile(File file);


	public final void setQueue(DownloadQueue queue) {
		this.queue=queue;
	}

	public final DownloadQueue getQueue() {
		return queue;
	}

	/**
	 * Also true while DOWNLOADING once every byte has arrived, e.g. bytesRead 500 of contentSize
	 * 500, before the state changes to COMPLETED.
	 */
	public final boolean isCompleted() {
		return downloadState == AnyDownloadItem.COMPLETED ||
				(downloadState == AnyDownloadItem.DOWNLOADING && bytesRead == contentSize);
	}

	public final boolean isPaused() {
		return downloadState == AnyDownloadItem.PAUSED;
	}

	public final int getDownloadState(){
		return downloadState;
	}

	public final long getContentSize() {
		return contentSize;
	}

	public abstract URI getContentLocation(); 

	public abstract String getCategory();

	/**
	 * Drops the last extension: "clip.mp4" gives "clip", "a.b.c" gives "a.b", "name" is unchanged
	 * and ".hidden" gives "".
	 */
	public final String getTargetNameShort() {
		String name=getTargetName();
		if (name != null) {
			int pos=name.lastIndexOf(".");
			if (pos >= 0)
				name=name.substring(0, pos);
		} 
		return name;
	}

	public abstract String getTargetName();

	public abstract File getTargetFile();

	public abstract String getTargetBookmark();

	public abstract int getDownloadType();

	public final String getUniqueKey() {
		return key;
	}

	/**
	 * Moves a DOWNLOADING or PAUSED item to PAUSED, keeping its streams, and fires
	 * PROGRESS_PAUSED.
	 */
	public void pause() {
		synchronized (downloadManager) {
			stopDownload(true, true);
		}
	}

	public void stop() {
		synchronized (downloadManager) {
			downloadManager.stopDownload(this);
		}
	}

	/**
	 * Ignored while DOWNLOADING; without allowResume, size, type, byte count and streams are reset
	 * first, so the manager starts from zero.
	 */
	public void start(boolean allowResume) {
		synchronized (downloadManager) {
			if (downloadState == DOWNLOADING) {
				Log.w(TAG, "already downloading item");
				return;
			}

			if (!allowResume) 
				deleteCachedData();

			downloadManager.downloadItem(this, true);
		}
	}

	/**
	 * remove and delete differ only in the flag: delete also removes a completed item's file via
	 * deleteCompletedFile.
	 */
	public final void remove() {
		synchronized (downloadManager) {
			removeItem(false);
			downloadManager.removeItem(this);
		}
	}

	public final void delete() {
		synchronized (downloadManager) {
			removeItem(true);
			downloadManager.removeItem(this);
		}
	}

	public final boolean targetFileExists() {
		File file=getTargetFile();
		return file != null && file.exists();
	}

	/**
	 * Runs once per item; the state is captured before being overwritten with REMOVED because
	 * stopping and file deletion both depend on what it was.
	 */
	protected void removeItem(boolean deleteCompletedFiles) {
		if (downloadState != REMOVED) {
			int currentState=downloadState;

			// Stops silently: the state goes to PENDING, streams close and the thread is dropped,
			// then REMOVED replaces PENDING below.
			if (currentState == DOWNLOADING) 
				stopDownload(false, false);

			downloadState=REMOVED;
			deleteCachedData();

			if (currentState == COMPLETED && deleteCompletedFiles) 
				deleteCompletedFile();
		}
	}

	/**
	 * A notification left from an earlier attempt, such as the failure one, is cancelled before
	 * the new attempt.
	 */
	protected void startDownload(){  
		Thread downloadThread = new Thread(this);

		if (notification != null) {
			notification.cancel();
			notification=null;
		}

		// Assigned before start so the thread checks in run and handleDownloadCompleted see the
		// new thread as current.
		this.thread=downloadThread;
		downloadThread.start();
	}

	/**
	 * Any Throwable from the subclass, including runtime errors, is routed into
	 * handleDownloadError instead of ending the thread silently.
	 */
	public void run(){
		try {
			performSyncDownload();

		} catch (Throwable t) {
			Log.e(TAG, "unexpected download exception", t);
			handleDownloadError(t);
		}

		synchronized (downloadManager) {
			if (thread == Thread.currentThread()) 
				thread = null;
		}
	}

	protected abstract void performSyncDownload();

	/**
	 * Records the error only while DOWNLOADING, so errors after a pause, stop or removal are
	 * dropped; returning true tells the caller to go on to handleDownloadFailure.
	 */
	protected boolean handleError(int errCode, String errMessage) {
		if (downloadState == DOWNLOADING) {
			downloadState=FAILURE;
			errorCode=errCode;
			errorMsg=errMessage;

			downloadManager.fireEvent(this, errCode, errMessage);
			return true;
		} else
			return false;
	}

	/**
	 * paused=true keeps the streams so the download can resume; paused=false closes them and
	 * returns to PENDING. PROGRESS_STOPPED carries a Boolean that says whether the download had
	 * started.
	 */
	protected void stopDownload(boolean paused, boolean sendEvent) {
		synchronized (downloadManager) {
			if (downloadState == DOWNLOADING || downloadState == PAUSED) {
				Log.v(TAG, "stopDownload: "+key);

				// Must be read before startTime is zeroed below.
				boolean wasStarted=startTime != 0;

				downloadState=paused ? PAUSED : PENDING;
				if (!paused) 
					resetStreams();

				finalizeDownload();
				startTime=0;

				if (sendEvent) {
					if (paused) 
						downloadManager.fireEvent(this, DownloadListener.PROGRESS_PAUSED, null);
					else
						downloadManager.fireEvent(this, DownloadListener.PROGRESS_STOPPED, wasStarted);
				}
			}
		}
	}

	protected void finalizeDownload() {
		thread=null;
	}

	protected void deleteCachedData() {
		contentSize=-1;
		contentType=null;

		bytesRead=0;

		resetStreams();
	}

	/**
	 * Here this only closes the streams; subclasses may override it to remove the file itself.
	 */
	protected void deleteCompletedFile() {
		resetStreams();
	}

	protected boolean handleIOError(String msg, Throwable t) {
		return handleError(DownloadListener.ERROR_IO_ERROR,
				t == null ? msg : msg + ": " + t);
	}

	/**
	 * Logged as an error only while still DOWNLOADING, otherwise as an interruption; failure
	 * handling runs only if handleError accepted the error.
	 */
	protected void handleDownloadError(Throwable t) {
		if (downloadState == DOWNLOADING) 
			Log.e(TAG, "download error", t);
		else
			Log.v(TAG, "download interrupted: "+t);

		finalizeDownload();
		if (handleIOError("download error", t)) 
			handleDownloadFailure();
	}

	protected void handleDownloadError(String msg) {
		if (downloadState == DOWNLOADING) 
			Log.e(TAG, "download error: "+msg);
		else
			Log.v(TAG, "download interrupted: "+msg);

		finalizeDownload();
		if (handleIOError("download error: "+msg, null)) 
			handleDownloadFailure();
	}

	protected abstract boolean handleStreamsCompleted();

	/**
	 * Accepted only while DOWNLOADING and on the thread stored in thread; otherwise the completion
	 * is treated as an interruption and any notification ends with true.
	 */
	protected void handleDownloadCompleted() {
		synchronized (downloadManager) {
			if (downloadState== DOWNLOADING && thread==Thread.currentThread()) {
				Log.v(TAG, "download finished: "+key);

				finalizeDownload();

				// contentSize <= 0 means the size was unknown and is skipped; with size 1000 and
				// 900 bytes read the download fails.
				if (contentSize > 0 && bytesRead != contentSize) { // file size mismatch
					handleError(DownloadListener.ERROR_IO_ERROR, 
							"file size mismatch (read="+bytesRead+" size="+contentSize+
							"resume="+rangeOffset);
					handleDownloadFailure();
					if (notification != null) 
						downloadManager.endNotification(notification, true);

				} else {
					// The byte count becomes the final size, so an unknown size (-1) is filled in
					// here.
					contentSize=bytesRead;
					downloadManager.fireEvent(this, DownloadListener.PROGRESS_UPDATE, null);

					// On false the state is left unchanged and the notification ends with true; on
					// true the item becomes COMPLETED and the notification ends with false.
					boolean res=handleStreamsCompleted();
					if (!res) {
						if (notification != null) 
							downloadManager.endNotification(notification, true);
					} else {
						downloadState=COMPLETED;

						downloadManager.fireEvent(this, DownloadListener.PROGRESS_COMPLETE, null);
						if (notification != null) 
							downloadManager.endNotification(notification, false);
					}
				}
			} else {
				Log.w(TAG, "download interrupted");

				finalizeDownload();
				if (notification != null) 
					downloadManager.endNotification(notification, true);
			}
		}
	}

	/**
	 * Sets FAILURE and opens a notification only if none is showing, then fires PROGRESS_ERROR.
	 */
	protected void handleDownloadFailure() {
		Log.e(TAG, "download failed: "+key);

		finalizeDownload();
		downloadState=FAILURE;
		if (notification == null) 
			notification=downloadManager.startNotification(this, true);
		downloadManager.fireEvent(this, DownloadListener.PROGRESS_ERROR, null);
	}

	public abstract void overwrite();

	public int getErrorCode() {
		return downloadState==FAILURE ? errorCode : 0;
	}

	public String getErrorMessage() {
		return downloadState==FAILURE ? errorMsg : null;
	}

	/**
	 * Remaining milliseconds = elapsed * (total/done - 1), with both byte counts taken from
	 * rangeOffset: 10000 ms for 250 of 1000 bytes gives 10000*(4-1) = 30000. Returns -1 when not
	 * downloading, not started, of unknown size, with nothing read, under one second in, or with
	 * no bytes this session.
	 */
	public long getEndTime(){
		synchronized (downloadManager) {
			if (downloadState  != DOWNLOADING || startTime == 0 || contentSize <= 0 || bytesRead == 0) 
				return -1;

			long timeMS=System.currentTimeMillis() - startTime;
			if (timeMS < MIN_STATS_TIME_MS) 
				return -1;

			long bytesDone=bytesRead - rangeOffset;
			long bytesTotal=contentSize - rangeOffset;

			long res=bytesDone == 0 ? -1 :
				(long)((1.0f * timeMS) * ( (1.0f*bytesTotal)/bytesDone - 1.0));

				Log.e(TAG, "Time remaining: "+res);
				return res;
		}
	}

	public String getEndTimeStr(){ 
		long endTime=getEndTime();
		if (endTime == -1) 
			return null;

		// Rounded to whole seconds, then split: 3725 s becomes "1:02:05"; hours are not wrapped.
		endTime=Math.round(endTime / 1000.0f);

		int seconds=(int)(endTime%60);
		int minutes=(int)((endTime/60)%60);
		int hours=(int)((endTime/60)/60);

		return String.format("%d:%02d:%02d", hours, minutes, seconds);
	}  

	/**
	 * Bytes per second for this session: 600000 bytes over 3000 ms gives 600000*1000/3000 =
	 * 200000.
	 */
	public int getDownloadRate() {
		synchronized (downloadManager) {
			if (downloadState != DOWNLOADING || startTime == 0 || bytesRead == 0) 
				return -1;

			long timeMS=System.currentTimeMillis() - startTime;
			if (timeMS < MIN_STATS_TIME_MS) 
				return -1;

			return (int)(((bytesRead - rangeOffset) * 1000)/timeMS);
		}
	}

	/**
	 * 100 once COMPLETED, -1 when the size is unknown, otherwise a truncated percentage: 333 of
	 * 1000 bytes gives 33.
	 */
	public int getProgress() {
		synchronized (downloadManager) {
			return downloadState == COMPLETED ? 100 : 
				(contentSize <= 0 ? -1 : (int)(bytesRead*100/contentSize));
		}
	}

	public long getBytesDownloaded() {
		return bytesRead;
	}

	public final String getName() {
		return name;
	}

	public abstract ProgressiveStream getStream() throws IOException;

	/**
	 * Unregisters a stream when it closes; does nothing if no stream list exists.
	 */
	protected void streamClosed(ProgressiveStream stream) {
		synchronized (downloadManager) {
			if (streams != null) 
				streams.remove(stream);
		}
	}

	public int getStreamCount() {
		synchronized (downloadManager) {
			return streams == null ? 0 : streams.size();
		}
	}

	/**
	 * Closes every open stream and empties the list, keeping the list object itself.
	 */
	private void resetStreams() {
		if (streams != null) {
			for (ProgressiveStream stream : streams) 
				stream.close();
			streams.clear();
		}
	}
}
