package com.pv.twonky.downloadmanager;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.util.DynamicProxy;

/**
 * 
 * This DMHelper class act as aggregator of DownloadManager.
 *
 */
@DynamicProxy.ReportingInterface
public interface DMHelper {
	
	/**
	 *Status for Download Request 
	 *
	 */
	public enum DownloadStatus {
		DOWNLOAD_QUEUED_SUCCESS,
		DOWNLOAD_QUEUED_FAILURE,
		DOWNLOAD_NOT_ALLOWED,
		DOWNLOAD_NOT_SUPPORTED
	}

	/**  
	 * Download the URL 
	 *  @param url
	 *          : URL to be download
	 *  @param filename
	 *          : URL to be download as the given filename, if null will take filename by default
	 *  @param listener
	 *          : Download progress listener
	 *  @param downloadId
	 *          : Output variable to return the download ID 
	 * @return 
	 *          : Download status.
	 */
	public DownloadStatus downloadURL(String url, String filename, DMItemProgressListener listener, StringBuffer downloadId);

	/**
	 * Download the Media Item given the CD item's bookmark and filename to be downloaded as.
	 * The DTCP media items are handled for DTCP Move/Copy.
	 * 
	 *  @param bookmark
	 *          : CDS item's bookmark string
	 *  @param filename
	 *          : Media item to be download as the given filename, if null will take filename by default
	 *  @param listener
	 *          : Download progress listener
	 *  @param downloadId
	 *          : Output variable to return the download ID 
	 *  @return 
	 *          : Download status.
	 */
	public DownloadStatus downloadMediaItem(Bookmark bookmark, String filename, DMItemProgressListener listener, StringBuffer downloadId);
	
	/**
	 *  Cancel the download for the given downloadId. 
	 *  If downloadId is not valid, nothing happens.
	 *  @param downloadId
	 *         : downloadId of the item to be cancelled.
	 */
	public void cancelDownload(String downloadId);
}
