package com.pv.download.dtcpmove;

import android.util.Log;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.util.ThreadUtils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * One DTCP move of a server object to this device, over the DTCP move download calls of the
 * DMS control point on a context of its own: init, start, the status polled while it runs, and
 * finish, which completes the move once the copy has been checked.
 */
public class DtcpMoveSession {

	private static final String TAG = "DtcpMoveSession";
	/**
	 * Marks "no native context"; createContext() returning it means failure.
	 */
	private static final int NO_CONTEXT = Integer.MIN_VALUE;
	private static final int POLL_MS = 500;

	private final String bookmark;
	private final String targetName;
	private int context = NO_CONTEXT;
	private URI source;
	private String contentType;
	private String targetDest;
	private String finalBookmark;
	private long size = -1;
	private long position;
	/**
	 * PREPARING until the first status is read.
	 */
	private int status = tm_dms_cp_j.FT_TRANSFER_STATUS_PREPARING;
	/**
	 * Volatile so that cancel() on another thread stops the polling loop without waiting for the
	 * lock.
	 */
	private volatile boolean cancelled;

	/**
	 * @param bookmark the bookmark of the object to move
	 * @param targetName the name to show for it; null takes the name of the file it lands in
	 */
	public DtcpMoveSession(String bookmark, String targetName) {
		this.bookmark = bookmark;
		this.targetName = targetName;
	}

	/**
	 * The bookmark of the source object, which identifies the move.
	 */
	public String getId() {
		return bookmark;
	}

	public String getBookmark() {
		return bookmark;
	}

	/**
	 * The URL of the source's resource, known after init().
	 */
	public URI getSource() {
		return source;
	}

	public String getContentType() {
		return contentType;
	}

	public String getTargetDest() {
		return targetDest;
	}

	public String getTargetName() {
		if (targetName == null && targetDest != null)
			return targetDest.substring(targetDest.lastIndexOf('/') + 1);
		return targetName;
	}

	public synchronized long getDownloadSize() {
		return size;
	}

	public synchronized long getDownloadPosition() {
		return position;
	}

	/**
	 * Reads the source's resource and prepares the move; the native side names the file the
	 * object lands in.
	 */
	public synchronized boolean init() {
		// If the source cannot be read, source and contentType stay null; the move is still
		// prepared.
		readSource();

		context = tm_dms_cp_j.createContext();
		if (context == NO_CONTEXT)
			return false;

		tm_string_class_j path = new tm_string_class_j(null);
		tm_int32_class_j handle = new tm_int32_class_j(0);
		if (!MediaControlResult.check(tm_dms_cp_j.tm_dmscp_go_bookmark_jni(context, bookmark))
				|| !MediaControlResult.check(tm_dms_cp_j.tm_dmscp_dtcp_move_download_init_jni(context, path, handle))
				|| path.Value == null) {
			Log.e(TAG, "init failed for " + bookmark);
			release();
			return false;
		}
		targetDest = path.Value;
		return true;
	}

	private void readSource() {
		ServerContext server = MediaControl.createServerContext();
		if (server == null)
			return;
		try {
			if (server.goBookmark(Bookmark.toBookmark(bookmark))) {
				contentType = server.extractMetadata(MediaResource.RESOURCE_MIME_TYPE, 0);
				String url = server.extractMetadata(MediaResource.RESOURCE_URI, 0);
				if (url != null)
					source = new URI(url);
			}
		} catch (URISyntaxException e) {
			Log.w(TAG, "invalid resource url: " + e.getMessage());
		} finally {
			server.close();
		}
	}

	/**
	 * Reads the progress of the move; false when it cannot be read or the move failed or was
	 * cancelled.
	 */
	public synchronized boolean update() {
		if (context == NO_CONTEXT)
			return false;

		tm_int64_class_j done = new tm_int64_class_j(0);
		tm_int64_class_j total = new tm_int64_class_j(0);
		tm_int32_class_j state = new tm_int32_class_j(0);
		if (!MediaControlResult.check(tm_dms_cp_j.tm_dmscp_dtcp_move_download_status_jni(context, done, total, state)))
			return false;

		position = done.Value;
		size = total.Value;
		status = state.Value;
		return status != tm_dms_cp_j.FT_TRANSFER_STATUS_FAILED
				&& status != tm_dms_cp_j.FT_TRANSFER_STATUS_CANCELLED;
	}

	/**
	 * Runs the move and returns when it has ended: true if all of it arrived. The context is
	 * released unless it did.
	 */
	public boolean start() {
		boolean completed = false;
		try {
			int ctx;
			// Only the read of the context is locked; the native start runs without the lock, so
			// cancel() can get in while start is in progress.
			synchronized (this) {
				ctx = context;
			}
			if (ctx == NO_CONTEXT || cancelled
					|| !MediaControlResult.check(tm_dms_cp_j.tm_dmscp_dtcp_move_download_start_jni(ctx)))
				return false;

			// update() takes the lock for each poll and the sleep runs without it, so cancel() can
			// act between polls.
			while (!cancelled && update()) {
				synchronized (this) {
					if (status == tm_dms_cp_j.FT_TRANSFER_STATUS_COMPLETED) {
						completed = true;
						return true;
					}
				}
				ThreadUtils.sleep(POLL_MS);
			}
			return false;
		} finally {
			// A completed move keeps its context for the finish call in getFinalBookmark().
			if (!completed) {
				synchronized (this) {
					release();
				}
			}
		}
	}

	public void cancel() {
		// The flag is set before the lock is taken, so the loop stops even while an update holds
		// the lock.
		cancelled = true;
		synchronized (this) {
			if (context != NO_CONTEXT)
				tm_dms_cp_j.tm_dmscp_dtcp_move_download_cancel_jni(context);
		}
	}

	/**
	 * Finishes the move, which the caller does once it has checked the copy, and returns the
	 * bookmark the local server gives the moved file.
	 */
	public String getFinalBookmark() {
		synchronized (this) {
			if (context != NO_CONTEXT) {
				// If finish fails, the context is released and no bookmark is looked up.
				if (!MediaControlResult.check(tm_dms_cp_j.tm_dmscp_dtcp_move_download_finish_jni(context))) {
					Log.e(TAG, "finish failed for " + bookmark);
					release();
					return null;
				}
				// The context is gone after this, so a second call skips finish and returns the
				// cached bookmark.
				release();
			}
		}

		// The lookup is cached and needs the destination path that init() returned.
		if (finalBookmark == null && targetDest != null) {
			tm_string_class_j result = new tm_string_class_j(null);
			if (MediaControlResult.check(tm_dms_cp_j.tm_dmscp_get_bookmark_for_local_file_jni(targetDest, result)))
				finalBookmark = result.Value;
		}
		return finalBookmark;
	}

	private void release() {
		// Releasing twice does nothing.
		if (context != NO_CONTEXT) {
			tm_dms_cp_j.deleteContext(context);
			context = NO_CONTEXT;
		}
	}

	/**
	 * Deletes an object from its server.
	 */
	public static boolean deleteObject(String bookmark) {
		if (bookmark == null)
			return false;
		ServerContext server = MediaControl.createServerContext();
		if (server == null)
			return false;
		try {
			return server.goBookmark(Bookmark.toBookmark(bookmark)) && server.deleteObject();
		} finally {
			server.close();
		}
	}

	/**
	 * Finds a moved object by its title on this device's own media server, where moved objects
	 * land; null if it is not there.
	 */
	public static String resolveTargetBookmark(String title) {
		ServerContext server = MediaControl.createServerContext();
		if (server == null)
			return null;
		try {
			// A new context lists the servers; the local one reports IS_LOCAL_DEVICE as "true".
			for (int i = server.getCount() - 1; i >= 0; i--) {
				if (!server.goIndex(i) || !"true".equals(server.extractMetadata(DeviceMetadata.IS_LOCAL_DEVICE, 0)))
					continue;

				// The first match of the title search is taken, even when several objects share
				// the title.
				if (server.goDirectory() && server.searchLevel("title=" + title)
						&& server.getCount() > 0 && server.goIndex(0)) {
					Bookmark found = server.getBookmark();
					return found != null ? found.toString() : null;
				}
				return null;
			}
			return null;
		} finally {
			server.close();
		}
	}
}
