/*
 * Click listener type attached to the banner image views.
 */
package com.jalvadex.android.care;

import android.view.View;

public interface BannerListenerIf extends View.OnClickListener {
	
	public void onClick(View v);
}
