/*
 * Single eagerly created holder for the custom background image. Its bitmap, image URL and
 * destination URL sit in static fields; setData replaces all three together, and updateBackground
 * draws the bitmap into the iv_custom_img view.
 */
package com.jalvadex.android.care;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.jalvadex.android.util.Helper;

public class BgDataHolder {
	private static final BgDataHolder ourInstance = new BgDataHolder();
	private static Object mutex = new Object();

    public static BgDataHolder getInstance() {
        return ourInstance;
    }
	private static Bitmap bitmap;

    /**
     * @return the bitmap
     */
    public static Bitmap getBitmap() {
        return bitmap;
    }
    
    public Bitmap getBitmap(Resources resources) {
    	// With no stored bitmap, the bundled background is decoded through Helper on every call
    	// and not cached.
    	if(bitmap == null){
    		return Helper.decodeResource(resources, R.drawable.gin_bg);
    	}
    	return bitmap;
    }

    private static String bg_url;

    /**
     * @return the dest_url
     */
    public static String getDest_url() {
        return dest_url;
    }

    private static String dest_url;
    public static String getBg_url(){
        return bg_url;
    }

    /**
	 * @param bg_url
	 * @param dest_url
	 * @param bitmap
	 */
	public void setData(String bg_url, String dest_url, Bitmap bitmap) {
        // Null arguments are stored as given, so setData(null, null, null) clears the holder and
        // getBitmap falls back to the bundled image.
        setBg_url(bg_url);
		setDest_url(dest_url);
		setBitmap(bitmap);
	}
	
	/**
	 * Triggers the update of the background using this dataholder
	 * @param page
	 * @param resources
	 */
	public void updateBackground(final Activity page, Resources resources){
		//ImageView is to be updated.
		final ImageView bgImage = (ImageView) page.findViewById(R.id.iv_custom_img);
		// invalidate asks the view to redraw with the new bitmap.
		bgImage.setImageBitmap(getBitmap(resources));
		bgImage.invalidate();
	}

	private BgDataHolder() {
		super();
	}


    public void setBitmap(Bitmap bitmap) {
        BgDataHolder.bitmap = bitmap;
    }

    private static void setBg_url(String bg_url) {
        BgDataHolder.bg_url = bg_url;
    }

    private static void setDest_url(String dest_url) {
        BgDataHolder.dest_url = dest_url;
    }
}
