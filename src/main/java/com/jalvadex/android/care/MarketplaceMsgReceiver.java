/*
 * Receives the install-referrer broadcast and stores its "referrer" extra in the "CS_PREFS_NAME"
 * preferences. IntroActivity reads that value at startup to choose DEMO or FULL mode and to load
 * its banner.
 */
package com.jalvadex.android.care;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

public class MarketplaceMsgReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "MarketplaceMsgReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// Broadcasts with any other action or without a referrer are logged and leave the stored
		// value untouched.
		if ((! "com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) || (referrer == null)) {
			Log.w(LOG_TAG, "Badly formatted referrer, ignored");
			return;
		}
		SharedPreferences settings = context.getSharedPreferences("CS_PREFS_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("referrer", referrer);
		// commit() writes synchronously, so the referrer is saved before onReceive returns.
		editor.commit();	    
		Log.d(LOG_TAG, "Stored referrer:" + referrer);

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) 
			Toast.makeText(context, "MarketplaceMsgReceiver referrer is: " + intent.getExtras().getString("referrer"), Toast.LENGTH_LONG).show();
	}
}
