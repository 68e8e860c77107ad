package com.pv.twonky.filetransfer;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.types.tm_int32_class_j;
import com.pv.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The request-based file transfers of the DMS control point (tm_dmscp_filetransfer_*): uploads of
 * local files to a server and downloads of server items to local files, which run on their own
 * and are identified by a request id.
 */
public class FileTransfers {
	private static final String TAG = "FileTransfers";

	private static final FileTransferQueue sQueue = new FileTransferQueue();

	public static FileTransferQueue getFileTransferQueue() {
		return sQueue;
	}

	/** The transfers started here and not yet canceled. */
	public static class FileTransferQueue {
		/**
		 * The insertion order is kept, so closeAll cancels in start order. Being a set, the same
		 * id is never tracked twice.
		 */
		private final Set<Integer> mRequests = new LinkedHashSet<Integer>();

		FileTransferQueue() {
		}

		/**
		 * Starts uploading a local file into the server container of the bookmark.
		 * 
		 * @return the request id, or -1 if the transfer could not be started
		 */
		public int upload(String bookmark, String filePath, String description, String contentType) {
			// Preset to -1. On failure, track() returns -1 from the result code, whatever the
			// holder holds.
			tm_int32_class_j requestId = new tm_int32_class_j(-1);
			return track(tm_dms_cp_j.tm_dmscp_filetransfer_upload_jni(requestId, bookmark, filePath, description, contentType), requestId);
		}

		/**
		 * Starts downloading the server item of the bookmark into a local file.
		 * 
		 * @return the request id, or -1 if the transfer could not be started
		 */
		public int download(String bookmark, String filePath, String description) {
			tm_int32_class_j requestId = new tm_int32_class_j(-1);
			return track(tm_dms_cp_j.tm_dmscp_filetransfer_download_jni(requestId, bookmark, filePath, description), requestId);
		}

		/**
		 * The id is tracked only when the native call returned 0. This is synchronized because
		 * upload and download may run on different threads.
		 */
		private synchronized int track(int result, tm_int32_class_j requestId) {
			if (result != 0) {
				return -1;
			}
			mRequests.add(requestId.Value);
			return requestId.Value;
		}

		/** Cancels one transfer of this queue; returns whether the native cancel succeeded. */
		public boolean cancel(int requestId) {
			synchronized (this) {
				// Ids not started here, or already canceled, return false without a native call.
				// The id is untracked even if the native cancel then fails.
				if (!mRequests.remove(requestId)) {
					return false;
				}
			}
			// The native cancel runs outside the lock, so a slow cancel does not block other queue
			// calls.
			return tm_dms_cp_j.tm_dmscp_filetransfer_cancel_jni(requestId) == 0;
		}

		/** Cancels every transfer of this queue. */
		public void closeAll() {
			List<Integer> requests;
			synchronized (this) {
				requests = new ArrayList<Integer>(mRequests);
				// Cleared before cancelling, so a concurrent cancel() of the same id returns false
				// instead of cancelling twice. Failures are only logged.
				mRequests.clear();
			}
			for (int requestId : requests) {
				int result = tm_dms_cp_j.tm_dmscp_filetransfer_cancel_jni(requestId);
				if (result != 0) {
					Log.w(TAG, "Could not cancel file transfer " + requestId + ": " + result);
				}
			}
		}
	}
}
