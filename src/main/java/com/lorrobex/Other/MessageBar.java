package com.lorrobex.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrobex.R;

/**
 * A bar with a message and a button over the activity's content
 */
public class MessageBar {
	private final Activity activity;

	public interface OnMessageClickListener {
		public void onMessageClick();
	}

	public MessageBar(Activity activity, boolean isNetworked) {
		this.activity = activity;
	}

	/**
	 * Show the bar on the main thread; its button hides it and calls the listener
	 * @param message
	 * @param button
	 * @param icon a drawable resource, -1 for none
	 * @param listener may be null
	 */
	public void show(final String message, final String button, final int icon, final OnMessageClickListener listener) {
		// Views may only be touched on the UI thread, and callers such as download callbacks run
		// on other threads.
		activity.runOnUiThread(() -> {
			final ViewGroup content = activity.findViewById(android.R.id.content);
			// Inflated with the content as parent only for its layout params; it is added at the
			// end.
			final View bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
			TextView text = bar.findViewById(R.id.mbMessage);
			text.setText(message);
			if(icon != -1) {
				text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
			}
			TextView mbButton = bar.findViewById(R.id.mbButton);
			mbButton.setText(button);
			mbButton.setOnClickListener(v -> {
				// The bar is removed before the listener runs, so a bar that the listener shows
				// stays on screen.
				content.removeView(bar);
				if(listener != null) {
					listener.onMessageClick();
				}
			});
			// Each call adds a new bar on top. Earlier bars stay until their own button is
			// clicked.
			content.addView(bar);
		});
	}
}
