package com.galberia.application;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's single Volley request queue, created by the application at start.
 */
public class MyVolley {

	private static RequestQueue mRequestQueue;

	private MyVolley() {
	}

	static void init(Context context) {
		if (mRequestQueue != null)
			mRequestQueue.stop();
		mRequestQueue = Volley.newRequestQueue(context);
	}

	public static RequestQueue getRequestQueue() {
		if (mRequestQueue == null)
			throw new IllegalStateException("RequestQueue not initialized");
		return mRequestQueue;
	}
}
