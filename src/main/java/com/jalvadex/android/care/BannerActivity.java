/*
 * Base activity that shows the campaign banner. On create, and again after every resume, it finds
 * the banner image view, fills it with a data holder's bitmap, and attaches a click listener when
 * that holder has a destination URL.
 */
package com.jalvadex.android.care;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ImageView;

public class BannerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		updateBanner(this, getResources());
		// call superclass at end of method
		super.onCreate(savedInstanceState);
	}


	@Override
	protected void onPostResume() {
		super.onPostResume();
		updateBanner(this, getResources());
	}

	public void updateBanner(Activity activity, Resources resources){
		final ImageView iv_banner = (ImageView) activity.findViewById(R.id.iv_banner);
		//Retrieve the associated dataholder
		final BannerDataHolderIf dataHolder;		
		final BannerListenerIf bannerListener;
		// Scan result pages use the scan holder and scan listener, and every other activity uses
		// the main pair, so the two banners keep separate state.
		if(activity instanceof ScanResultActivity){
			dataHolder = ScanBannerDataHolder.getInstance();
			bannerListener = ScanBannerListener.getInstance();
		}else{
			dataHolder = BannerDataHolder.getInstance();
			bannerListener = BannerListener.getInstance();
		}
		//Bannner update
		iv_banner.setImageBitmap(dataHolder.getBitmap(resources));
		if(dataHolder.getDest_url() != null){
			iv_banner.setOnClickListener(bannerListener);
		}
	}
	
}
