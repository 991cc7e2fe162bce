package com.lorrobex;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * The user's location retrieval
 */
public class AppsBuilderExtra {

	/**
	 * Start the location retrieval when the app's GPS setting is on
	 * @param activity
	 * @param app
	 */
	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if(app.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	/**
	 * Create and connect the location client of the app
	 * @param context
	 */
	public void setUserLocationRetrieve(Context context) {
		// The application context keeps the client from holding on to the activity that asked for
		// it.
		LocationClient client = new LocationClient(context.getApplicationContext());
		client.connect();
		// Kept in the application's static field so that later code can reach the client once it
		// has connected.
		AppsBuilderApplication.mLocationClient = client;
	}
}
