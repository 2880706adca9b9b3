/*
 * Posts and cancels the app's status-bar notifications through one cached NotificationManager and
 * a shared static id. The five-argument showNotification first builds a notification whose tap
 * opens MainActivity. Action codes 101 to 104 then replace it with variants whose tap sends a
 * MyBleService broadcast, starts DownloadService, or keeps the MainActivity launch, and each of
 * them fixes the id it posts under. Both closeNotification forms do nothing until a notification
 * has been shown, because nm is null until then.
 */
package com.example.manage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.pelvivo.panicbutton.R;
import com.example.callphone.MainActivity;
import com.example.service.DownloadService;
import com.example.service.MyBleService;

/**
 * Static helper; nm is cached across calls and reset to null by closing all, so the next show
 * fetches it again.
 */
public class MyNotificationManager {

	private static NotificationManager nm;
	/**
	 * Shared by every call and never reset: after a 104 call it stays 7, so a later call with an
	 * unlisted action value also posts under 7.
	 */
	private static int notification_id = 2;
	private static PowerManager.WakeLock wl;
	private static PowerManager pm;

	public static void closeNotification() {
		if (nm != null) {
			// These ids are cancelled one by one; nm is then cleared so the next show fetches the
			// manager again.
			nm.cancel(2);
			nm.cancel(3);
			nm.cancel(4);
			nm.cancel(5);
			nm.cancel(7);
			nm = null;
		}
	}
	
	public static void closeNotification(int id ) {
		if (nm != null) {
			nm.cancel(id);
		}
	}

	/**
	 * Posts under the given id; action values without a case of their own keep it.
	 */
	public static void showNotification(Context context, String tickerText, String contentText, int action_value,
			boolean disturbAllowFlag, int id) {
		notification_id = id;
		showNotification(context, tickerText, contentText, action_value, disturbAllowFlag);
	}

	public static void showNotification(Context context, String tickerText, String contentText, int action_value,
			boolean disturbAllowFlag) {
		if (nm == null) {
			nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		Notification notify = new Notification();
		notify.icon = R.drawable.icon_bg;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(context, MainActivity.class);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls; this
		// launcher intent stays the tap target for code 104 and for unlisted codes.
		PendingIntent pi = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		switch (action_value) {
		case 101:
			// Code 101 removes the current id-2 notification before reposting under 2; tapping it
			// broadcasts ACTION_BLESERVICE with value 20.
			nm.cancel(2);
			notification_id = 2;
			notify = new Notification();
			notify.flags = Notification.FLAG_AUTO_CANCEL;
			notify.tickerText = contentText;
			notify.icon = R.drawable.icon_bg;

			Intent intent2 = new Intent(MyBleService.ACTION_BLESERVICE);
			intent2.putExtra("value", 20);
			pi = PendingIntent.getBroadcast(context, 4, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
			// The text set here is replaced by the setLatestEventInfo call below, which uses
			// contentText and the same pi.
			notify.setLatestEventInfo(context, context.getText(R.string.app_name), notify.tickerText, pi);

			break;
		case 102:
			nm.cancel(6);
			notify = new Notification();
			// Code 102 plays the default sound, clears itself on tap and starts DownloadService;
			// it posts under id 6.
			notify.defaults = Notification.DEFAULT_SOUND;
			notify.flags = Notification.FLAG_AUTO_CANCEL;
			notify.tickerText = tickerText;
			notify.icon = R.drawable.icon_bg;
			intent2 = new Intent(context, DownloadService.class);
			pi = PendingIntent.getService(context, 9, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
			notification_id = 6;
			break;
		case 103:
			// Code 103 also uses id 6 but sets no auto-cancel flag, so a tap leaves it shown; the
			// tap broadcasts value 23.
			nm.cancel(6);
			notify = new Notification();
			notify.defaults = Notification.DEFAULT_SOUND;
			notify.tickerText = tickerText;
			notify.icon = R.drawable.icon_bg;
			intent2 = new Intent(MyBleService.ACTION_BLESERVICE);
			intent2.putExtra("value", 23);

			pi = PendingIntent.getBroadcast(context, 9, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
			notification_id = 6;
			break;
		case 104:
			// Code 104 keeps the MainActivity PendingIntent built above and posts under id 7.
			nm.cancel(7);
			notify = new Notification();
			notify.flags = Notification.FLAG_AUTO_CANCEL;
			notify.tickerText = tickerText;
			notify.icon = R.drawable.icon_bg;
			notification_id = 7;
			break;
		default:
			break;
		}

		if (disturbAllowFlag == true) {
			// The pattern alternates off and on, starting off: wait 50 ms, vibrate 500 ms, wait 50
			// ms, vibrate 500 ms.
			notify.vibrate = new long[] { 50, 500, 50, 500 };
		}

		notify.setLatestEventInfo(context, context.getText(R.string.app_name), contentText, pi);

		// Posting under an id that is already shown replaces that notification.
		nm.notify(notification_id, notify);
	}
}
