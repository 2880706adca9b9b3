package com.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.example.callphone.MainActivity;
import com.example.service.MyBleService;
import com.pelvivo.panicbutton.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric plays the phone. It declares Bluetooth LE, creates MyBleService as the
 * phone would and hands its binder to bindService, launches MainActivity from its launcher intent
 * and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Without the feature the service sets up no Bluetooth.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// create() runs onCreate only; the binder is handed over below so the activity's
		// bindService connects.
		MyBleService service = Robolectric.buildService(MyBleService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyBleService.class),
				service.onBind(null));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create to resume.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Runs what the launch posted to the main looper, so the fields show their loaded values.
		shadowOf(app.getMainLooper()).idle();
		int[] ids = { R.id.vision, R.id.btn_add, R.id.ext_tel1, R.id.ext_tel2, R.id.ext_msg_cal1,
				R.id.ext_msg_tel2, R.id.txt_help_msg, R.id.txt_battery };
		for (int id : ids) {
			TextView view = activity.findViewById(id);
			// The resource entry name, such as btn_add, labels each line.
			System.out.println(app.getResources().getResourceEntryName(id) + ": " + view.getText());
		}
	}
}
