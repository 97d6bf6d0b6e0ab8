/*
 * Click listener that opens a fixed web page in whatever app handles ACTION_VIEW, using the
 * clicked view's context; one shared instance is handed out to every view that registers it.
 */
package com.jalvadex.android.care;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Clevercare Listener.
 * 
 */
public class ClevercareListener implements View.OnClickListener {

	private static Object mutex = new Object();

	private static ClevercareListener instance = null;

	private ClevercareListener() {
	}

	/**
	 * Creates the instance lazily inside the mutex lock, so several first callers at once still
	 * get one object.
	 */
	public static ClevercareListener getInstance() {
		synchronized (mutex) {
			if (instance == null)
				instance = new ClevercareListener();
		}
		return instance;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.clevercare.info"));
		Context context = view.getContext();
		context.startActivity(intent);
	}
}
