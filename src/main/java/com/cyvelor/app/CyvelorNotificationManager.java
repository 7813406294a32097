/*
 * Singleton that shows and updates one download notification per caller-chosen name. Each new
 * download gets the next integer ID from a static counter starting at 1000. Two maps keyed by that
 * name hold the ID and the Notification object, so the progress, pause, continue and done calls
 * change the same RemoteViews and repost it under the same ID. The first getInstance needs
 * CyvelorApplication.getContext to be non-null, and the constructor cancels IDs 1000 to 1099 to
 * clear notifications left by an earlier run.
 */
package com.cyvelor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.cyvelor.R;
import com.cyvelor.utils.Maps;

import java.util.Map;

public class CyvelorNotificationManager {

	private static final String TAG = "NotificationManager";
	
	private Context mAppContext = null;
	private NotificationManager mNotifManager = null;
	/**
	 * Name-to-ID and name-to-Notification entries are added and removed together, so a name found
	 * in one map is also in the other.
	 */
	private Map<String, Integer> mDownloadNotifNameIdMap = Maps.newHashMap();
	private Map<String, Notification> mDownloadNotifMap = Maps.newHashMap();
	private static CyvelorNotificationManager mInstance = null;
	/**
	 * Advanced once per sendDownloadNotification, so the third download in a process is posted as
	 * 1002.
	 */
	private static int NOTIF_ID_START = 1000;

	
	public static CyvelorNotificationManager getInstance() {
		if (mInstance == null) {
			mInstance = new CyvelorNotificationManager();
		}
		return mInstance;
	}

	private CyvelorNotificationManager() {
		mAppContext = CyvelorApplication.getContext();
		mNotifManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Covers only the fixed range 1000 to 1099; this runs before any notification is sent,
		// while the counter is still 1000.
		for (int i = NOTIF_ID_START; i < NOTIF_ID_START + 100; ++i) {
			mNotifManager.cancel(i);
		}
	}

	// Notification Area
	public Notification sendDownloadNotification(String notifName, String fileName) {
		String title = new StringBuilder(mAppContext.getString(R.string.start_downloading))
				.append(fileName).toString();
		Notification notification = new Notification(
				android.R.drawable.stat_sys_download, title,
				System.currentTimeMillis());
		// The ongoing flag stops the user from dismissing the notification while the download
		// runs; setDownloadDone replaces it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		RemoteViews expandedView = new RemoteViews(mAppContext.getPackageName(),
				R.layout.download_notification_view);
		// The first max of 10 is a placeholder; updateDownloadProgress sets the real max and
		// progress.
		expandedView.setProgressBar(R.id.progressBar, 10, 0/* units_downloaded */, false);
		expandedView.setImageViewResource(R.id.tour_download_indicator, android.R.drawable.stat_sys_download);
		expandedView.setTextViewText(R.id.description, fileName);
		expandedView.setTextViewText(R.id.status, mAppContext.getString(R.string.status_downloading));
		notification.contentView = expandedView;

		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(mAppContext, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;
		// The current counter value is used as this notification's ID and the counter then moves
		// on, so each send gets its own ID.
		int id = CyvelorNotificationManager.NOTIF_ID_START;
		NOTIF_ID_START++;
		mNotifManager.notify(id, notification);
		// Reusing a name overwrites both map entries, and the notification posted earlier under
		// that name can no longer be reached by name.
		mDownloadNotifNameIdMap.put(notifName, id);
		mDownloadNotifMap.put(notifName, notification);
		return notification;
	}

	public void setDownloadPaused(String notifName) {
		Integer id = mDownloadNotifNameIdMap.get(notifName);
		if (id != null) {
			// Only hides the notification; the map entries stay so setDownloadContinued can repost
			// it under the same ID.
			mNotifManager.cancel(id);
		}
	}
	
	public void setDownloadContinued(String notifName) {
		Notification notif = mDownloadNotifMap.get(notifName);
		if (notif == null) {
			Log.e(TAG, "setDownloadContinued can not find notification");
		} else {
			// Clearing the ticker keeps the status bar from scrolling the start text again when
			// the notification is reposted.
			notif.tickerText = null;
			int id = mDownloadNotifNameIdMap.get(notifName);
			notif.contentView.setTextViewText(R.id.status,
					mAppContext.getString(R.string.status_downloading));
			mNotifManager.notify(id, notif);
			mDownloadNotifMap.put(notifName, notif);
		}
	}

	public void setDownloadDone(String notifName, String fileName) {
		Notification notif = mDownloadNotifMap.get(notifName);
		if (notif == null) {
			Log.e(TAG, "setDownloadDone can not find notification");
		} else {
			int id = mDownloadNotifNameIdMap.get(notifName);
			String completed = mAppContext.getString(R.string.status_downloaded);

			notif.icon = android.R.drawable.stat_sys_download_done;
			notif.tickerText = new StringBuilder(completed).append(" ")
					.append(fileName).toString();
			// Assigning the flags drops FLAG_ONGOING_EVENT, so the finished notification can be
			// dismissed, and it disappears when tapped.
			notif.flags = Notification.FLAG_AUTO_CANCEL;
			notif.contentView.setProgressBar(R.id.progressBar, 100, 100, false);
			notif.contentView.setTextViewText(R.id.percent, "100%");

			notif.contentView.setImageViewResource(R.id.tour_download_indicator, android.R.drawable.stat_sys_download_done);
			notif.contentView.setTextViewText(R.id.status, mAppContext.getString(R.string.status_downloaded));

			Intent completionIntent = new Intent();
			// Reorders an existing activity to the front rather than starting a new one when the
			// notification is tapped.
			completionIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent contentIntent = PendingIntent.getActivity(
					mAppContext, 0,
					completionIntent/* empty intent */, 0);
			notif.contentIntent = contentIntent;

			mNotifManager.notify(id, notif);
			mDownloadNotifMap.put(notifName, notif);
		}
	}

	public void updateDownloadProgress(String notifName, int max, int progress, String percent) {
		Notification notif = mDownloadNotifMap.get(notifName);
		if (notif == null) {
			Log.e(TAG, "updateDownloadProgress can not find notification");
		} else {
			int id = mDownloadNotifNameIdMap.get(notifName);
			notif.contentView.setProgressBar(R.id.progressBar, max, progress, false);
			// The percent text is shown exactly as the caller formatted it, separate from the max
			// and progress values.
			notif.contentView.setTextViewText(R.id.percent, percent);
			mNotifManager.notify(id, notif);
			mDownloadNotifMap.put(notifName, notif);
		}
	}

	public void clearDownloadNotification(String notifName) {
		if (mDownloadNotifNameIdMap != null
				&& mDownloadNotifNameIdMap.containsKey(notifName)) {
			int id = mDownloadNotifNameIdMap.get(notifName);
			mNotifManager.cancel(id);
			mDownloadNotifNameIdMap.remove(notifName);
			mDownloadNotifMap.remove(notifName);
		}
	}

	public void clearAllDownloadNotification() {
		// Cancels every ID still tracked by name; paused downloads are included because pausing
		// keeps their entries.
		for(Map.Entry<String, Integer> iter : mDownloadNotifNameIdMap.entrySet()) {
			mNotifManager.cancel(iter.getValue());
		}
		mDownloadNotifNameIdMap.clear();
		mDownloadNotifMap.clear();
	}

	public void clearAllNotification() {
		clearAllDownloadNotification();
	}
}
