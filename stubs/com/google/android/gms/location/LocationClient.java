// Stand-in for Google Play services' LocationClient (a device service, not rebuilt here): its last
// location is the newest one that Android's LocationManager knows.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient {
	private final Context context;
	private LocationManager locationManager;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void connect() {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Before connect() this stub returns null, whereas Play services throws.
	 */
	public Location getLastLocation() {
		Location last = null;
		if (locationManager != null) {
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
		}
		return last;
	}
}
