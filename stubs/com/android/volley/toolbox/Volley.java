// Stand-in for the one form of Volley.newRequestQueue that the served Volley jar lacks: a queue whose
// disk cache lies in the given folder under the app's cache dir. Everything else is the served Volley.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {
	public static RequestQueue newRequestQueue(Context context, String cacheFolder) {
		RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), cacheFolder)), new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}
