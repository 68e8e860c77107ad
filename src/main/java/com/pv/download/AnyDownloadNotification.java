/*
 * Builds and posts one status bar notification for a download item, rebuilding it from the item's
 * state on each update() call. The constructor takes an id no other instance in the process shares
 * and, on API 26 and later, creates the low-importance channel if it is missing. end() records the
 * outcome and reposts under the same id, so the outcome replaces the progress entry, and cancel()
 * removes it.
 */
package com.pv.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The status bar notification of one download: its progress while it runs, then whether it
 * finished or failed.
 */
public class AnyDownloadNotification {
	private static final String CHANNEL_ID="downloads";
	/**
	 * Shared by all instances; the synchronized block in the constructor keeps two notifications
	 * from taking the same id.
	 */
	private static int nextId=1;

	private final Context context;
	private final NotificationManager notificationManager;
	private final AnyDownloadItem item;
	private final int id;
	private boolean error;
	private boolean ended;

	AnyDownloadNotification(Context context, AnyDownloadItem item, boolean error) {
		this.context=context;
		this.item=item;
		this.error=error;
		// An item created as failed counts as ended already, so its notification is not ongoing
		// and can be swiped away.
		this.ended=error;
		notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		synchronized (AnyDownloadNotification.class) {
			id=nextId++;
		}

		// Channels exist only from API 26; the null check creates this one only when it is not
		// there yet.
		if (Build.VERSION.SDK_INT >= 26 && notificationManager.getNotificationChannel(CHANNEL_ID) == null)
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads",
					NotificationManager.IMPORTANCE_LOW));
	}

	/**
	 * Shows the current state of the item.
	 */
	public void update() {
		Notification.Builder builder=Build.VERSION.SDK_INT >= 26 ?
				new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		builder.setContentTitle(item.getTargetName())
			.setOnlyAlertOnce(true)
			.setOngoing(!ended);

		if (error) {
			String msg=item.getErrorMessage();
			builder.setSmallIcon(android.R.drawable.stat_notify_error)
				.setContentText(msg != null ? "Download failed: "+msg : "Download failed");
		} else if (ended) {
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentText("Download complete");
		} else {
			int progress=item.getProgress();
			String endTime=item.getEndTimeStr();
			builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setProgress(100, Math.max(progress, 0), progress < 0)
				.setContentText(endTime != null ? endTime+" left" : "Downloading");
		}

		// Posting under the same id replaces the earlier notification instead of adding a second
		// one.
		notificationManager.notify(id, builder.build());
	}

	/**
	 * Replaces the progress with the outcome, which stays until cancelled.
	 */
	void end(boolean error) {
		this.error=error;
		ended=true;
		update();
	}

	public void cancel() {
		notificationManager.cancel(id);
	}
}
