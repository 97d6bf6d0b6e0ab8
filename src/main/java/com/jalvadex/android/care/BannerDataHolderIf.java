/*
 * Contract shared by the main and scan banner holders. BannerActivity and BannerLoaderTask pick
 * one by activity type and then use it the same way to store the referrer key, URLs, bitmap and
 * button colours, and to redraw the banner.
 */
package com.jalvadex.android.care;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;

public interface BannerDataHolderIf {

	public abstract void reinitialize();

	public abstract void setButtonCorpIdProperties(ButtonCorpIdProperties buttonCorpIdProperties);

	public abstract ButtonCorpIdProperties getButtonCorpIdProperties();

	public abstract void setReferrer(String referrer);

	public abstract String getReferrer();

	public abstract void setDest_url(String dest_url);

	public abstract String getDest_url();

	public abstract void setBn_url(String bn_url);

	public abstract String getBn_url();

	public abstract void setCs_key(String cs_key);

	public abstract String getCs_key();

	/**
	 * Triggers the update of the banner using this dataholder
	 * @param page
	 * @param resources
	 */
	public abstract void updateBanner(final Activity page, Resources resources);

	public abstract void setBitmap(Bitmap bitmap);

	/**
	 * BannerDataHolder returns a bundled fallback image from the resources when no bitmap is set.
	 */
	public abstract Bitmap getBitmap(Resources resources);

}
