/*
 * Stand-in for a map vendor's location SDK (com.amap.api.location, served by no registry): a
 * Location that also carries a city and an address.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private String city;
	private String address;

	public AMapLocation(String provider) {
		super(provider);
	}

	public String getCity() {
		return city;
	}

	public String getAddress() {
		return address;
	}
}
