/*
 * Stand-in for a map vendor's location SDK (com.amap.api.location, served by no registry): a
 * LocationListener that also takes AMapLocation fixes.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
