package com.jalvadex.android.care;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tab content for washing; it only shows washlayout.
 */
public class WashActivity extends Activity {

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.washlayout);
	}
}
