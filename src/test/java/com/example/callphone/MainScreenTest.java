/*
 * Drives the main screen through the phone that AppTest plays: its labels, the GPS prompt, saved
 * settings, the call and SMS switches, removing the tag, the back key, and the update check with
 * its download. Each test starts the service and launches MainActivity itself, or works on
 * DownloadService or MyDialog directly.
 */
package com.example.callphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.example.AppTest;
import com.example.service.DownloadService;
import com.example.service.MyBleService;
import com.example.view.MyDialog;
import com.pelvivo.panicbutton.R;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest {

	@Test
	public void startShowsTheMainScreenAndTheServiceNotification() throws Exception {
		// The service has to exist before launch, because launch binds MainActivity to it.
		startService();
		launch();
		String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		// The label is the fixed text followed by the installed version name that the package
		// manager reports.
		assertEquals("Panic Button V" + versionName, text(R.id.vision));
		assertEquals("Scan", text(R.id.btn_add));
		// With no tag connected yet, the battery shows 0%.
		assertEquals("0%", text(R.id.txt_battery));
		assertEquals("help!", text(R.id.txt_help_msg));
		Notification running = shadowOf(service).getLastForegroundNotification();
		assertEquals("Panic Button service running", running.tickerText.toString());
	}

	@Test
	public void gpsOffOffersTheLocationSettings() {
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is switched off before anything starts, so the check made at launch finds it off.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		startService();
		launch();
		MyDialog gps = dialog();
		assertEquals(app.getString(R.string.opengps), content(gps));
		// The left button leads to the location settings screen.
		gps.getLeftButton().performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// A second launch raises the prompt again; the right button only closes it and starts
		// nothing.
		launch();
		dialog().getRightButton().performClick();
		assertFalse(dialog().isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void settingsAreSavedAsTypedAndBackOnTheNextStart() {
		startService();
		launch();
		int[] fields = { R.id.ext_tel1, R.id.ext_tel2, R.id.ext_msg_cal1, R.id.ext_msg_tel2, R.id.txt_help_msg };
		for (int field : fields) {
			((EditText) activity.findViewById(field)).setText("v" + field);
		}
		int[] boxes = { R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4 };
		for (int box : boxes) {
			((CheckBox) activity.findViewById(box)).setChecked(true);
		}
		// The full pause, stop and destroy path gives the activity the lifecycle steps in which it
		// saves what was typed.
		controller.pause().stop().destroy();
		launch();
		for (int field : fields) {
			assertEquals("v" + field, text(field));
		}
		for (int box : boxes) {
			assertTrue(((CheckBox) activity.findViewById(box)).isChecked());
		}
	}

	@Test
	public void callAndSmsSwitchesChangeImageBoxesAndChoice() {
		startService();
		launch();
		// The call switch starts on, with the call1 image and its boxes enabled.
		assertSwitch(R.id.btn_call, R.drawable.call1, R.id.checkBox1, true);
		// One click turns call off: call2, disabled boxes and a stored choice of 1. Clicking SMS
		// turns it on: msg1, enabled boxes and a choice of 0.
		click(R.id.btn_call);
		assertSwitch(R.id.btn_call, R.drawable.call2, R.id.checkBox2, false);
		assertSwitch(R.id.btn_msg, R.drawable.msg2, R.id.checkBox3, false);
		click(R.id.btn_msg);
		assertSwitch(R.id.btn_msg, R.drawable.msg1, R.id.checkBox4, true);
		assertEquals(1, prefs.get_choice_call());
		assertEquals(0, prefs.get_choice_msg());
		// After a new launch the stored choices bring back the same images and box states.
		launch();
		assertSwitch(R.id.btn_call, R.drawable.call2, R.id.checkBox1, false);
		assertSwitch(R.id.btn_msg, R.drawable.msg1, R.id.checkBox3, true);
	}

	private void assertSwitch(int button, int image, int box, boolean enabled) {
		ImageButton imageButton = activity.findViewById(button);
		// The drawable is identified by the resource id it was created from.
		assertEquals(image, shadowOf(imageButton.getDrawable()).getCreatedFromResId());
		assertEquals(enabled, activity.findViewById(box).isEnabled());
	}

	@Test
	public void removeAsksThenForgetsTheTag() throws Exception {
		pair();
		click(R.id.remove);
		// The left button cancels: the tag stays connected and its address stays saved.
		dialog().getLeftButton().performClick();
		assertEquals("Ring", text(R.id.btn_add));
		assertEquals(TAG_ADDRESS, prefs.getBluetoothAddress());

		click(R.id.remove);
		assertEquals("Remove this device?", content(dialog()));
		// The right button confirms. The screen returns to Scan and 0%, the saved address is
		// cleared, and the tag is dropped.
		dialog().getRightButton().performClick();
		// Lets work the confirmation left on the main looper finish before the checks.
		idle();
		assertEquals("Scan", text(R.id.btn_add));
		assertEquals("0%", text(R.id.txt_battery));
		assertEquals("", prefs.getBluetoothAddress());
		assertNull(application().swDevices.getBluetoothDevice());
	}

	@Test
	public void backKeyOffersBackgroundOrExit() {
		startService();
		launch();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog().getRightButton().performClick();
		// The right button sends the app to the home screen instead of closing it.
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The security manager turns System.exit into an exception, so the test JVM keeps running.
		// checkPermission allows everything else, including removing the manager again afterwards.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialog().getLeftButton().performClick();
			// Reached only if the left button did not call exit.
			fail("Exit quits");
		} catch (SecurityException e) {
			// Exit is called with status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// Exit also stops MyBleService.
		assertEquals(MyBleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void newerVersionDownloadsNotifiesAndInstallsOnATap() throws Exception {
		// The server offers version 2 and an APK whose body is "APK".
		serve("/download/PanicButton_edition.txt", 200, "2");
		serve("/download/PanicButton.apk", 200, "APK");
		startService();
		launch();
		// The version check runs off the main thread, so the test waits in real time for the
		// update dialog.
		await(() -> ShadowDialog.getLatestDialog() instanceof MyDialog);
		assertEquals(app.getString(R.string.soft_update_info), content(dialog()));
		// Clears the services started at launch, so the next one recorded is the one the update
		// button starts.
		shadowOf(app).clearStartedServices();
		// Accepting saves the APK URL and starts DownloadService.
		dialog().getRightButton().performClick();
		assertEquals("https://updates.example/download/PanicButton.apk", prefs.getAPKUrl());
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());

		File apk = new File("/sdcard/Panic Button.apk");
		try {
			// Runs onStartCommand with the intent the button sent.
			Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
			// Notification 6 carries the download result.
			await(() -> shadowOf(notifications()).getNotification(6) != null);
			assertEquals("APK", new String(Files.readAllBytes(apk.toPath())));
			// With action 103, the tap opens the saved file with ACTION_VIEW.
			shadowOf(notifications()).getNotification(6).contentIntent.send();
			idle();
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("file://" + apk, install.getData().toString());
		} finally {
			// Removes the APK and /sdcard, so the next test's download has to create the directory
			// again.
			apk.delete();
			apk.getParentFile().delete();
		}
	}

	@Test
	public void failedDownloadRetriesOnATap() throws Exception {
		serve("/download/PanicButton.apk", 404, "");
		// No update check runs here, so the URL is stored directly.
		prefs.saveAPKUrl("https://updates.example/download/PanicButton.apk");
		Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		await(() -> shadowOf(notifications()).getNotification(6) != null);
		// A 404 gives action 102: the tap starts the download again.
		shadowOf(notifications()).getNotification(6).contentIntent.send();
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void sameVersionAsInstalledOffersNoUpdate() throws Exception {
		// "1\n" matches the installed version once the trailing newline is set aside, so no update
		// is offered.
		serve("/download/PanicButton_edition.txt", 200, "1\n");
		startService();
		launch();
		// There is no condition to wait for when no dialog should appear, so a fixed second gives
		// the background check time to finish.
		Thread.sleep(1000);
		idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void myDialogSizesItselfAndHidesWhatIsEmpty() {
		MyDialog empty = new MyDialog(app);
		// 40 characters of content, with no title and no right button set.
		empty.setContent("0123456789012345678901234567890123456789");
		empty.show();
		assertEquals(View.GONE, empty.findViewById(R.id.text_title).getVisibility());
		assertEquals(View.GONE, empty.getRightButton().getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.line_vertical).getVisibility());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) empty.findViewById(R.id.relative_area)
				.getLayoutParams();
		assertEquals(500, params.width);
		// 40 / 36 is integer division and gives 1, so the height is (1 × 25 + 120) × 2 = 290.
		assertEquals((40 / 36 * 25 + 120) * 2, params.height);

		MyDialog full = new MyDialog(app);
		full.setTitle("Title");
		full.setRightButtonText("Right");
		full.show();
		// Content that was never set is hidden, just as the title and the right button were above.
		assertEquals(View.GONE, full.findViewById(R.id.text_content).getVisibility());
		assertEquals(View.VISIBLE, full.findViewById(R.id.text_title).getVisibility());
		assertEquals(View.VISIBLE, full.getRightButton().getVisibility());
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
