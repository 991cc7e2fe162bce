package com.lorrobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrobex.server.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README's start: Robolectric hosts the app with the stand-in server, and the texts that the screen
 * shows are printed. Its helpers let the tests do the host's part in the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer(RuntimeEnvironment.getApplication().getString(R.string.baseurl));
		try {
			Activity main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
			// A condition that never holds lets the app run for the full 2 seconds before the
			// texts are read.
			waitFor(() -> false, 2000);
			for (String text : texts(main)) {
				System.out.println(text);
			}
		} finally {
			server.stop();
		}
	}

	/** Runs the main thread's tasks until the condition holds or the time is up; answers the condition. */
	static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Results posted from background threads wait in the main looper until it is idled.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
				// Checked once more at the deadline, so a condition met just then still counts.
				return condition.getAsBoolean();
			}
			// A real sleep gives the download threads time to finish.
			Thread.sleep(20);
		}
	}

	/** The texts of the visible views, or their hints where they have no text. */
	static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : shown(activity.getWindow().getDecorView(), new ArrayList<TextView>())) {
			// Hints stand in for empty fields, so an empty form still shows its field labels.
			CharSequence text = view.getText().length() > 0 ? view.getText() : view.getHint();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		return texts;
	}

	/** The visible text views, in the order they are drawn. */
	static List<TextView> shown(View view, List<TextView> views) {
		// An invisible or gone view hides its whole subtree, for example the texts under the
		// INVISIBLE anchor.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				views.add((TextView) view);
			}
			if (view instanceof ViewGroup) {
				// Children in index order, which is drawing order, so later entries lie on top.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					shown(((ViewGroup) view).getChildAt(i), views);
				}
			}
		}
		return views;
	}
}
