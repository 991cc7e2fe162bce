/*
 * Robolectric tests of AppsBuilderApplication's rules: a first-start flag, a feed handed over once
 * through shared preferences, a category tree walked and extended by index paths, a location
 * client, and an image loader that caches what it fetches. Each test works on the application
 * Robolectric provides and on a freshly set-up Activity, which serves as the Context. The image
 * test serves a generated PNG from a local HTTP server, so no outside network is needed.
 */
package com.lorrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Robolectric gives each test a new application, so a flag stored by one test is not seen by
	 * the next.
	 */
	private final AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void firstStartIsReportedOnce() {
		// The first call records the start, so the same call right after must give false.
		assertTrue(app.isFirstStart(app));
		assertFalse(app.isFirstStart(app));
	}

	@Test
	public void feedIsReadOnce() throws Exception {
		// setNextFeed returns the key the feed is kept under; getFeed with that key must also
		// delete it from AB_SHARED_PREFERENCES.
		String id = app.setNextFeed(activity, new JSONObject("{\"title\":\"Today\"}"));
		assertEquals("Today", app.getFeed(activity, id).getString("title"));
		assertFalse(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(id));
	}

	@Test
	public void categoriesAreFoundAndExtendedOnANestedPath() throws Exception {
		// Index path [1, 0] means categories[1] ("Shop"), then its child[0] ("Offers"), so "Shoes"
		// becomes Offers' first child at [1, 0, 0].
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"categories\":[{\"name\":\"News\"},{\"name\":\"Shop\",\"child\":[{\"name\":\"Offers\"}]}]}"));
		app.addContentToTree(activity, new ArrayList<Integer>(Arrays.asList(1, 0)), new JSONArray("[{\"name\":\"Shoes\"}]"));
		assertEquals("Shoes", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(1, 0, 0))).getString("name"));
		// "News" has no child array, so the path [0, 0] gives null rather than throwing.
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 0))));
	}

	@Test
	public void locationClientGivesTheDevicesLastLocation() {
		app.init(activity, mode -> { });
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(45.46);
		// The location client keeps the newest location by getTime among the enabled providers.
		location.setTime(1000);
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		assertEquals(45.46, AppsBuilderApplication.getGoogleServicesLocationClient(app).getLastLocation().getLatitude(), 0);
	}

	@Test
	public void imageLoaderFetchesAPictureIntoTheCache() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the system pick a free port; the URL reads it back from the server's
		// address.
		HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		images.createContext("/logo.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		images.start();
		try {
			String url = "http://localhost:" + images.getAddress().getPort() + "/logo.png";
			AtomicReference<Bitmap> loaded = new AtomicReference<Bitmap>();
			// Volley's ImageLoader may first call onResponse at once with a null bitmap when
			// nothing is cached, so the wait is for a non-null bitmap.
			AppsBuilderApplication.getImageLoader(activity).get(url, new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					loaded.set(response.getBitmap());
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					throw new AssertionError(error);
				}
			});
			assertTrue(Host.waitFor(() -> loaded.get() != null, 5000));
			assertEquals(8, loaded.get().getWidth());
			// Width and height 0 match the unlimited size that get(url, listener) loads with, so
			// this checks the same cache entry.
			assertTrue(AppsBuilderApplication.getImageLoader(activity).isCached(url, 0, 0));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			images.stop(0);
		}
	}
}
