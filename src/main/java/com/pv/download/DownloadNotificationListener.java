package com.pv.download;

/**
 * Handed by the application to the DownloadManager along with its download categories. The
 * manager builds its notifications itself and asks nothing of this listener.
 */
public interface DownloadNotificationListener {
}
