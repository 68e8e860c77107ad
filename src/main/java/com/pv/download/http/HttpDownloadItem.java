/*
 * Downloads one URL for the DownloadManager into a ".part" file beside its target, which
 * handleStreamsCompleted renames over the target. performSyncDownload runs on the item's thread:
 * it checks and prepares under the manager's lock, waits for the server's answer outside it, then
 * copies in 16 KB chunks and takes the lock after each chunk to see whether the item was stopped
 * or given to another thread meanwhile. Items come from a URL, from a finished file on disk, or
 * from saved preferences, which hold the fields save writes. Streams from getStream read the
 * partial file and switch to the target after the rename.
 */
package com.pv.download.http;

import android.content.SharedPreferences;
import android.util.Log;

import com.pv.download.AnyDownloadItem;
import com.pv.download.DownloadListener;
import com.pv.download.DownloadManager;
import com.pv.download.DownloadQueue;
import com.pv.download.ProgressiveStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads a URL with HTTP GET into a partial file beside the target, which is renamed to the
 * target when the download is complete. A stopped or paused download resumes with a range
 * request from the end of the partial file.
 */
public class HttpDownloadItem extends AnyDownloadItem {

	private static final String TAG = "HttpDownloadItem";
	private static final String PART=".part";
	private static final int TIMEOUT_MS=30000;
	private static final int BUFFER_SIZE=16*1024;

	private URI contentLocation;
	private String targetName;
	private String category;
	private File fileNameDest;
	private File fileNamePart;
	private boolean overwriteConfirmed;
	private HttpURLConnection connection;

	/**
	 * HttpDownloadItem live constructor; the URL is the item's unique key.
	 * @param targetName the file name; null takes the last segment of the URL path
	 */
	public HttpDownloadItem(DownloadManager downloadManager, URI uri, String targetName, String category) {
		super(downloadManager, uri.toString());
		this.contentLocation = uri;
		this.targetName = targetName;
		this.category = category;
		this.key = uri.toString();

		// Listeners hear of the item as pending before addNewItem decides whether to queue it, so
		// a duplicate URL gets this event and then an error event.
		this.downloadManager.fireEvent(this, DownloadListener.PROGRESS_PENDING, null);
	}

	/**
	 * HttpDownloadItem completed download constructor
	 */
	public HttpDownloadItem(DownloadManager downloadManager, DownloadQueue queue, File file) {
		super(downloadManager, queue, file);
		// A null file leaves targetName and fileNameDest unset, so getTargetName and getTargetFile
		// return null.
		if (file == null) {
			return;
		}
		targetName = file.getName();
		fileNameDest = file;
	}

	public HttpDownloadItem(DownloadManager downloadManager, DownloadQueue queue, SharedPreferences prefs, String prefix) {
		super(downloadManager, queue, prefs, prefix);
		name = prefs.getString(prefix + KEY_NAME, null);
		category = prefs.getString(prefix + KEY_CATEGORY, null);
		key = prefs.getString(prefix + KEY_KEY, null);
		// An entry without a saved state loads as REMOVED, not as pending.
		downloadState = prefs.getInt(prefix + KEY_DOWNLOAD_STATE, REMOVED);
		targetName = prefs.getString(prefix + KEY_TARGET_NAME, null);
		// -1 marks an unknown size, the value performSyncDownload also sets when Content-Length is
		// missing; checkSizeAndFreeSpace then skips the space check.
		contentSize = prefs.getLong(prefix + KEY_CONTENT_SIZE, -1L);
		contentType = prefs.getString(prefix + KEY_CONTENT_TYPE, null);
		fileNameDest = getFile(prefs, prefix + KEY_FILE_NAME_DEST);
		fileNamePart = getFile(prefs, prefix + KEY_FILE_NAME_PART);
		bytesRead = prefs.getLong(prefix + KEY_BYTES_READ, 0);
		errorCode = prefs.getInt(prefix + KEY_ERROR_CODE, 0);
		errorMsg = prefs.getString(prefix + KEY_ERROR_MSG, null);

		String url = prefs.getString(prefix + KEY_URL, null);
		try {
			// An unreadable URL leaves contentLocation null, and the next run fails at once with
			// "no url".
			contentLocation = url != null ? new URI(url) : null;
		} catch (URISyntaxException e) {
			Log.w(TAG, "invalid saved url: " + url);
		}

		// no download runs after a reload
		if (downloadState == DOWNLOADING || downloadState == PAUSED)
			downloadState = PENDING;
	}

	private static File getFile(SharedPreferences prefs, String key) {
		String fileStr = prefs.getString(key, null);
		return fileStr != null ? new File(fileStr) : null;
	}

	@Override
	protected boolean save(SharedPreferences.Editor editor, String prefix) {
		editor.putString(prefix + KEY_NAME, name);
		editor.putString(prefix + KEY_CATEGORY, category);
		editor.putString(prefix + KEY_KEY, key);
		editor.putInt(prefix + KEY_DOWNLOAD_STATE, downloadState);
		// Saves getTargetName rather than the field, so a name derived from the URL path is kept
		// as well.
		editor.putString(prefix + KEY_TARGET_NAME, getTargetName());
		editor.putLong(prefix + KEY_CONTENT_SIZE, contentSize);
		editor.putString(prefix + KEY_CONTENT_TYPE, contentType);
		// Null files are left out; getFile reads a missing key back as null.
		if (fileNameDest != null)
			editor.putString(prefix + KEY_FILE_NAME_DEST, fileNameDest.toString());
		if (fileNamePart != null)
			editor.putString(prefix + KEY_FILE_NAME_PART, fileNamePart.toString());
		editor.putLong(prefix + KEY_BYTES_READ, bytesRead);
		editor.putInt(prefix + KEY_ERROR_CODE, errorCode);
		editor.putString(prefix + KEY_ERROR_MSG, errorMsg);
		if (contentLocation != null)
			editor.putString(prefix + KEY_URL, contentLocation.toString());
		return true;
	}

	@Override
	public int getDownloadType() {
		return DOWNLOAD_HTTP;
	}

	@Override
	public URI getContentLocation() {
		return contentLocation;
	}

	@Override
	public String getCategory() {
		return category;
	}

	@Override
	public String getTargetName() {
		// The name is derived once and kept: "/media/clip.mp4" gives "clip.mp4", while "/media/"
		// gives "" and the name stays null.
		if (targetName == null && contentLocation != null && contentLocation.getPath() != null) {
			String path = contentLocation.getPath();
			String last = path.substring(path.lastIndexOf('/') + 1);
			if (last.length() > 0)
				targetName = last;
		}
		return targetName;
	}

	/**
	 * The finished file; before the download has started, where it will go.
	 */
	@Override
	public File getTargetFile() {
		if (fileNameDest != null)
			return fileNameDest;
		String target = getTargetName();
		// Until a run sets fileNameDest, the target lies in the category folder; afterwards
		// fileNameDest wins, so a renamed duplicate keeps its new name.
		return target != null ? new File(downloadManager.getDownloadDirectory(category), target) : null;
	}

	/**
	 * An HTTP download has no bookmark.
	 */
	@Override
	public String getTargetBookmark() {
		return null;
	}

	@Override
	protected boolean downloadedFile(File file) {
		// True for this item's finished file or its partial file; any other file, or null, is not
		// this item's.
		return file != null && (file.equals(fileNameDest) || file.equals(fileNamePart));
	}

	public static boolean isPartialDownloadFile(File file) {
		return file != null && file.getName().endsWith(PART);
	}

	/**
	 * Answers an OVERWRITE_ASYNC: the download starts again and replaces the existing file.
	 */
	@Override
	public void overwrite() {
		// The flag is set under the manager's lock before downloadItem queues the item in front,
		// so the next run skips confirmOverwrite once.
		synchronized (downloadManager) {
			overwriteConfirmed = true;
			downloadManager.downloadItem(this, true);
		}
	}

	@Override
	protected void performSyncDownload() {
		File part;
		HttpURLConnection conn;
		RandomAccessFile out = null;
		InputStream in = null;

		try {
			synchronized (downloadManager) {
				// Returns when the item already downloads or this thread is no longer the item's
				// thread, so a stale thread never takes it over.
				if (downloadState == DOWNLOADING || thread != Thread.currentThread())
					return;
				downloadState = DOWNLOADING;

				if (contentLocation == null) {
					fail(DownloadListener.ERROR_IO_ERROR, "no url");
					return;
				}
				File dest = getTargetFile();
				if (dest == null) {
					fail(DownloadListener.ERROR_MISSING_FILE_NAME, "no file name");
					return;
				}
				File dir = dest.getAbsoluteFile().getParentFile();
				if (!dir.isDirectory() && !dir.mkdirs()) {
					fail(DownloadListener.ERROR_COULD_NOT_CREATE_DIRECTORY, dir.toString());
					return;
				}

				part = new File(dir, dest.getName() + PART);
				// An existing partial file's length is the resume point: a 3000000-byte .part is
				// resumed with "bytes=3000000-".
				bytesRead = part.exists() ? part.length() : 0;

				// A fresh download onto an existing file asks the listeners first.
				if (bytesRead == 0 && dest.exists() && !overwriteConfirmed) {
					switch (downloadManager.confirmOverwrite(this, dest)) {
					case DownloadListener.OVERWRITE_DENY:
						fail(DownloadListener.ERROR_FILE_EXISTS, dest.toString());
						return;
					case DownloadListener.OVERWRITE_ASYNC:
						// the item waits, paused, until the listener calls overwrite()
						downloadState = PAUSED;
						finalizeDownload();
						downloadManager.fireEvent(this, DownloadListener.PROGRESS_PAUSED, null);
						return;
					case DownloadListener.OVERWRITE_DUPLICATE:
						// The partial file follows the new name, so the existing target's partial
						// file is not touched.
						dest = uniqueFile(dest);
						part = new File(dir, dest.getName() + PART);
						break;
					// Any other answer, including OVERWRITE_NA when no listener answers, goes on
					// and replaces the file.
					default:
						break;
					}
				}
				// The confirmation covers one run only, so a later fresh run onto an existing file
				// asks again.
				overwriteConfirmed = false;

				fileNameDest = dest;
				fileNamePart = part;
				rangeOffset = bytesRead;
				startTime = System.currentTimeMillis();
				lastUpdate = startTime;
				// openConnection does not connect yet; the request goes out at getResponseCode,
				// outside the lock, so a slow server does not hold the manager.
				conn = (HttpURLConnection)contentLocation.toURL().openConnection();
				connection = conn;
			}

			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if (rangeOffset > 0)
				conn.setRequestProperty("Range", "bytes=" + rangeOffset + "-");

			// Any answer other than 200 or 206, e.g. 416 for a range past the end, goes to
			// handleDownloadError as "HTTP 416".
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				handleDownloadError("HTTP " + code);
				return;
			}

			synchronized (downloadManager) {
				// Checked again after the network wait, which ran without the lock.
				if (downloadState != DOWNLOADING || thread != Thread.currentThread())
					return;

				// A server that ignores the range sends the whole file again.
				if (code != HttpURLConnection.HTTP_PARTIAL) {
					// Restarting at zero makes setLength below truncate the partial file, so the
					// whole body is written from its start.
					rangeOffset = 0;
					bytesRead = 0;
				}
				long length = getContentLength(conn);
				// Resuming at 3000000 with a Content-Length of 2000000 gives a total of 5000000.
				contentSize = length < 0 ? -1 : rangeOffset + length;
				contentType = conn.getContentType();

				if (!downloadManager.checkSizeAndFreeSpace(this, rangeOffset)) {
					if (handleError(DownloadListener.ERROR_NOT_ENOUGH_FREE_SPACE, null))
						handleDownloadFailure();
					return;
				}

				notification = downloadManager.startNotification(this, false);
				downloadManager.fireEvent(this, DownloadListener.PROGRESS_START, null);
			}

			// "rw" creates the partial file if it is missing; setLength cuts off any bytes past
			// the offset.
			out = new RandomAccessFile(part, "rw");
			out.setLength(rangeOffset);
			out.seek(rangeOffset);
			in = conn.getInputStream();

			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);

				synchronized (downloadManager) {
					// stopped, paused or removed meanwhile
					if (downloadState != DOWNLOADING || thread != Thread.currentThread())
						return;

					// Counted only after the write and the check, so bytesRead never includes a
					// chunk of a run that was already stopped.
					bytesRead += read;
					long now = System.currentTimeMillis();
					// Progress events and notification updates are limited to one per UPDATE_TIME
					// milliseconds, however small the chunks.
					if (now - lastUpdate >= UPDATE_TIME) {
						lastUpdate = now;
						if (notification != null)
							notification.update();
						downloadManager.fireEvent(this, DownloadListener.PROGRESS_UPDATE, null);
					}
				}
			}
			// Closed before completion so the partial file is no longer open when it is renamed;
			// clearing out keeps the finally block from closing it twice.
			out.close();
			out = null;

			handleDownloadCompleted();
		} catch (IOException e) {
			// Read and connect timeouts of 30 seconds end up here as well.
			handleDownloadError(e);
		} finally {
			close(in);
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The Content-Length header, read as a long so that files over 2 GB keep their size; -1 when
	 * it is missing.
	 */
	private static long getContentLength(HttpURLConnection conn) {
		String value = conn.getHeaderField("Content-Length");
		try {
			// "5000000000" parses to 5000000000, beyond the int range; a malformed value counts as
			// missing.
			return value != null ? Long.parseLong(value.trim()) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void fail(int errCode, String msg) {
		Log.e(TAG, "download failed: " + msg);
		// handleDownloadFailure runs only when handleError returns true.
		if (handleError(errCode, msg))
			handleDownloadFailure();
	}

	/**
	 * "name.ext" becomes the first free one of "name (1).ext", "name (2).ext" and so on.
	 */
	private static File uniqueFile(File file) {
		String fileName = file.getName();
		int dot = fileName.lastIndexOf('.');
		// dot > 0 keeps a leading dot in the base: ".profile" becomes ".profile (1)", and
		// "a.tar.gz" becomes "a.tar (1).gz".
		String base = dot > 0 ? fileName.substring(0, dot) : fileName;
		String ext = dot > 0 ? fileName.substring(dot) : "";

		File candidate;
		int n = 1;
		do {
			candidate = new File(file.getParentFile(), base + " (" + n++ + ")" + ext);
		} while (candidate.exists() || new File(candidate.getPath() + PART).exists());
		return candidate;
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Also drops the connection, so that a read blocked in the download thread ends.
	 */
	@Override
	protected void finalizeDownload() {
		super.finalizeDownload();
		HttpURLConnection conn = connection;
		connection = null;
		if (conn != null)
			conn.disconnect();
	}

	/**
	 * Replaces an existing target with the partial file; open streams go on reading the target.
	 */
	@Override
	protected boolean handleStreamsCompleted() {
		// The old target is deleted first because File.renameTo may fail when the destination
		// exists.
		if (fileNameDest.exists() && !fileNameDest.delete()) {
			if (handleError(DownloadListener.ERROR_COULD_NOT_DELETE_FILE, fileNameDest.toString()))
				handleDownloadFailure();
			return false;
		}
		if (!fileNamePart.renameTo(fileNameDest)) {
			if (handleError(DownloadListener.ERROR_COULD_NOT_RENAME_FILE, fileNamePart.toString()))
				handleDownloadFailure();
			return false;
		}

		if (streams != null) {
			// Open streams move to the target with the final size once the rename succeeded.
			for (ProgressiveStream stream : streams)
				stream.switchToCompletedFile(fileNameDest, contentSize);
		}
		return true;
	}

	@Override
	protected void deleteCachedData() {
		super.deleteCachedData();
		// A partial file that cannot be deleted is reported to the listeners as
		// ERROR_COULD_NOT_DELETE_FILE.
		if (fileNamePart != null && fileNamePart.exists() && !fileNamePart.delete())
			downloadManager.fireEvent(this, DownloadListener.ERROR_COULD_NOT_DELETE_FILE, null);
	}

	@Override
	protected void deleteCompletedFile() {
		super.deleteCompletedFile();
		if (fileNameDest != null && fileNameDest.exists() && !fileNameDest.delete())
			downloadManager.fireEvent(this, DownloadListener.ERROR_COULD_NOT_DELETE_FILE, null);
	}

	/**
	 * A stream over what is downloaded so far, which goes on growing while the download runs, or
	 * over the finished file.
	 */
	@Override
	public ProgressiveStream getStream() throws IOException {
		synchronized (downloadManager) {
			ProgressiveStream stream;
			// A completed item streams its target file; any other state needs an existing partial
			// file.
			if (downloadState == COMPLETED && fileNameDest != null)
				stream = new ProgressiveStream(this, fileNameDest, false);
			else if (fileNamePart != null && fileNamePart.exists())
				stream = new ProgressiveStream(this, fileNamePart, true);
			else
				throw new IOException("nothing downloaded yet");

			if (streams == null)
				streams = new CopyOnWriteArrayList<ProgressiveStream>();
			streams.add(stream);
			return stream;
		}
	}
}
