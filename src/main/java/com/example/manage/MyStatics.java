package com.example.manage;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.LocationManager;

/**
 * Shared switches and small lookups: the Bluetooth state that MyBleService keeps current, the
 * analytics switch, the installed version, the GPS state and the time in seconds.
 */
public class MyStatics {

	// Set by MyBleService from the adapter's state; read before a scan is started or stopped.
	public static boolean bluetoothEnabled = false;
	/**
	 * A compile-time constant: readers get its value inlined, so changing it needs them rebuilt
	 * too.
	 */
	public static final boolean UMENG_SDK_OPEN = true;

	/**
	 * Returns an empty string when the package manager cannot find this app's own package.
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Returns 0 when this app's own package cannot be found.
	 */
	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Only the GPS provider counts; network location being on still gives false.
	 */
	public static boolean isGpsOn(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	// Seconds, as the low-battery rule compares them (1800 is 30 minutes).
	public static long getnowTime() {
		// Integer division drops the rest: 1999 ms gives 1 s.
		return System.currentTimeMillis() / 1000;
	}
}
