/*
 * Shows the licence text, rendered from an HTML string resource, inside the BannerActivity frame.
 */
package com.jalvadex.android.care;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class LicenseActivity extends BannerActivity {

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            Saved instance state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.licenselayout);

		Resources resources = getResources();

		TextView licenseView = (TextView) findViewById(R.id.licenseView);
		licenseView.setText(Html.fromHtml(resources.getString(R.string.licenseText)));

		// The layout and text are set before super.onCreate, so BannerActivity's setup runs with
		// the content view already in place.
		super.onCreate(savedInstanceState);
	}
}
