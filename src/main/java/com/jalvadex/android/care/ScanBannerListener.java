/*
 * Opens the banner's destination address through an ACTION_VIEW intent when the banner is tapped.
 * One shared listener instance is used, and it reads the destination from ScanBannerDataHolder at
 * click time rather than storing it.
 */
package com.jalvadex.android.care;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class ScanBannerListener implements BannerListenerIf {

	private static ScanBannerListener instance;
	private static Object mutex = new Object ();
	
	private ScanBannerListener() {
	}
	
	public static BannerListenerIf getInstance() {
		synchronized (mutex) {
			if (instance == null) {
				instance = new ScanBannerListener();
			}
			return instance;
		}
	}

	
	@Override
	public void onClick(View v) {	
		String dest_url = ScanBannerDataHolder.getInstance().getDest_url();
		if (dest_url == null) {
			// the holder lost its target since this listener was set: nothing to open
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(dest_url));
		v.getContext().startActivity(intent);

	}
}
