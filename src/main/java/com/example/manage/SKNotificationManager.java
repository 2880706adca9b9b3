package com.example.manage;

import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts notifications under ids that the caller chooses, built by MyNotificationManager, and
 * remembers those ids so that cancelAll takes back only what was posted here.
 */
public class SKNotificationManager {

	/**
	 * Fetched lazily and only used by cancelAll; posting goes through MyNotificationManager.
	 */
	private static NotificationManager nm;
	private static List<Integer> ids = new ArrayList<Integer>();

	public static void showNotification(Context context, String tickerText, String contentText, int action_value,
			boolean disturbAllowFlag, int id) {
		if (nm == null) {
			nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		MyNotificationManager.showNotification(context, tickerText, contentText, action_value, disturbAllowFlag, id);
		// Each id is kept once; posting the same id again replaces that notice, so one cancel
		// covers it.
		if (!ids.contains(id)) {
			ids.add(id);
		}
	}

	public static void cancelAll() {
		// Nothing to cancel before the first post or after a cancelAll, which resets nm.
		if (nm != null) {
			for (int id : ids) {
				nm.cancel(id);
			}
			ids.clear();
			nm = null;
		}
	}
}
