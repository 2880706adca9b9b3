/*
 * Stand-in for a map vendor's location SDK (com.amap.api.location, served by no registry): plain,
 * over the phone's own LocationManager.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.LocationManager;

public class LocationManagerProxy {

	private final LocationManager locationManager;

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	// The phone's own providers decide which fixes come; nothing to switch here.
	public void setGpsEnable(boolean enable) {
	}

	public void removeUpdates(AMapLocationListener listener) {
		locationManager.removeUpdates(listener);
	}
}
