/*
 * Holds the app-wide state and startup logic, and routes each stored setting through one
 * SharedPreferences file. init picks PUSH, DEMO or RELEASE mode, sets layout defaults and the
 * server URL, starts location retrieval and registers the device. After that, most callers read
 * the app's JSON description through getJsonApp. That JSON is cached in a static field and
 * reloaded from preferences or a cache file when the field is empty. Other helpers run optional
 * startup steps (auth check, mailing-list prompt, promo popup, beacon sync) and report back
 * through listener callbacks. Facebook login state comes back through the Session.StatusCallback
 * method call.
 */
package com.lorrobex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.lorrobex.Other.MessageBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields (app JSON, image loader, location client, advert WebView, app id, demo flag) are
 * shared by every instance and every activity. Instance fields hold per-application settings and
 * the Facebook login context.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
	private static final String TAG = "AppsBuilderApplication";
	
	/**
	 * Every preference read or write in this class uses this file name with MODE_PRIVATE, so all
	 * keys (json, server, auth flags, feeds, profile) share one namespace.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.lorrobex.AB_SHARED_PREFERENCES";
	public static final String AB_SERVICES = "com.lorrobex.intent.action.services";
	public static final String AB_BEACONS_SERVICES = "com.lorrobex.intent.action.beacons_services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_BROADCAST = "com.lorrobex.intent.action.broadcast";
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.lorrobex.PUSH_INTENT";
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;
	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;
	
	/**
	 * Stays 0 until setAppId runs, which init does only in RELEASE mode. getJsonApp writes its
	 * loaded JSON back to preferences only when this is non-zero.
	 */
	private static int APP_ID;
	
	private static ImageLoader.ImageCache mImageCache;
	private static ImageLoader mImageLoader;
	private static RequestQueue requestImgQueue;
	/**
	 * 4 * 1024 * 1024 = 4194304, the size handed to the BitmapLruImageCache built in
	 * getImageLoader.
	 */
	private static final int MEMORY_CACHE = 4 * 1024 * 1024;
	
	/**
	 * In RELEASE mode getServer overwrites this with the baseurl resource on every call. In DEMO
	 * mode it may hold a value set through setServer.
	 */
	private String server;
	private static boolean demo;

	/**
	 * getGoogleServicesLocationClient returns whatever this holds after asking AppsBuilderExtra to
	 * retrieve the user location. It can still be null if that call does not fill it.
	 */
	public static LocationClient mLocationClient;
	
	private boolean gpsEnabled;
	private boolean noLandscape;
	
	private MediaPlayer player;

	/**
	 * In-memory copy of the app description. It is null until setJsonApp runs or getJsonApp loads
	 * it lazily.
	 */
	private static JSONObject jsonApp;
	private static WebView advWebView;
	
	private boolean isLayoutTab;
	private boolean isLayoutTabSlide;
	private boolean isLayoutFixedMenu;
	
	/**
	 * Set by facebookLoginClicked and read later in facebookView on a background thread. It must
	 * be assigned before any Session callback arrives.
	 */
	private Activity activity;
	private OnABAuthListener authCallback;
	/**
	 * Becomes true once a login request is actually issued. facebookView reports FAILED only when
	 * this is true, so closed sessions before any attempt stay silent.
	 */
	public boolean facebookSessionStarted = false;
	
	public enum ABResult { SUCCESS, FAILED };
	public enum ABMode { DEMO, RELEASE, PUSH };
	
	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}
	
	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData response);
	}

	public interface OnSuccessListener {
		public void callback(boolean response);
	}

	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue requestQueue);
	}

	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject jsonReturn);
	}

	public interface OnJobCompleteListener {
		public void callback(ABResult success);
	}
	
	public interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}
	
	/**
	 * Carries a download's raw response text in _result plus optional arguments. Listeners parse
	 * _result themselves.
	 */
	static final class DownloadData {
		public String _result;
		public Bundle _args;
	}
	
	/**
	 * Initialize the application and the environment
	 * @param activity
	 * @param callback
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener callback) {
		// A notification launch carries the push extra. In that case PUSH is reported and none of
		// the setup below runs, so layout flags, server and app id keep their previous values.
		Intent intent = activity.getIntent();
		String data = intent.getStringExtra(AB_NOTIFICATION_PUSH_INTENT);
		if(data != null) {
			callback.callback(ABMode.PUSH);
		} else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			// Demo mode is on only when the demo string resource is exactly "1". Any other value,
			// including "true", means release.
			setAppDemo(getString(com.lorrobex.R.string.demo).equals("1"));

			// Passing null makes setServer fall back to the baseurl resource and persist it under
			// "server".
			setServer(activity, null);		
			setGpsEnabled(getString(com.lorrobex.R.string.gps).equals("1"));

			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(activity, this);
			
			Utilities.registerDevice(activity);
			
			if(isDemoApp()) {
				callback.callback(ABMode.DEMO);
			} else {
				// The app_id resource must parse as an int, or Integer.parseInt throws
				// NumberFormatException. This runs only on the release branch.
				setAppId(activity, Integer.parseInt(getString(com.lorrobex.R.string.app_id)));
				callback.callback(ABMode.RELEASE);
			}
		}
	}
	
	/**
	 * Returns true only when the app JSON has a "beacons" key whose array has at least one entry.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean beacons = false;
		if(getJsonApp(activity).has("beacons")) {
			JSONArray ibeacons = getJsonApp(activity).optJSONArray("beacons");
			if(ibeacons.length() > 0) {
				beacons = true;
			}
		}
		return beacons;
	}

	/**
	 * Return a new AppsBuilder MessageBar
	 * Attached to the activity parent
	 * @param parent
	 * @param isNetworked
	 * @return
	 */
	public MessageBar getAbMessageBar(Activity parent, boolean isNetworked) {
		return new MessageBar(parent, isNetworked);
	}
	
	/**
	 * Return a Google Service Client
	 * @param context
	 * @return {LocationClient}
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		// The client is created lazily the first time it is asked for. Later calls return the same
		// static field.
		if (mLocationClient == null) {
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}

	private void setAppDemo(boolean demo) {
		AppsBuilderApplication.demo = demo;
	}
	
	/**
	 * Return if current application is demo
	 * @return {boolean} demo
	 */
	public static boolean isDemoApp() {
		return AppsBuilderApplication.demo;
	}
	
	/**
	 * Return current volley request queue
	 * Or create a new one
	 * @param activity
	 * @return {RequestQueue}
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		// Built once and shared. The disk cache path is the path_cache resource formatted with the
		// app_id resource, with "/images" appended. Whichever activity calls first supplies the
		// context.
		if (requestImgQueue == null) {
			requestImgQueue = Volley.newRequestQueue(activity, String.format(activity.getString(com.lorrobex.R.string.path_cache), activity.getString(com.lorrobex.R.string.app_id)) + "/images");
		}
		return requestImgQueue;
	}

	/**
	 * Add a volley image Request to the queue
	 * @param activity
	 * @param request
	 */
	public static void addImageRequest(Activity activity, ImageRequest request) {
		getRequestImgQueue(activity).add(request);
	}

	/**
	 * Return the current mImageLoader
	 * @param activity
	 * @return {ImageLoader}
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		// Cache and loader are created together on first use and share the single image request
		// queue, so every caller gets the same loader and memory cache.
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		return mImageLoader;
	}
	
	public boolean noLandscape() {
		return noLandscape;
	}
	
	public void setNoLandscape(boolean noLandscape) {
		this.noLandscape = noLandscape;
	}
	
	private void setGpsEnabled(Boolean gps) {
		this.gpsEnabled = gps;
	}
	
	public boolean getGpsEnabled() {
		return this.gpsEnabled;
	}
	
	/**
	 * Stores two flags with a commit after each: whether the logout menu button is shown, and
	 * whether logout returns to the home screen.
	 */
	public void setButtonLogout(Context context, boolean enabled, boolean redirectHome) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", redirectHome).commit();
	}
	
	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}

	public boolean isAppLayoutTab() {
		return this.isLayoutTab;
	}
	
	public void setAppLayoutFixedMenu(Boolean isLayoutFixedMenu) {
		this.isLayoutFixedMenu = isLayoutFixedMenu;
	}
	
	public boolean isAppLayoutFixedMenu() {
		return this.isLayoutFixedMenu;
	}
	
	public void setAppLayoutTab(Boolean isLayoutTab) {
		this.isLayoutTab = isLayoutTab;
	}
	
	public boolean isAppLayoutTabSlide() {
		return this.isLayoutTabSlide;
	}
	
	public void setAppLayoutTabSlide(Boolean isLayoutTabSlide) {
		this.isLayoutTabSlide = isLayoutTabSlide;
	}
	
	/**
	 * Set the timestamp of login
	 * @param context
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", (new Date()).getTime()).commit();
	}
	
	/**
	 * Return the timestamp of login
	 * @param context
	 * @return {long} timeout
	 */
	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Returns -1 when no login time was ever stored.
		return settings.getLong("auth_timeout", -1);

	}
	
	/**
	 * Returns true only on the first call after the preference is absent and then stores false, so
	 * later calls in this or later runs return false.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean isFirstStart = settings.getBoolean("first_start", true);
		if(isFirstStart) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("first_start", false).commit();
		}
		return isFirstStart;
	}
	
	/**
	 * Set the Appsbuilder id in SharedPreferences
	 * @param context
	 * @param abId
	 */
	public static void setAppsBuilderId(Context context, String abId) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();		
	}
	
	/**
	 * Return the Appsbuilder id
	 * @param context
	 * @return {String} abId
	 */
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Returns an empty string when no id has been stored.
		return settings.getString("appsbuilderid", "");
	}
	
	/**
	 * @param parent
	 * @param appid
	 */
	public void setAppId(Activity parent, int appid) {
		// Only the static id is stored; the activity argument is not used.
		APP_ID = appid;
	}

	/**
	 * @param activity
	 * @param server
	 */
	public void setServer(Activity activity, String server) {
		// A null or empty server falls back to the baseurl resource. The resulting value is
		// persisted even in release mode.
		if(server == null || TextUtils.isEmpty(server)) {
			this.server = activity.getString(com.lorrobex.R.string.baseurl);
		} else {
			this.server = server;
		}
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", this.server).commit();
	}
	
	/**
	 * @return {String} server
	 */
	public String getServer() {
		// Release builds always use the baseurl resource. Demo builds use the in-memory value, or
		// else the persisted "server" key, with baseurl as the default when nothing was stored.
		if(!isDemoApp()) {
			this.server = getString(com.lorrobex.R.string.baseurl);
		} else {
			if(this.server == null) {
				SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
				server = settings.getString("server", getString(com.lorrobex.R.string.baseurl));
			}
		}
		return this.server;
	}
	
	/**
	 * @return {int} appId
	 */
	public static int getAppId() {
		return APP_ID;
	}

	/**
	 * Holds the JSON most recently returned by getFeed, or null if that parse failed.
	 */
	private JSONObject feeds;

	/**
	 * Set the next Feed to be show
	 * @param activity
	 * @param feeds
	 * @return {String} id
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		// The key is the current time in milliseconds as a string. The caller must hand this id to
		// getFeed to read the stored JSON back.
		String id = String.valueOf(System.currentTimeMillis());
		try {
			SharedPreferences settings = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(id, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Get the feed to show with ID param
	 * @param activity
	 * @param id
	 * @return {JSONObject}
	 */
	public JSONObject getFeed(Activity activity, String id) {
		// Reads and then removes the entry, so each id can be read once. A second read finds "",
		// new JSONObject("") throws, and the method returns null.
		SharedPreferences settings = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String sFeeds = settings.getString(id, "");
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(id).commit();
		try {
			this.feeds = new JSONObject(sFeeds);
		} catch (JSONException e) { e.printStackTrace(); this.feeds = null; }
		return this.feeds;
	}
	
	/**
	 * Save the JsonObject into the apps {AppsBuilderApplication}
	 * Set the json both in SharedPreferences and {AppsBuilderApplication}
	 * @param jsonApp
	 */
	public static void setJsonApp(Context context, JSONObject jsonApp) {
		// Updates the static cache first and then persists the JSON text under "json", so later
		// lazy loads find it even in a new process.
		AppsBuilderApplication.jsonApp = jsonApp;
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("json", jsonApp.toString()).commit();
	}
	
	/**
	 * Return the jsonApp
	 * If another activity has calling the getter before BuilderApplication has loaded the object
	 * This method load the json from SharedPreferences
	 * If the json is empty (the first request) it read from the cache file
	 * @param context
	 * @return {JSONObject} json
	 */
	public static JSONObject getJsonApp(Context context) {
		// Lazy load order: in-memory object, then the "json" preference, then the cache file from
		// Utilities. If parsing fails the field stays null and null is returned.
		if(AppsBuilderApplication.jsonApp == null) {
			SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			String sInfos = settings.getString("json", "");
			if(TextUtils.isEmpty(sInfos)) {
				// Try to get the cache
				sInfos = Utilities.getCacheJsonFile(context);
			}
			try {
				AppsBuilderApplication.jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) { 
				e.printStackTrace(); 
			}
			// The freshly loaded JSON is written back to preferences only once an app id is set,
			// which in init means RELEASE mode.
			if(getAppId() != 0 && AppsBuilderApplication.jsonApp != null) {
				AppsBuilderApplication.setJsonApp(context, AppsBuilderApplication.jsonApp);
			}
		}
		return AppsBuilderApplication.jsonApp;
	}
	
	/**
	 * Set Facebook authentication preferences
	 * @param authentication
	 */
	public void setFacebookPreferences(boolean authentication) {
		// Stores under "facebookAuth"; facebookView sets it to true and onClickLogout sets it to
		// false.
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}
	
	/**
	 * Check if the current application is still Facebook Authenticated
	 * @return {boolean}
	 */
	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Defaults to false when no Facebook login was ever recorded.
		return settings.getBoolean("facebookAuth", false);
	}

	/**
	 * Return the current WebView advertisement
	 * @return {WebView}
	 */
	public WebView getAdvWebView() {
		return advWebView;
	}
	
	/**
	 * Set the advertisement webview
	 * @param webView
	 */
	public void setAdvWebView(WebView webView) {
		// Kept in a static field, so the WebView outlives the activity that supplied it.
		AppsBuilderApplication.advWebView = webView;
	}

	/**
	 * Set the current status of mailing list registration
	 * @param registered
	 */
	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered).commit();
	}

	/**
	 * Return the current status of mailing list registration
	 * @return {boolean}
	 */
	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}
	
	/**
	 * Return the {MediaPlayer}
	 * @return {MediaPlayer} player
	 */
	public MediaPlayer getMediaPlayer() {
		// Created lazily on first call. Every caller then shares this one MediaPlayer instance.
		if(player == null) {
			player = new MediaPlayer();
		}
		return player;
	}
	
	/**
	 * @param activity
	 * @param json
	 * @return <Result>
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject json) {
		// SUCCESS needs a non-null JSON with a non-empty "categories" array. For example
		// {"categories":[]} or {} gives FAILED.
		if(json != null && json.has("categories") && json.optJSONArray("categories").length() > 0) {
			return ABResult.SUCCESS;
		}else {
			return ABResult.FAILED;
		}
	}

	/**
	 * @param activity
	 * @param callback
	 */
	public void logout(Activity activity, final OnAsyncDownloadCompleteListener callback) {
		Utilities.logout(activity, callback);
	}

	/**
	 * @param parent
	 * @param anchor
	 * @param json
	 * @param callback
	 * @param redirectHome
	 */
	public void checkAuthApp(Activity parent, final View anchor, JSONObject json, final OnABAuthListener callback, final boolean redirectHome) {
		final Activity activity = parent;
		// Login is required when pageoption.auth exists and its "enable" is not false. A missing
		// "enable" defaults to true, so {"pageoption":{"auth":{}}} requires login.
		JSONObject auth = null;
		boolean loginRequired = false;
		try {
			if(json != null && json.has("pageoption")) {
				auth = json.optJSONObject("pageoption").optJSONObject("auth");
			}
			if(auth != null) {
				loginRequired = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) { e.printStackTrace(); }
		if(auth != null && loginRequired) {
			prepareRunnableMainThread(parent, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, anchor, callback, redirectHome);
				}
			});
		} else {
			// With no auth config the callback fires at once on the caller's thread, not on the UI
			// thread.
			callback.onAuthListener(ABResult.SUCCESS);
		}
	}
	
	/**
	 * Execute a statement on main thread
	 * @param parent
	 * @param runnable
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
		// A null parent drops the runnable without running it.
		if(parent != null) {
			parent.runOnUiThread(runnable);
		}
	}
	
	/**
	 * @param parent
	 */
	public void checkForAuth(Activity parent) {
		JSONObject json = getJsonApp(parent);
		try {
			JSONObject pageoption = json.optJSONObject("pageoption");
			// Hides the logout button only when pageoption exists and has no auth. If pageoption
			// is absent the stored flags are left unchanged.
			if(pageoption != null && !pageoption.has("auth")) {
				setButtonLogout(parent, false, false);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * @param parent
	 * @param callback
	 */
	@SuppressLint("InlinedApi")
	public void mailingList(Activity parent, final OnJobCompleteListener callback) {
		final Activity activity = parent;
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		// The prompt appears only when the mailing-list config has enable true and the user has
		// not already answered. Otherwise the callback gets SUCCESS straight away.
		if(mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");
			// Styling the content with the input field
			final Runnable yesClick = new Runnable() {
				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;
					// Reads the email from the activity's view tree, so this relies on the dialog
					// view having been attached to that activity.
					EditText emailView = activity.findViewById(com.lorrobex.R.id.username);
					String emailSet = emailView.getText().toString();
					EmailValidator ev = EmailValidator.getInstance();				
					// Empty text or anything the commons-validator EmailValidator rejects cancels
					// submission.
					if(TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
						cancel = true;
					}	
					MessageBar mMessageBar = getAbMessageBar(activity, false);
					if(cancel) {
						// On invalid input only a message is shown. The dialog stays, the retry
						// click does nothing, and the callback is not invoked.
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
							}
						});
					} else {
						// The registered flag is set before the request is sent. The request
						// passes a null listener, so its outcome is not checked.
						setMailingListRegistered(true);
						activity.findViewById(com.lorrobex.R.id.login).setVisibility(View.GONE);
						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = AppsBuilderApplication.this.getServer() + activity.getString(com.lorrobex.R.string.mailing_list_register);
						data.put("email", emailSet);
						Utilities.getRemoteFile(activity, sUrl, data, null, false);
						// Show mailing list message on yes
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
						});
					}
				}
			};

			// Declining also marks the user as registered, so the prompt is not shown again.
			final Runnable noClick = new Runnable() {
				@Override
				public void run() {
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};
			
			// With a null parent no dialog is shown and the callback is not invoked.
			if(parent != null) {
				parent.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Reuses the login dialog layout, turning its username field into an email
						// input with the configured message above it.
						View v = Utilities.inflateLoginView(activity);
						Utilities.prepareDialogStyle(activity, v);
						TextView mMessage = v.findViewById(com.lorrobex.R.id.message);
						EditText emailView = v.findViewById(com.lorrobex.R.id.username);
						mMessage.setText(mailingListMessage);
						emailView.setHint("email@");
						emailView.setText("");
						emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						emailView.setVisibility(View.VISIBLE);
						Utilities.prepareRunnableAuth(activity, v, yesClick, noClick, false);					
					}
				});
			}
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}
	
	/**
	 * Display a promotional popup
	 * @param parent
	 * @param callback
	 */
	public void promoPopup(Activity parent, final OnJobCompleteListener callback) {
		Utilities.hideSoftwareKeyboard(parent);
		final Activity activity = parent;
		final AppsBuilderApplication app = (AppsBuilderApplication) parent.getApplication();
		// Load the content
		String url = app.getServer() + String.format(activity.getString(com.lorrobex.R.string.get_promo_popup), getAppId());
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {					
					// An empty "message" means there is no promo, and the callback gets SUCCESS.
					// Parse errors also end in SUCCESS, so startup carries on either way.
					JSONObject content = new JSONObject(response._result);
					final String output = content.optString("message");
					if(TextUtils.isEmpty(output)) {
						callback.callback(ABResult.SUCCESS);
					} else {
				        final ViewGroup container = activity.findViewById(android.R.id.content);
				        // Posting to the content view moves the UI work onto the main thread,
				        // since this listener may run elsewhere.
				        container.post(new Runnable() {
				        	@Override
				            public void run() {
						        LayoutInflater inflater = activity.getLayoutInflater();
						        // Inflating with the container as root attaches the popup over the
						        // current content; the container view is then looked up inside it.
						        final View mContainer = inflater.inflate(com.lorrobex.R.layout.promopopup, container).findViewById(com.lorrobex.R.id.promopopupContainer);
						        mContainer.setVisibility(View.VISIBLE);
						        WebView mWebView = mContainer.findViewById(com.lorrobex.R.id.content);
						        TextView mButton = mContainer.findViewById(com.lorrobex.R.id.mbButton);
						        mButton.setText("OK");
						        mButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										// The callback fires only after the user taps OK, so the
										// startup sequence waits on this popup.
										mContainer.setVisibility(View.INVISIBLE);
										callback.callback(ABResult.SUCCESS);
									}
								});
						        // The server is the base URL, so relative links and resources in
						        // the HTML resolve against it.
						        mWebView.loadDataWithBaseURL(app.getServer(), output, "text/html", "utf-8", null);
				        	}
				        });
					}
				} catch (Exception e) {
					e.printStackTrace();
					callback.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}
	
	/**
	 * Attach the child categories to the category found at the given position path
	 * @param activity
	 * @param position
	 * @param childCategories
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
		// The position is a path of indices through nested "child" arrays. Every index but the
		// last descends one level, and the last one picks the category whose "child" is replaced.
		// For example [2,0] sets categories[2].child[0].child. Only the in-memory JSON changes;
		// nothing is persisted here.
		if(position != null && position.size() != 0) {
			try {
				JSONArray categories = AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories");
				int i = 0;
				while(i < position.size()-1) {
					categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
					i++;
				}
				categories.getJSONObject(position.get(i)).put("child", childCategories);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Return the category found at the given position path
	 * @param activity
	 * @param position
	 * @return {JSONObject}
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> position) {
		// A null or empty path returns the whole app JSON. A path such as [1,3] returns
		// categories[1].child[3]. A bad index or a missing "child" makes it return null.
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		if(position != null && position.size() != 0) {
			try {
				JSONArray categories = json.getJSONArray("categories");
				int i = 0;
				while(i < position.size()-1) {
					categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
					i++;
				}
				json = categories.getJSONObject(position.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			} catch (NullPointerException e) {
				e.printStackTrace();
				json = null;
			}
		}
		return json;
	}
	
	/**
	 * Facebook Login Method
	 * @param activity
	 * @param appId
	 * @param savedInstanceState
	 * @param listener
	 */
	public void facebookLoginClicked(Activity activity, String appId, Bundle savedInstanceState, OnABAuthListener listener) {
		// These are saved for facebookView, which runs later through call() when the session state
		// changes.
		this.activity = activity;
		this.authCallback = listener;
		Session session = null;
		if(session == null) {
	        // Check for an open session
	        if (savedInstanceState != null) {
	        	// Restore the active session
	            session = Session.restoreSession(activity, null, this, savedInstanceState);
	        }
	        if (session == null) {
	        	// Create a new active session
	        	session = new Session.Builder(activity).setApplicationId(appId).build();
	        }
	        Session.setActiveSession(session);
	        // A cached token is opened right away without prompting the user.
	        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				// Open the session with the cached token
	            session.openForRead(new Session.OpenRequest(activity).setCallback(this));
	        }
		}
        // A login is attempted only when the session is new, closed, or failed. Opening or opened
        // sessions are left to the status callback.
        if(session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
        	if(Utilities.isNetworkAvailable(activity)) {
        		// A session that is neither opened nor closed (CREATED) is opened in place. A
        		// closed one is replaced through openActiveSession with the login UI allowed.
        		if(!session.isOpened() && !session.isClosed()) {
        			facebookSessionStarted = true;
        			session.openForRead(new Session.OpenRequest(activity).setCallback(this));
        		} else {
        			Session.openActiveSession(activity, true, this);
        			facebookSessionStarted = true;
        		}
        	} else {
        		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        		// Without a network connection, a message is shown and no login starts.
        		app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
        	}
        }
	}
	
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Every Facebook session state change is routed to facebookView.
		facebookView(session);
	}
	
	/**
	 * Store user facebook data
	 * @param session
	 */
	private void facebookView(Session session) {
		// When the session is open the flag is stored and the token is posted to the registration
		// URL on a new thread. The listener gets SUCCESS at once, without waiting for that
		// request.
		if(session.isOpened()) {
			// Register the facebook account
			setFacebookPreferences(true);
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
					// Facebook registration
					HashMap<String, String> data = new HashMap<String, String>();
					String url = app.getServer() + String.format(getString(com.lorrobex.R.string.facebook_register), getAppId());
					data.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							try {
								JSONObject jResponse = new JSONObject(sResponse);
								// The server's user_profile value is stored as text. Any parse
								// error or missing key is swallowed, leaving the stored profile
								// unchanged.
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {
							}					
						}
					}, false);	
				}
			});
			t.start();
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if(facebookSessionStarted) {
			if(session.isClosed()) {
				authCallback.onAuthListener(ABResult.FAILED);
			}
		}
	}
	
	/**
	 * Logout user from facebook
	 * @param activity
	 */
	public void onClickLogout(Activity activity) {		
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
		// getActiveSession returns null if no Facebook login was ever set up in this process.
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}
	
	/**
	 * Register the beacons parsed to user device
	 * @param activity
	 * @param callback
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		boolean hasBeacons = false;
		// With beacons
		if(hasBeacons(activity)) {
			// Each beacon from the app JSON is upserted into the local database.
			JSONArray ibeacons = getJsonApp(activity.getApplicationContext()).optJSONArray("beacons");
			if(ibeacons != null && ibeacons.length() > 0) {
				Log.i(TAG, "beacon");
				hasBeacons = true;
				List<Integer> ids = new ArrayList<Integer>();
				// Modify the beacon DB
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(AppsBuilderApplication.this);
				dbHelper.open();
				// Disabled all the registered beacons
				dbHelper.disableAllBeacons();
				// Verify how many beacons are stored in the local database
				Cursor cursor = dbHelper.getAllBeacons();
				while(cursor.moveToNext()) {
					ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
				}
				cursor.close();
				for(int x=0; x<ibeacons.length(); x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					// Matching is by the JSON "id" against stored _id values: a known id is
					// updated and an unknown one is inserted.
					if(ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}else {
						dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}
				}
				dbHelper.close();
			}
		}
		// Without beacons, check for bluetooth
		if(!hasBeacons) {
			// If there are no beacons, return immediately
			callback.callback(ABResult.SUCCESS);			
		} else {
			// When beacons exist, Bluetooth is checked first. The callback always receives SUCCESS
			// whatever the check returns.
			Utilities.verifyBluetooth(activity, new OnSuccessListener() {
				@Override
				public void callback(boolean response) {
					callback.callback(ABResult.SUCCESS);
				}
			});
		}	
	}

	public void setUserProfile(Context app, String userProfile) {
		SharedPreferences settings = app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Stores the profile as raw text under "user_profile"; getUserProfile returns "" when it
		// is absent.
		settings.edit().putString("user_profile", userProfile).commit();
	}
	
	public String getUserProfile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	public boolean enabledUserProfile(Context context) {
		String mUserProfile = getUserProfile(context);
		// A profile counts as present only when its text is longer than three characters: "" or
		// "{}" gives false, while {"a":1} gives true.
		return mUserProfile.length()>3;
	}
}
