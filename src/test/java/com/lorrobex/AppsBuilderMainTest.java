/*
 * Runs AppsBuilderMain under Robolectric against a server object started at the baseurl resource,
 * and checks each stage of the start: loading and caching the app JSON, the error bar and its
 * retry, the password login and logout, the Facebook login, the mailing list, the promo popup, the
 * beacons and a push start. Each test gets a new server and clears the app JSON held in a static
 * field, so one test's loaded app does not carry into the next. Downloads finish on background
 * threads, so checks wait through Host.waitFor, which also runs the main looper so that posted
 * callbacks are delivered.
 */
package com.lorrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.lorrobex.AppsBuilderApplication.ABResult;
import com.lorrobex.server.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** The app's jobs, as AppsBuilderMain starts them against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest {
	private static final String LOGIN = "Please log in to the Sample app";
	private static final String ERROR = "The app could not be loaded.";
	private static final String MAILING = "Join our mailing list";
	private static final String BLUETOOTH = "Please turn Bluetooth on to use the beacons.";
	private AppsBuilderApplication app;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		// tearDown stops whatever this field holds, so a test that starts a new server must assign
		// it here.
		server = new StandInServer(app.getString(R.string.baseurl));
		forgetJsonApp();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The app JSON stays in a static field for the whole process; a new run of the app starts without it. */
	static void forgetJsonApp() throws Exception {
		Field jsonApp = AppsBuilderApplication.class.getDeclaredField("jsonApp");
		jsonApp.setAccessible(true);
		// The field is static, so the target passed is null.
		jsonApp.set(null, null);
	}

	private static AppsBuilderMain start() {
		// setup runs create, start and resume, so loading has begun by the time this returns, but
		// its download finishes later.
		return Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
	}

	static void shows(Activity activity, String text) throws InterruptedException {
		// Waits up to five seconds for the text to be shown; the text itself is the failure
		// message.
		assertTrue(text, Host.waitFor(() -> Host.texts(activity).contains(text), 5000));
	}

	private static void click(Activity activity, String text) {
		List<TextView> views = Host.shown(activity.getWindow().getDecorView(), new ArrayList<TextView>());
		// Searches from the end, so when two views share a text, such as the promo's OK and the
		// Bluetooth bar's OK, the one added last is clicked.
		for (int i = views.size() - 1; i >= 0; i--) {
			if (views.get(i).getText().toString().equals(text)) {
				views.get(i).performClick();
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	private static void submit(Activity activity, String username, String password) {
		((TextView) activity.findViewById(R.id.username)).setText(username);
		((TextView) activity.findViewById(R.id.password)).setText(password);
		// The mailing list tests call this too, so its form uses the same field ids, with the
		// password left empty.
		activity.findViewById(R.id.ok).performClick();
	}

	/** Skips the login, the mailing list and the promo popup, so that the beacons come next. */
	private void skipToBeacons() throws Exception {
		// A recorded login timeout makes checkForAppAuth answer SUCCESS without showing the form.
		app.setTimeoutAuthentication(app);
		app.setMailingListRegistered(true);
		// An empty promo lets the popup step go on at once.
		server.data.put("promo", "");
	}

	@Test
	public void startLoadsTheAppAndShowsTheLogin() throws Exception {
		AppsBuilderMain main = start();
		shows(main, LOGIN);
		// The login form keeps the anchor hidden until a login succeeds.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.anchor).getVisibility());
		// The device id from the server's registration arrives on a background thread, hence the
		// wait.
		assertTrue(Host.waitFor(() -> "ab1".equals(AppsBuilderApplication.getAppsBuilderId(app)), 5000));
	}

	@Test
	public void startWithTheServerDownReadsTheCacheFile() throws Exception {
		shows(start(), LOGIN);
		// With the server stopped and both the static copy and the stored json preference removed,
		// the second start has only the cache file written by the first start to load from.
		server.stop();
		forgetJsonApp();
		app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("json").commit();
		shows(start(), LOGIN);
	}

	@Test
	public void appThatCannotBeLoadedShowsTheErrorUntilRetried() throws Exception {
		// With the server down, the first fetch fails and the error bar shows.
		server.stop();
		AppsBuilderMain main = start();
		shows(main, ERROR);
		server = new StandInServer(app.getString(R.string.baseurl));
		// Without categories the retried app fails the integrity check and the error shows again;
		// once they are put back, the next retry reaches the login.
		JSONArray categories = (JSONArray) server.data.getJSONObject("app").remove("categories");
		click(main, "RETRY");
		shows(main, ERROR);
		server.data.getJSONObject("app").put("categories", categories);
		click(main, "RETRY");
		shows(main, LOGIN);
	}

	@Test
	public void loginChecksTheCredentialsAndLogoutClearsThem() throws Exception {
		AppsBuilderMain main = start();
		shows(main, LOGIN);
		// Empty fields are refused before any request is sent.
		main.findViewById(R.id.ok).performClick();
		shows(main, "Please insert username and password.");
		// A wrong password makes the server answer success false, and the bar shows the server's
		// message.
		submit(main, "anna@example.com", "wrong");
		shows(main, "Wrong username or password");
		submit(main, "anna@example.com", "secret");
		shows(main, MAILING);
		// After a good login, the anchor shows again, logout is enabled with a return home, and
		// the server holds exactly one session, for this user.
		assertEquals(View.VISIBLE, main.findViewById(R.id.anchor).getVisibility());
		assertTrue(app.getButtonLogoutEnabled(app) && app.isButtonMenuLogoutHome(app));
		assertEquals(Arrays.asList("anna@example.com"), Arrays.asList(server.sessions.values().toArray()));
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		assertEquals("Logout", menu.findItem(AppsBuilderApplication.MENU_LOGOUT).getTitle());
		// The profile item shows the name from the user_profile that the login stored.
		shadowOf(main).clickMenuItem(AppsBuilderApplication.MENU_PROFILE);
		shows(main, "Anna Example");

		// Logout ends the server session, clears the timeout and the profile, and, because home
		// was set, starts a new AppsBuilderMain and finishes this one; the menu is then left with
		// no items.
		shadowOf(main).clickMenuItem(AppsBuilderApplication.MENU_LOGOUT);
		assertTrue(Host.waitFor(() -> main.isFinishing(), 5000));
		assertTrue(server.sessions.isEmpty());
		assertFalse(app.getButtonLogoutEnabled(app) || app.enabledUserProfile(app));
		assertEquals(-1, app.getTimeoutAuthentication(app));
		main.onPrepareOptionsMenu(menu);
		assertEquals(0, menu.size());
		assertEquals(AppsBuilderMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelledLoginLeavesTheAppClosed() throws Exception {
		AppsBuilderMain main = start();
		shows(main, LOGIN);
		click(main, "Cancel");
		assertNull(main.findViewById(R.id.login));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.anchor).getVisibility());
	}

	@Test
	public void facebookLoginRegistersTheTokenAndLogsOut() throws Exception {
		AppsBuilderMain main = start();
		// Ensures no earlier session is active, so the button below has to open a new one.
		Session.setActiveSession(null);
		app.onClickLogout(main);
		shows(main, LOGIN);
		// The button opens a session, the server receives exactly its access token, and the
		// profile that comes back is stored.
		click(main, "Log in with Facebook");
		Session session = Session.getActiveSession();
		assertTrue(session.isOpened());
		shows(main, MAILING);
		assertTrue(Host.waitFor(() -> app.getUserProfile(app).contains("Facebook friend"), 5000));
		assertEquals(Arrays.asList(session.getAccessToken()), server.tokens);
		assertTrue(app.getFacebookAuthenticate() && app.getButtonLogoutEnabled(app));

		// Logging out closes the session and clears the Facebook flag.
		app.onClickLogout(main);
		assertTrue(session.isClosed());
		assertFalse(app.getFacebookAuthenticate());

		List<ABResult> results = new ArrayList<ABResult>();
		// This login answers SUCCESS; then a CLOSED_LOGIN_FAILED state fed to call answers FAILED
		// to the same listener, so the list holds both in that order.
		app.facebookLoginClicked(main, "560017", null, results::add);
		Session.getActiveSession().closeAndClearTokenInformation();
		app.call(Session.getActiveSession(), SessionState.CLOSED_LOGIN_FAILED, null);
		assertEquals(Arrays.asList(ABResult.SUCCESS, ABResult.FAILED), results);
	}

	@Test
	public void mailingListTakesOnlyAValidEmail() throws Exception {
		app.setTimeoutAuthentication(app);
		AppsBuilderMain main = start();
		shows(main, MAILING);
		// The malformed address is refused, and the mailing list stays unregistered.
		submit(main, "not-an-email", "");
		shows(main, "Please insert a valid email.");
		assertFalse(app.getMailingListRegistered());
		submit(main, "reader@example.com", "");
		shows(main, "Thank you for joining");
		// The address reaches the server on a background thread, hence the wait.
		assertTrue(Host.waitFor(() -> server.emails.contains("reader@example.com"), 5000));
		assertTrue(app.getMailingListRegistered());
	}

	@Test
	public void decliningTheMailingListMarksItAnswered() throws Exception {
		app.setTimeoutAuthentication(app);
		AppsBuilderMain main = start();
		shows(main, MAILING);
		// Cancel also marks the mailing list as registered, and the chain moves on to the promo
		// popup.
		click(main, "Cancel");
		assertTrue(app.getMailingListRegistered());
		assertTrue(Host.waitFor(() -> main.findViewById(R.id.promopopupContainer) != null, 5000));
	}

	@Test
	public void promoPopupShowsTheServersMessageThenTheBeaconsRun() throws Exception {
		app.setTimeoutAuthentication(app);
		app.setMailingListRegistered(true);
		AppsBuilderMain main = start();
		assertTrue(Host.waitFor(() -> main.findViewById(R.id.promopopupContainer) != null, 5000));
		WebView content = (WebView) main.findViewById(R.id.promopopupContainer).findViewById(R.id.content);
		// The popup's web view loads the server's promo text as data.
		assertEquals(server.data.getString("promo"), shadowOf(content).getLastLoadDataWithBaseURL().data);
		// The first OK closes the popup; with Bluetooth off, a bar asks for it, and that bar's OK
		// lets the categories, such as Shop, show.
		click(main, "OK");
		shows(main, BLUETOOTH);
		click(main, "OK");
		shows(main, "Shop");
	}

	@Test
	public void noPromoMessageGoesOnAtOnce() throws Exception {
		skipToBeacons();
		AppsBuilderMain main = start();
		shows(main, BLUETOOTH);
		assertNull(main.findViewById(R.id.promopopupContainer));
	}

	@Test
	public void beaconsAreStoredUpdatedAndDisabled() throws Exception {
		skipToBeacons();
		DBBeaconsAdapter db = new DBBeaconsAdapter(app);
		db.open();
		// Row 7 holds old data for an id the server also sends; row 99 is an id the server does
		// not send.
		db.addBeacon(7, false, "old", 0, 0, 0, 0, "old message", "", "far", 1);
		db.addBeacon(99, true, "gone", 0, 0, 0, 0, "gone", "", "far", 1);
		db.close();
		// With Bluetooth on, no bar shows, and the beacons step runs straight on to the
		// categories.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		AppsBuilderMain main = start();
		shows(main, "Shop");
		assertFalse(Host.texts(main).contains(BLUETOOTH));
		db.open();
		Cursor cursor = db.getAllBeacons();
		StringBuilder stored = new StringBuilder();
		while (cursor.moveToNext()) {
			stored.append(cursor.getInt(0)).append(cursor.getInt(1)).append(cursor.getString(7)).append(';');
		}
		cursor.close();
		db.close();
		// Each row gives _id, enabled and message: row 7 takes the server's values, row 8 is added
		// as disabled, and row 99 keeps its message but ends disabled.
		assertEquals("71Welcome to the shop;80Offers at the desk;990gone;", stored.toString());
	}

	@Test
	public void pushShowsItsTextAndLoadsNothing() throws Exception {
		// A start that carries the push extra shows that text, and no login form appears; the
		// server records no device.
		Intent push = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today");
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, push).setup().get();
		shows(main, "Sale today");
		assertNull(main.findViewById(R.id.login));
		assertTrue(server.devices.isEmpty());
	}
}
