/*
 * Finds a referrer code marked by "?r=" in scanned text and stores it in ScanBannerDataHolder. It
 * then starts a BannerLoaderTask with the referrer, the activity, its iv_banner view and the
 * shared banner click listener.
 */
package com.jalvadex.android.care;

import android.app.Activity;
import android.widget.ImageView;


public class ScanResultBannerLoader {

	
	private static final String REFERRER_TAG = "?r=";
	
	/**
	 * Fixed number of characters taken as the referrer right after the tag.
	 */
	private static final int REFERRER_LENGTH = 5;
	
	/**
	 * Expects hasReferrerInfo to have returned true for the same text, since the referrer is cut
	 * out here without further checks.
	 */
	public ScanResultBannerLoader(String scanContent, Activity activity) {
		
		int start = (scanContent.indexOf(REFERRER_TAG) + REFERRER_TAG.length());
		
		String referrer = scanContent.substring(start, start + REFERRER_LENGTH);
		
		ImageView iv = (ImageView) activity.findViewById(R.id.iv_banner);
		
		ScanBannerDataHolder.getInstance(referrer);

		new BannerLoaderTask().execute(referrer, activity, iv, ScanBannerListener.getInstance());		
	}
	

	public static boolean hasReferrerInfo(String scanContent) {

		final int referrerTagStartIndex = scanContent.indexOf(REFERRER_TAG);		

		if  (referrerTagStartIndex < 0) {
			return false;
		}
		
		// Requires at least 8 characters from the tag's start: the 3 of "?r=" plus 5 referrer
		// characters, so the constructor's substring stays in range. For "x?r=AB123" the tag is at
		// 1, 9 - 1 = 8 passes, and the referrer is "AB123".
		if (scanContent.length() - referrerTagStartIndex < REFERRER_LENGTH + 3)
			return false;
		
		return true;
	}
}
