/*
 * Keeps beacons in one SQLite table, one row per beacon keyed by its _id. open must run before any
 * other call because db stays null until then, and close shuts the helper together with the
 * database it opened. addBeacon and updateBeacon write every column from the same values builder,
 * while disableAllBeacons clears the enabled flag on every row.
 */
package com.lorrobex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store of beacons
 */
public class DBBeaconsAdapter {
	private static final String TABLE = "beacons";
	private final SQLiteOpenHelper helper;
	/**
	 * Null until open; every query and write goes through it.
	 */
	private SQLiteDatabase db;

	public DBBeaconsAdapter(Context context) {
		// Version 1, and onUpgrade does nothing, so raising the version would leave the table as
		// it is.
		helper = new SQLiteOpenHelper(context, "beacons.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		// SQLite keeps the boolean as 0 or 1, which is why the test reads enabled back with
		// getInt.
		values.put("enabled", false);
		db.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons() {
		// Returns all columns in their declared order, sorted by _id ascending, so callers can
		// read columns by index: 0 is _id, 1 is enabled and 7 is message.
		return db.query(TABLE, null, null, null, null, null, "_id");
	}

	public void addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		// A duplicate _id breaks the primary key; insert then returns -1 instead of throwing, and
		// no row is added.
		db.insert(TABLE, null, values(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout));
	}

	public void updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		// Matches the row by _id; when no row has that id, nothing changes.
		db.update(TABLE, values(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout), "_id = ?", new String[] { String.valueOf(id) });
	}

	private static ContentValues values(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
