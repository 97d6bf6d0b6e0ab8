package com.jalvadex.android.care;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * Hosts five care tabs in a fixed order: washing, bleaching, drying, ironing, cleaning.
 */
public class WashAppActivity extends TabActivity {
    /** Called when the activity is first created. */

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		Resources res = getResources();
		// The banner is refreshed here and again after every resume.
		BannerDataHolder.getInstance().updateBanner(this, res);
		
		TabHost tabHost = getTabHost();  // The activity TabHost

		TabHost.TabSpec spec;  // Resusable TabSpec for each tabHost
		Intent intent;  // Reusable Intent for each tabHost
		
		// Create an Intent to launch an Activity for the tabHost (to be reused)
		intent = new Intent().setClass(this, WashActivity.class);

		// Init a TabSpec for each tabHost and add it to the TabHost
		spec = tabHost.newTabSpec("washing").setIndicator(res.getString(R.string.wash_tab_name), res.getDrawable(R.drawable.tab_washing)).setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, BleachActivity.class);
		spec = tabHost.newTabSpec("bleaching").setIndicator(res.getString(R.string.bleach_tab_name), res.getDrawable(R.drawable.tab_bleaching)).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, DryActivity.class);
		spec = tabHost.newTabSpec("drying").setIndicator(res.getString(R.string.dry_tab_name), res.getDrawable(R.drawable.tab_drying)).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, IronActivity.class);
		spec = tabHost.newTabSpec("ironing").setIndicator(res.getString(R.string.iron_tab_name), res.getDrawable(R.drawable.tab_ironing)).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, CleanActivity.class);
		spec = tabHost.newTabSpec("cleaning").setIndicator(res.getString(R.string.clean_tab_name), res.getDrawable(R.drawable.tab_cleaning)).setContent(intent);
		tabHost.addTab(spec);

		//Provide one-liner labels
		TabWidget tabWidget = tabHost.getTabWidget();
		// Keeps each tab label on one line. Each tab view must contain a TextView with
		// android.R.id.title, or the cast or the call throws.
		for( int i=0; i<tabWidget.getTabCount(); i++ ) {
			TextView textViewTab = (TextView) tabWidget.getChildTabViewAt(i).findViewById(android.R.id.title);
			textViewTab.setSingleLine();
		}
		
		// Index 0 is the washing tab, the first one added.
		tabHost.setCurrentTab(0);
	}

	/**
	 * Runs after every resume, so banner changes made while away show on return.
	 */
	protected void onPostResume() {
		super.onPostResume();
		BannerDataHolder.getInstance().updateBanner(this, getResources());
	}

	
}
