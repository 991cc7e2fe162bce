/*
 * Loads the app's JSON from the server, checks it, and then takes the user through a chain of
 * steps before listing the app's categories. onCreate hands control to the application's init, and
 * its callback either shows a push text or calls loadApp. loadApp downloads on a background
 * thread, and startApp is posted back to the UI thread. startApp stores the checked JSON and then
 * runs the login, mailing list, promo popup and beacons one after another, each started from the
 * previous step's callback. The options menu is rebuilt from the login state on each prepare.
 */
package com.lorrobex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorrobex.AppsBuilderApplication.ABMode;
import com.lorrobex.AppsBuilderApplication.ABResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start: loads the app JSON, asks for the login, then runs the app's jobs and lists its categories
 */
public class AppsBuilderMain extends Activity {
	private AppsBuilderApplication app;

	/**
	 * Receives the mode the app starts in; onCreate passes one to app.init as a lambda.
	 */
	public interface OnABModeListener {
		public void callback(ABMode mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		app = (AppsBuilderApplication) getApplication();
		// A push start only shows the notification text carried by the launching intent and loads
		// nothing; any other mode loads the app.
		app.init(this, mode -> {
			if(mode == ABMode.PUSH) {
				app.getAbMessageBar(this, false).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
			} else {
				loadApp();
			}
		});
	}

	private void loadApp() {
		// The get_app resource is a format pattern that takes the app id, and the result is
		// appended to the server base.
		String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId());
		// getRemoteFile calls back on its own thread, so startApp is posted to the UI thread; the
		// true flag also writes the body to the cache file, and a failed request leaves _result
		// unset.
		Utilities.getRemoteFile(this, url, null, response -> runOnUiThread(() -> startApp(response._result)), true);
	}

	private void startApp(String result) {
		JSONObject json;
		try {
			// A body that does not parse, including a missing one, lands here, so the JSON the
			// application already holds is used instead.
			json = new JSONObject(result);
		} catch (Exception e) {
			json = AppsBuilderApplication.getJsonApp(this);
		}
		// On failure nothing is stored, and the RETRY button runs loadApp again, so each retry
		// fetches from the server anew.
		if(app.checkForIntegrity(this, json) == ABResult.FAILED) {
			app.getAbMessageBar(this, true).show("The app could not be loaded.", "RETRY", -1, this::loadApp);
			return;
		}
		// Stored only after the check passes, so later steps that read the app JSON see the
		// checked copy.
		AppsBuilderApplication.setJsonApp(this, json);
		app.checkForAuth(this);
		// Each step starts in the previous one's callback; a login that fails or is cancelled ends
		// the chain, so no categories show.
		app.checkAuthApp(this, findViewById(R.id.anchor), json, login -> {
			if(login == ABResult.SUCCESS) {
				app.mailingList(this, mailing -> runOnUiThread(() ->
					app.promoPopup(this, promo -> runOnUiThread(() ->
						app.beacons(this, beacons -> runOnUiThread(this::showCategories))))));
			}
		}, true);
	}

	private void showCategories() {
		// One list row per category, taking its name in array order.
		JSONArray categories = AppsBuilderApplication.getABCategory(this, null).optJSONArray("categories");
		ArrayList<String> names = new ArrayList<String>();
		for(int i = 0; i < categories.length(); i++) {
			names.add(categories.optJSONObject(i).optString("name"));
		}
		((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared first because add appends on every call and the login state can change between
		// calls; without this the items would repeat.
		menu.clear();
		if(app.getButtonLogoutEnabled(this)) {
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_LOGOUT, Menu.NONE, "Logout");
		}
		if(app.enabledUserProfile(this)) {
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_PROFILE, Menu.NONE, "Profile");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == AppsBuilderApplication.MENU_LOGOUT) {
			// Read before logout, because logout resets the logout button settings that hold this
			// value.
			final boolean home = app.isButtonMenuLogoutHome(this);
			if(app.facebookSessionStarted) {
				app.onClickLogout(this);
			}
			// When the button was set to go home, the activity starts a new copy of itself and
			// finishes, which begins the load and login again.
			app.logout(this, response -> runOnUiThread(() -> {
				if(home) {
					startActivity(new Intent(this, AppsBuilderMain.class));
					finish();
				}
			}));
			return true;
		}
		if(item.getItemId() == AppsBuilderApplication.MENU_PROFILE) {
			// Stays empty when the stored profile is not JSON, and the bar then shows an empty
			// message.
			String name = "";
			try {
				name = new JSONObject(app.getUserProfile(this)).optString("name");
			} catch (Exception e) {
				e.printStackTrace();
			}
			app.getAbMessageBar(this, false).show(name, "OK", -1, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
