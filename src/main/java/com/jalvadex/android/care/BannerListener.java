package com.jalvadex.android.care;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Use case 
 * Click on banner -> open target website in a web browser
 *
 */
public class BannerListener implements BannerListenerIf{
	 private static BannerListener instance;
	 private static Object mutex = new Object();
	 
	 private BannerListener(){
		 super();
	 }
	 
		/**
		 * @return instance
		 */
		public static BannerListenerIf getInstance() {
			synchronized(mutex) {
			     if (instance == null) {
				        instance = new BannerListener();
			     }
			     return instance;
			}
		}

		public void onClick(View v) {
			//Open browser showing the target website corresponding to the activated banner
			String dest_url = BannerDataHolder.getInstance().getDest_url();
			if (dest_url == null) {
				// the holder lost its target since this listener was set: nothing to open
				return;
			}
			Intent browser = new Intent();
			browser.setAction(Intent.ACTION_VIEW);
			browser.setData(Uri.parse(dest_url));
			v.getContext().startActivity(browser);
		}
		
}
