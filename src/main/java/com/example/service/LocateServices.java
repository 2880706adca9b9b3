package com.example.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

/**
 * Finds the phone's position for the panic SMS: the last fix of the GPS or network provider, else
 * the first fix of the next updates. Its address is looked up off the main thread, both go to
 * MyBleService by the GETMSGSEND broadcast, and the service stops.
 */
public class LocateServices extends Service {

	LocationManager locationManager;
	/**
	 * Several providers may answer; only the first location is sent.
	 */
	boolean located;
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// One listener serves every provider, so this removes all their requests.
			locationManager.removeUpdates(this);
			if (!located) {
				located = true;
				sendLocation(location);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		located = false;
		// GPS first; a cached location is sent at once and its age is not checked.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				sendLocation(location);
				return START_NOT_STICKY;
			}
		}
		// Only enabled providers; with none, nothing is requested and no broadcast is sent.
		for (String provider : locationManager.getProviders(true)) {
			// 0 ms and 0 m: the first location from any provider is wanted at once.
			locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
		}
		return START_NOT_STICKY;
	}

	void sendLocation(final Location location) {
		// The listener is called on the main thread; the address lookup runs here instead.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String address = MyBleService.getInstance().queryAddress(location.getLatitude(),
						location.getLongitude());
				Intent intent = new Intent(MyBleService.GETMSGSEND);
				intent.putExtra("latitude", location.getLatitude());
				// The key is spelled "longtitude"; the receiver must read the same spelling.
				intent.putExtra("longtitude", location.getLongitude());
				intent.putExtra("address", address);
				sendBroadcast(intent);
				stopSelf();
			}
		}).start();
	}
}
