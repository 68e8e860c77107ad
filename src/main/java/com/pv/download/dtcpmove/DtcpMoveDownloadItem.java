/*
 * Tracks a transfer that a DtcpMoveSession carries out. performSyncDownload inits the session and
 * copies its size, type and destination, then checks free space. It then blocks in
 * dtcpSession.start() while a DownloadUpdateThread polls the session once a second, refreshing
 * bytesRead and contentSize and firing progress events. Afterwards the result is accepted if the
 * target file exceeds 90% of the expected size. Items can also be built from a completed file or
 * restored from SharedPreferences under a key prefix, which save writes back. State changes happen
 * under the downloadManager monitor, which the update thread shares.
 */
package com.pv.download.dtcpmove;

import android.content.SharedPreferences;
import android.util.Log;

import com.pv.download.AnyDownloadItem;
import com.pv.download.AnyDownloadNotification;
import com.pv.download.DownloadManager;
import com.pv.download.DownloadQueue;
import com.pv.download.ProgressiveStream;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class  DtcpMoveDownloadItem extends AnyDownloadItem {
	
	private static final String TAG = "DtcpMoveDownloadItem";
	private static final String TMP="tmp";
	
	private DtcpMoveSession dtcpSession;
	private String targetName;
	private String bookmark;
	private String category;
	private File fileNameDest;
	private Thread updateThread;

	/**
	 * DtcpMoveDownloadItem live constructor
	 * @param downloadManager
	 * @param name
	 * @param category
	 * @param dtcpSession
	 */

	public DtcpMoveDownloadItem(DownloadManager downloadManager, String name, DtcpMoveSession  dtcpSession, String category) {
		super(downloadManager, name);
		if(dtcpSession!=null){
			Log.i(TAG, "DtcpMoveDownloadItem: name=" + name + " dtcpSession="+dtcpSession.toString());
		}else{
			Log.e(TAG, "DtcpMoveDownloadItem: name=" + name + " dtcpSession=NULL");
		}
		this.dtcpSession = dtcpSession;
		this.category = category;
		
		// The item key is the session id; without a session both the key and the creation event
		// are skipped.
		this.key = dtcpSession != null ? dtcpSession.getId() : null;
		
		// Notify listeners

		if (dtcpSession != null) {
			this.downloadManager.fireEvent(this, 8, null);
		}
	}

	/**
	 * DtcpMoveDownloadItem completed download constructor 
	 * @param downloadManager
	 * @param queue
	 * @param file
	 */


	public DtcpMoveDownloadItem(DownloadManager downloadManager, DownloadQueue queue, File file) {
		super(downloadManager, queue, file);
		// A null file leaves all fields here at their defaults.
		if (null == file){
			return;
		}
		dtcpSession=null;
		targetName = file.getName();
		category = null;
		bookmark=null;
		fileNameDest=file;
	}
	
	/**
	 * @param downloadManager
	 * @param queue
	 * @param prefs
	 * @param key
	 */
	
	
	public DtcpMoveDownloadItem(DownloadManager downloadManager, DownloadQueue queue, SharedPreferences prefs, String key) {
		super(downloadManager, queue, prefs, key);
		name = prefs.getString(key + "name", null);
		category = prefs.getString(key + "category", null);
		this.key = prefs.getString(key + "key", null);
		// Missing entries fall back to state 6, contentSize -1 and bytesRead 0.
		downloadState = prefs.getInt(key + "downloadState", 6);
		targetName = prefs.getString(key + "targetName", null);
		contentSize = prefs.getLong(key + "contentSize", -1L);
		contentType = prefs.getString(key + "contentType", null);
		fileNameDest = getFile(prefs, key + "fileNameDest");
		bytesRead = prefs.getLong(key + "bytesRead", 0);
		
		errorCode = prefs.getInt(key + "errorCode", 0);
		errorMsg = prefs.getString(key + "errorMsg", null);
		
		// fix non-persistent download state fields
		if (downloadState == 1 || downloadState == 2)
			downloadState = 0;
		
	}

	
	/**
	 * (non-Javadoc)
	 * @see com.pv.download.AnyDownloadItem#getDownloadType()
	 */
	
	@Override
	public int getDownloadType() {
		return 2;
	}

	/**
	 * File getter
	 * @param prefs
	 * @param key
	 * @return
	 */
	
	private File getFile(SharedPreferences prefs, String key) {
		String fileStr = prefs.getString(key, null);
		return (fileStr != null) ? new File(fileStr) : null;
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.pv.download.AnyDownloadItem#save(android.content.SharedPreferences.Editor, java.lang.String)
	 */
	
	@Override
	protected boolean save(SharedPreferences.Editor editor, String key) {
		editor.putString(key + "name", name);
		editor.putString(key + "category", category);
		editor.putString(key + "key", this.key);
		editor.putInt(key + "downloadState", downloadState);
		// Uses the getters rather than the raw fields, so a name fetched lazily from the session
		// is persisted too.
		editor.putString(key + "targetName", getTargetName());
		editor.putLong(key + "contentSize", contentSize);
		editor.putString(key + "contentType", contentType);
		saveFile(editor, key + "fileNameDest", getTargetFile());
		editor.putLong(key + "bytesRead", bytesRead);

		editor.putInt(key + "errorCode", errorCode);
		editor.putString(key + "errorMsg", errorMsg);
		return true;
	}
	
	/**
	 * Saves File Object to the shared preferences by editor.
	 * @param editor
	 * @param key
	 * @param file
	 */

	private void saveFile(SharedPreferences.Editor editor, String key, File file) {
		// A null file writes no entry, and getFile then restores null for the absent key.
		if (file != null)
			editor.putString(key, file.toString());
	}

	/**
	 * Shall simply return the content location from Session.
	 */
	@Override
	public URI getContentLocation() {
		return dtcpSession!=null?(dtcpSession.getSource()):null;
	}

	/**
	 * Returns the bookmark of the content from the download session.
	 */
	
	public final String getBookmark(){
		return dtcpSession!=null? (dtcpSession.getBookmark()):null;
	}

	/**
	 * Pause n resume operations shall not be valid.
	 */
	
	@Override
	public void pause() {
		Log.i(TAG, "pause: Not Supported");
		return;
	}

	@Override
	public void stop() {
		Log.i(TAG, "remove");
		remove();
	}
	

	@Override
	public void overwrite() {
		Log.i(TAG, "overwrite: Not Supported");
		return;
	}

	@Override
	protected void performSyncDownload(){
		Log.i(TAG, "performSyncDownload");
		
		synchronized(downloadManager){
			// The item returns at once if it is already in state 1. From state 4 the earlier
			// completed file is deleted before starting over.
			if(downloadState==1){
				return;
			}
			if(downloadState == 4){
				deleteCompletedFile();
			}
			Log.v(TAG, "performSyncDownload, start DTCP MOVE download: " + key);
			this.downloadState = 1;
			
			if (this.dtcpSession == null){
				Log.e(TAG, "performSyncDownload: dtcpSession=NULL");
				handleDownloadError("DTCP Move session is null");
				thread = null;
				return;
			}
			if (!dtcpSession.init()) {
				Log.e(TAG, "performSyncDownload, could not init DTCP Move session, name=" + name);
				handleDownloadError("could not init DTCP Move session");
				thread = null;
				return;
			}
			startTime = System.currentTimeMillis();
			lastUpdate = startTime;
			rangeOffset = 0;
			bytesRead = 0;
			dtcpSession.update();
			contentSize = dtcpSession.getDownloadSize();
			contentType = dtcpSession.getContentType();
			fileNameDest = new File(dtcpSession.getTargetDest());
			
			// The free-space check runs only when the session reports a positive size.
			if(this.contentSize>0){
				//there is content
				if (!downloadManager.checkSizeAndFreeSpace(this, 0L)) {
					Log.e(TAG, "performSyncDownload, not enough disk space for download");
					if(handleError(-11, null))
						handleDownloadFailure();
					thread = null;
					return;
				}
			}
			
			downloadManager.fireEvent(this, 1, null);
			// The updater starts while this thread holds the monitor; each of its ticks
			// synchronizes on the same monitor, so its first update waits until this block exits.
			updateThread = new DownloadUpdateThread();
			updateThread.start();
		}
		
		// start runs outside the monitor, so the updater and stopDownload can take the lock while
		// this call blocks.
		boolean res = dtcpSession.start();
		
		// Clearing the field ends the updater's loop, whose condition compares updateThread with
		// itself; the loop exits after its current sleep.
		updateThread = null;
		
		synchronized(downloadManager){
			if(!res){
				// An error is reported only if the item's thread field still refers to this
				// thread.
				if (thread == Thread.currentThread()) {
					Log.e(TAG, "performSyncDownload, DTCP MOVE start failed, name=" + name);
					handleDownloadError("could not create connection");
					this.thread = null;
				}
				if (notification != null)
					downloadManager.endNotification(notification, true);
				return;
			}
			
			if(!checkDownloadSize()){
				if (thread == Thread.currentThread()) {
					Log.e(TAG, "performSyncDownload, DTCP MOVE start failed: Downloaded size mismatch, name=" + name);
					handleDownloadError("DTCP download size mismatch");
					thread = null;
				}
				return;
			}
			
			dtcpSession.getFinalBookmark();
		}
		
		synchronized(downloadManager){
			// bytesRead is set to the full size even when the file passed the check at only
			// slightly over 90%.
			this.bytesRead = contentSize;
		}

		handleDownloadCompleted();

	}

	/**
	 * Checks if the download size is as expected or not.
	 * @return
	 */

	private boolean checkDownloadSize() {
		// the exact size is hard to reach, so at least 90 percent is accepted
		boolean retval=false;
		File targetFile;
		try{
			targetFile=new File(dtcpSession.getTargetDest());
			if(null != targetFile){
				// With contentSize 1,000,000 the file needs more than 900,000 bytes; exactly
				// 900,000 fails. With contentSize -1, any length passes.
				if ((targetFile.length() > (0.9 *contentSize))){
					retval = true;
				} else{
					Log.w(TAG, "checkDownloadSize failed, actual size=" + targetFile.length() + ", expected size=" + contentSize);
				}
			}
		}catch(Exception e){
			Log.w(TAG,"checkDownloadSize: "+e.getLocalizedMessage());
		}
		return retval;
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.pv.download.AnyDownloadItem#deleteCompletedFile()
	 */
	
	@Override
	protected void deleteCompletedFile() {
		Log.i(TAG, "deleteCompletedFile");
		// The base-class deletion runs first. Then an empty destination path falls back to
		// deleting by bookmark, and a failure there fires event -6.
		super.deleteCompletedFile();
		// without a file path the target object is deleted through its bookmark
		if((fileNameDest==null)||(fileNameDest.getAbsolutePath()==null)
				||(fileNameDest.getAbsolutePath().length()<=0)){
			Log.i(TAG, "deleteCompletedFile, call deleteObject with bookmark=" + getTargetBookmark());
			boolean retval = DtcpMoveSession.deleteObject(getTargetBookmark());
			if(!retval) {
				downloadManager.fireEvent(this, -6, null);
				return;
			}
		} else {
			deleteFile(fileNameDest);
		}
	}

	/**
	 * Delete Completed file.
	 * @param file
	 * @return
	 */
	
	private boolean deleteFile(File file) {
		boolean result = false;
		if (file != null) {
			Log.i(TAG, "deleteFile, file: " + file.getAbsolutePath());
			if (file.exists()) {
				// A file that does not exist returns false without firing the failure event.
				result = file.delete();
				if (!result)
					downloadManager.fireEvent(this, -6, null);
			}	
		}
		return result;
	}
	
	/**
	 * stopDownload: This function shall stop particular DTCPMove Download. 
	 */
	
	@Override
	protected void stopDownload(boolean pause,boolean success){
		Log.i(TAG, "stopDownload");
		synchronized(downloadManager){
			// Acts only in state 1, and cancels the session before the base-class stop runs.
			if(downloadState!=1){
				return;
			}
			dtcpSession.cancel();
			super.stopDownload(pause, success);
		}
	}

	@Override
	protected boolean handleStreamsCompleted() {
		return true;//No additional functionality for this stream.
	}

	@Override
	protected boolean downloadedFile(File file) {
		if(null != file && fileNameDest != null){
			// File.equals compares abstract paths, not contents, so the same file reached by
			// another path string does not match.
			return file.equals(fileNameDest);
		}
		return false;
	}

	@Override
	public File getTargetFile() {
		return fileNameDest;
	}
	
	/**
	 * getTargetName: This function will return the target name from the session.
	 */

	@Override
	public String getTargetName(){
		// The name is taken from the session once and then cached; it stays null until the session
		// returns one.
		if (targetName == null && dtcpSession != null){
			targetName = dtcpSession.getTargetName();
			
		}
		
		return targetName;
	}
	
	/**
	 * getBookmark: if and only if the bookmark of particular item was empty or null. then resolve would be called on bookmark.
	 * otherwise, returns the previous value.
	 */
	
	@Override
	public String getTargetBookmark(){
		Log.i(TAG,"getBookmark");
		// A bookmark is resolved only when none is cached. The name is cut at its first dot, so
		// "movie.part1.ts" resolves as "movie". A null name leaves the bookmark unset.
		if(bookmark==null || bookmark.length()==0){
			String title=getTargetName();
			if(title!=null){
				int idx=title.indexOf(".");
				if(idx>=0){
					title=title.substring(0, idx);
				}
				bookmark=DtcpMoveSession.resolveTargetBookmark(title);
			}
		}

		if(bookmark!=null){
			Log.i(TAG,"getBookmark, bookmark="+bookmark);
		}
		return bookmark;
	}
	
	@Override
	public String getCategory() {
		return this.category;
	}

	@Override
	public ProgressiveStream getStream() throws IOException {
		return null;// There is no stream for this item
	}
	
	public static boolean isPartialDownloadFile(File file) {
		boolean result = false;
		if (file != null) {
			String filename = file.getName();
			if (filename != null) {
				// Matches any name ending in "tmp", such as "clip.tmp" and also "clip_tmp".
				result = filename.endsWith(TMP);
			}
		}
		return result;
	}
	
	private class DownloadUpdateThread extends Thread {
		@Override
		public void run() {
			// The notification is created on this thread, so it is assigned only after the thread
			// starts.
			notification = downloadManager.startNotification(DtcpMoveDownloadItem.this, false);
			// The loop runs only while updateThread still points at this thread. It also stops on
			// interrupt or when update returns false.
			for (;updateThread == Thread.currentThread();) {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
				long now = System.currentTimeMillis();
				
				if (!dtcpSession.update())
					break;
				synchronized (downloadManager) {
					bytesRead = dtcpSession.getDownloadPosition();
					contentSize= dtcpSession.getDownloadSize();
					lastUpdate = now;
					// Reading the field into a local makes the null check and the update call use
					// the same reference.
					AnyDownloadNotification current = notification;
					if (current != null) {
						current.update();
					}
					downloadManager.fireEvent(DtcpMoveDownloadItem.this, 2, null);
				}
			}
		}
	}
}
