/*
 * Wraps a latitude and longitude in a Google Maps LatLng.
 */
package com.example.manage;

import com.google.android.gms.maps.model.LatLng;

public class Utils {

	public static LatLng getLatLng(double latitude, double longitude) {
		return new LatLng(latitude, longitude);
	}
}
