/*
 * Stand-in for the maps model class LatLng (play-services-maps, not reachable from here): a
 * position in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * Keeps the degrees as given, unlike Play services LatLng, which clamps latitude and wraps
	 * longitude.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
