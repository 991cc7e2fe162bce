package com.lorrobex;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lorrobex.AppsBuilderApplication.ABResult;
import com.lorrobex.Other.MessageBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Utilities {
	private static final String TAG = "Utilities";

	/** The queue type that OnAsyncDownloadQueueCompleteListener hands on. */
	public static class FileRequestQueue {
	}

	/**
	 * Fetch the url off the main thread: a POST of the form data when there is any, else a GET
	 * The listener gets the body, or a null result when the request fails
	 * @param context
	 * @param url
	 * @param data
	 * @param listener
	 * @param appJson the body is the app JSON, to be kept in the cache file too
	 */
	public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> data, final AppsBuilderApplication.OnAsyncDownloadCompleteListener listener, final boolean appJson) {
		// A plain thread, so the listener runs on it and not on the UI thread. Callers that touch
		// views must go back with runOnUiThread.
		new Thread(() -> {
			// _result is set only on an HTTP 200 answer. The listener runs after a failure or any
			// other status code as well.
			AppsBuilderApplication.DownloadData response = new AppsBuilderApplication.DownloadData();
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				// Form data turns the request into a POST with a URL-encoded body. Without it the
				// request is a GET.
				if(data != null) {
					Uri.Builder form = new Uri.Builder();
					for(Map.Entry<String, String> field : data.entrySet()) {
						form.appendQueryParameter(field.getKey(), field.getValue());
					}
					connection.setDoOutput(true);
					try (OutputStream out = connection.getOutputStream()) {
						out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
					}
				}
				if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					response._result = read(connection.getInputStream());
					// Only a 200 answer overwrites the cache file, so a failed download keeps the
					// previous copy.
					if(appJson) {
						File cache = getCacheJsonPath(context);
						// The per-app folder does not exist yet on a first run.
						cache.getParentFile().mkdirs();
						try (OutputStream out = new FileOutputStream(cache)) {
							out.write(response._result.getBytes("UTF-8"));
						}
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "Download of " + url + " failed", e);
			}
			if(listener != null) {
				listener.onAsyncDownloadComplete(response);
			}
		}).start();
	}

	private static File getCacheJsonPath(Context context) {
		// The app_id resource fills the path_cache format, so each app id gets its own app.json.
		String folder = String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id));
		return new File(new File(context.getCacheDir(), folder), "app.json");
	}

	/**
	 * @param context
	 * @return {String} the cached app JSON, "" when there is none
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			// A missing file throws FileNotFoundException, an IOException, so a first run gets "".
			return read(new FileInputStream(getCacheJsonPath(context)));
		} catch (IOException e) {
			return "";
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The try closes the stream passed in, even when reading fails.
		try (InputStream input = in) {
			input.transferTo(out);
		}
		// Decoded as UTF-8, whatever charset the server declares.
		return out.toString("UTF-8");
	}

	/**
	 * Register the device on the server once, keeping the Appsbuilder id that it answers
	 * @param activity
	 */
	public static void registerDevice(final Activity activity) {
		// Runs only while no id is stored. A failed registration stores nothing, so the next call
		// tries again.
		if(TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity))) {
			HashMap<String, String> data = new HashMap<String, String>();
			// String.valueOf sends the text "null" when ANDROID_ID is null.
			data.put("device", String.valueOf(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)));
			String url = ((AppsBuilderApplication) activity.getApplication()).getServer() + activity.getString(R.string.register_device);
			// Runs on the download thread. A null or malformed answer is logged and leaves the id
			// empty.
			getRemoteFile(activity, url, data, response -> {
				try {
					AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("appsbuilderid"));
				} catch (Exception e) {
					Log.e(TAG, "Device registration failed", e);
				}
			}, false);
		}
	}

	public static boolean isNetworkAvailable(Activity activity) {
		NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network, or one that is still connecting, counts as unavailable.
		return network != null && network.isConnected();
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's token works whichever view has the focus.
		manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * @param activity
	 * @return {JSONObject} the mailing list settings of the app, null when it has none
	 */
	public static JSONObject getMailingListEnabled(Activity activity) {
		// Null when the entry is missing or is not an object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	/**
	 * Inflate the login view into the activity's content
	 * @param activity
	 * @return {View} login
	 */
	public static View inflateLoginView(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Inflated with the content as parent for its layout params, then added as the content's
		// last child so it lies on top.
		View login = activity.getLayoutInflater().inflate(R.layout.login, content, false);
		content.addView(login);
		return login;
	}

	/**
	 * Show the dialog view above the content
	 * @param activity
	 * @param v
	 */
	public static void prepareDialogStyle(Activity activity, View v) {
		v.setVisibility(View.VISIBLE);
		// Moves the view to the end of its parent's children so that it draws over them.
		v.bringToFront();
	}

	private static void closeView(View v) {
		((ViewGroup) v.getParent()).removeView(v);
	}

	/**
	 * Bind the dialog buttons: OK runs yesClick, cancel closes the dialog and runs noClick
	 * @param activity
	 * @param v
	 * @param yesClick
	 * @param noClick
	 * @param password whether the password field shows
	 */
	public static void prepareRunnableAuth(Activity activity, final View v, final Runnable yesClick, final Runnable noClick, boolean password) {
		v.findViewById(R.id.password).setVisibility(password ? View.VISIBLE : View.GONE);
		// OK does not close the dialog, so a refused attempt can be retried in place; closing is
		// up to yesClick.
		v.findViewById(R.id.ok).setOnClickListener(button -> yesClick.run());
		v.findViewById(R.id.cancel).setOnClickListener(button -> {
			closeView(v);
			noClick.run();
		});
	}

	/**
	 * Ask for the app's login, unless one is recorded
	 * @param activity
	 * @param anchor the view the login guards
	 * @param callback
	 * @param redirectHome
	 */
	public static void checkForAppAuth(final Activity activity, final View anchor, final AppsBuilderApplication.OnABAuthListener callback, final boolean redirectHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// -1 means no login is recorded. Any other value skips the form and answers SUCCESS at
		// once.
		if(app.getTimeoutAuthentication(activity) != -1) {
			callback.onAuthListener(ABResult.SUCCESS);
			return;
		}
		// The app JSON must carry pageoption.auth; optJSONObject gives null otherwise.
		JSONObject auth = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption").optJSONObject("auth");
		final View v = inflateLoginView(activity);
		prepareDialogStyle(activity, v);
		// The guarded view stays hidden until a login succeeds, and a cancel leaves it hidden.
		anchor.setVisibility(View.INVISIBLE);
		((TextView) v.findViewById(R.id.message)).setText(auth.optString("message"));
		final Runnable loggedIn = () -> {
			// The login is recorded first, so a later check skips the form.
			app.setTimeoutAuthentication(activity);
			app.setButtonLogout(activity, true, redirectHome);
			closeView(v);
			anchor.setVisibility(View.VISIBLE);
			callback.onAuthListener(ABResult.SUCCESS);
		};
		final String facebookAppId = auth.optString("facebook_app_id");
		// The Facebook button shows only when the auth block names an app id.
		if(!TextUtils.isEmpty(facebookAppId)) {
			View facebook = v.findViewById(R.id.facebook);
			facebook.setVisibility(View.VISIBLE);
			facebook.setOnClickListener(button -> app.facebookLoginClicked(activity, facebookAppId, null, result -> {
				if(result == ABResult.SUCCESS) {
					// loggedIn touches views, so it runs on the UI thread.
					activity.runOnUiThread(loggedIn);
				}
			}));
		}
		prepareRunnableAuth(activity, v, () -> {
			hideSoftwareKeyboard(activity);
			final MessageBar messageBar = app.getAbMessageBar(activity, true);
			String username = ((TextView) v.findViewById(R.id.username)).getText().toString();
			String password = ((TextView) v.findViewById(R.id.password)).getText().toString();
			// Empty fields are refused before any request is sent.
			if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				messageBar.show("Please insert username and password.", "RETRY", -1, null);
				return;
			}
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("username", username);
			data.put("password", password);
			// Empty while registerDevice has not been answered.
			data.put("device", AppsBuilderApplication.getAppsBuilderId(activity));
			String url = app.getServer() + String.format(activity.getString(R.string.login), AppsBuilderApplication.getAppId());
			getRemoteFile(activity, url, data, response -> activity.runOnUiThread(() -> {
				try {
					// A null body from a failed download throws here and shows the connection
					// message. So does an answer without success, or one with success but without
					// user_profile.
					JSONObject answer = new JSONObject(response._result);
					if(answer.getBoolean("success")) {
						app.setUserProfile(activity, answer.getJSONObject("user_profile").toString());
						loggedIn.run();
					} else {
						messageBar.show(answer.optString("message"), "RETRY", -1, null);
					}
				} catch (Exception e) {
					messageBar.show("Check your internet connection", "RETRY", -1, null);
				}
			}), false);
		}, () -> callback.onAuthListener(ABResult.FAILED), true);
	}

	/**
	 * Tell the server of the logout and clear the recorded login, the logout button and the profile
	 * @param activity
	 * @param callback
	 */
	public static void logout(Activity activity, AppsBuilderApplication.OnAsyncDownloadCompleteListener callback) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("device", AppsBuilderApplication.getAppsBuilderId(activity));
		// The server is told in the background. The local state below is cleared at once, whatever
		// its answer.
		getRemoteFile(activity, app.getServer() + String.format(activity.getString(R.string.logout), AppsBuilderApplication.getAppId()), data, callback, false);
		// With auth_timeout gone, getTimeoutAuthentication answers -1, so the next check asks for
		// the login again.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
		app.setButtonLogout(activity, false, false);
		app.setUserProfile(activity, "");
	}

	/**
	 * Answer true when Bluetooth is on, else ask to turn it on and answer false
	 * @param activity
	 * @param listener
	 */
	@SuppressWarnings("deprecation")
	public static void verifyBluetooth(Activity activity, final AppsBuilderApplication.OnSuccessListener listener) {
		// A device without Bluetooth has no adapter and is treated as turned off.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter != null && adapter.isEnabled()) {
			listener.callback(true);
		} else {
			// false reaches the listener only after the user clicks OK, so the chain waits on the
			// bar.
			new MessageBar(activity, false).show("Please turn Bluetooth on to use the beacons.", "OK", -1, () -> listener.callback(false));
		}
	}
}
