/*
 * Checks MyBleService away from the screen: starting at boot, its foreground notification,
 * restarting after destroy, Bluetooth turning off and on, and how often the low-battery notice is
 * posted.
 */
package com.example.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.example.AppTest;
import com.example.callphone.MainActivity;
import com.example.manage.MyStatics;
import com.pelvivo.panicbutton.R;

import org.junit.Test;

public class BackgroundTest extends AppTest {

	private String nextStartedService() {
		return shadowOf(app).getNextStartedService().getComponent().getClassName();
	}

	/**
	 * Sets the adapter's state first, then sends the change broadcast with no extras, then runs
	 * the main looper so receivers handle it.
	 */
	private void bluetooth(int state) {
		shadowOf(adapter).setState(state);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		idle();
	}

	@Test
	public void bootStartsTheServiceWhoseNotificationOpensTheMainScreen() throws Exception {
		// Boot starts MyBleService.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(MyBleService.class.getName(), nextStartedService());

		startService();
		// The service's foreground notification opens MainActivity.
		shadowOf(service).getLastForegroundNotification().contentIntent.send();
		idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Destroying the service starts it again.
		serviceController.destroy();
		assertEquals(MyBleService.class.getName(), nextStartedService());
		// The destroyed service listens no more.
		app.sendBroadcast(new Intent(MyBleService.ACTION_START));
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * With BLE declared absent, the service has no adapter or tag to act on.
	 */
	@Test
	public void withoutBleTheServiceIgnoresBluetoothChanges() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		startService();
		// The service has no adapter or tag then: both changes pass without a crash.
		bluetooth(BluetoothAdapter.STATE_OFF);
		bluetooth(BluetoothAdapter.STATE_ON);
	}

	@Test
	public void bluetoothOffDropsThenRemovesTheTagAndOnReconnects() throws Exception {
		pair();
		// Turning Bluetooth off shows Connect at once; the tag itself is dropped later, off the
		// main thread.
		bluetooth(BluetoothAdapter.STATE_OFF);
		assertEquals("Connect", text(R.id.btn_add));
		await(() -> application().swDevices.getBluetoothDevice() == null);

		// Bluetooth changes count from 30 s after the service started.
		advance(30 * 1000);
		bluetooth(BluetoothAdapter.STATE_ON);
		// Status 1 means connecting, since the service starts scanning for the saved tag.
		assertEquals(1, application().swDevices.getDeviceStatus());
		scanFinds(tag);
		// The scan lasts 5 s.
		advance(5000);
		tagConnects();

		// Again, and the first scan misses the tag: the service scans again until it is found.
		bluetooth(BluetoothAdapter.STATE_OFF);
		await(() -> application().swDevices.getBluetoothDevice() == null);
		bluetooth(BluetoothAdapter.STATE_ON);
		// The first 5 s scan finds nothing, so a second scan runs and finds the tag.
		advance(5000);
		scanFinds(tag);
		advance(5000);
		tagConnects();
	}

	@Test
	public void lowBatteryIsNotifiedAtMostOnceIn30Minutes() throws Exception {
		pair();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		tagNotifies(71);
		// Event 71 posts the low-battery notice under id 25.
		assertNotNull(shadowOf(notifications).getNotification(25));
		// Cancelled so that any later notice shows up as new.
		notifications.cancel(25);
		// A second 71 right away posts nothing.
		tagNotifies(71);
		assertNull(shadowOf(notifications).getNotification(25));
		// The last notice 29, then 31 minutes ago.
		prefs.saveLowBatteryLastTime((int) MyStatics.getnowTime() - 29 * 60);
		tagNotifies(71);
		assertNull(shadowOf(notifications).getNotification(25));
		prefs.saveLowBatteryLastTime((int) MyStatics.getnowTime() - 31 * 60);
		tagNotifies(71);
		// Only after more than 30 minutes, 1800 s, is the notice posted again.
		assertNotNull(shadowOf(notifications).getNotification(25));
	}
}
