/*
 * Process-wide holder for the main banner. The referrer key, banner and destination URLs, bitmap
 * and button colour properties all live in static fields, so every reference returned by
 * getInstance sees and changes the same state. The getInstance overloads create the single object
 * under a lock on first use, and afterwards only overwrite the fields they are given.
 * BannerLoaderTask fills the holder from the server reply, and activities read it back through
 * getBitmap and getDest_url to draw the banner and decide whether it is clickable.
 */
package com.jalvadex.android.care;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class BannerDataHolder implements BannerDataHolderIf { 
	private static Bitmap bitmap;

    /**
     * @return the bitmap
     */
    public static Bitmap getBitmap() {
        // Returns only a bitmap set through setBitmap, or null, unlike the Resources overload
        // below.
        return bitmap;
    }
    
	/* (non-Javadoc)
	 * @see com.jalvadex.android.care.BannerDataHolderIf#getBitmap(android.content.res.Resources)
	 */
    @Override
    public Bitmap getBitmap(Resources resources) {
    	// Without a stored bitmap the bundled drawable is decoded anew on every call and not kept,
    	// so the field stays null until setBitmap runs.
    	if(bitmap == null){
    		return BitmapFactory.decodeResource(resources, R.drawable.ginetex);
    	}
    	return bitmap;
    }
    /* (non-Javadoc)
	 * @see com.jalvadex.android.care.BannerDataHolderIf#setBitmap(android.graphics.Bitmap)
	 */
    @Override
    public void setBitmap(Bitmap bitmap) {
        BannerDataHolder.bitmap = bitmap;
    }

    private static String bn_url;
    private static String dest_url;
    private static String cs_key;
    private static String referrer;
    private static BannerDataHolderIf instance;
    private static Object mutex = new Object();
    private static ButtonCorpIdProperties buttonCorpIdProperties; 


    /**
	 * @param cs_key
	 * @param bn_url
	 * @param dest_url
	 */
	private BannerDataHolder(String cs_key, String bn_url, String dest_url) {
		// Both constructors write the static fields directly, and they are only reached from
		// getInstance when no holder exists yet.
		super();
		BannerDataHolder.cs_key = cs_key;
		BannerDataHolder.bn_url = bn_url;
		BannerDataHolder.dest_url = dest_url;
	}
	/*
	 * for the initial call
	 */
	private BannerDataHolder(String referrer) {
		super();
		BannerDataHolder.referrer = referrer;
	}
	
	
	
	/**
	 * @param cs_key the cs_key to set
	 * @param bn_url the bn_url to set
	 * @param dest_url the dest_url to set
	 * @return instance
	 */
	public static BannerDataHolderIf getInstance(String cs_key, String bn_url, String dest_url) {
		// The first call builds the holder with an empty ButtonCorpIdProperties. Any later call
		// keeps the object, its button properties and its referrer, and just replaces the key and
		// both URLs, even with null.
		synchronized(mutex) {
		     if (instance == null) {
			        instance = new BannerDataHolder(cs_key, bn_url, dest_url);
			    	instance.setButtonCorpIdProperties(new ButtonCorpIdProperties());
		     }else{
		    	 BannerDataHolder.cs_key = cs_key;
		    	 BannerDataHolder.bn_url = bn_url;
		    	 BannerDataHolder.dest_url = dest_url;		    	 
		     }
		     return instance;
		}
	}
	
	/**
	 * for the initial call
	 * @param referrer
	 * @return instance
	 */
	public static BannerDataHolderIf getInstance(String referrer) {
		// Same pattern for the referrer alone: getInstance("abc") on an existing holder sets the
		// referrer to abc and leaves both URLs untouched.
		synchronized(mutex) {
		    if (instance == null) {
		       	instance = new BannerDataHolder(referrer);
		    	instance.setButtonCorpIdProperties(new ButtonCorpIdProperties());
		    }else{
		      	BannerDataHolder.referrer = referrer;		    	 
		    }
		    return instance;
		}
	}
	
	/**
	 * Triggers the update of the banner using this dataholder
	 * @param page
	 * @param resources
	 */
	/* (non-Javadoc)
	 * @see com.jalvadex.android.care.BannerDataHolderIf#updateBanner(android.app.Activity, android.content.res.Resources)
	 */
	@Override
	public void updateBanner(final Activity page, Resources resources){
		//ImageView is to be updated.
		final ImageView iv_banner = (ImageView) page.findViewById(R.id.iv_banner);
		iv_banner.setImageBitmap(getBitmap(resources));
		// The image is always replaced, but the click listener is only attached when a destination
		// URL is known.
		if(dest_url != null){
			iv_banner.setOnClickListener(BannerListener.getInstance());
		}
		iv_banner.invalidate();
	}
	
	/* (non-Javadoc)
	 * @see com.jalvadex.android.care.BannerDataHolderIf#getCs_key()
	 */
	@Override
	public String getCs_key() {
		return cs_key;
	}
	/* (non-Javadoc)
	 * @see com.jalvadex.android.care.BannerDataHolderIf#setCs_key(java.lang.String)
	 */
	@Override
	public void setCs_key(String cs_key) {
		BannerDataHolder.cs_key = cs_key;
	}
	/* (non-Javadoc)
	 * @see com.jalvadex.android.care.BannerDataHolderIf#getBn_url()
	 */
	@Override
	public String getBn_url() {
		return bn_url;
	}
	/* (non-Javadoc)
	 * @see com.jalvadex.android.care.BannerDataHolderIf#setBn_url(java.lang.String)
	 */
	@Override
	public void setBn_url(String bn_url) {
		BannerDataHolder.bn_url = bn_url;
	}
	/* (non-Javadoc)
	 * @see com.jalvadex.android.care.BannerDataHolderIf#getDest_url()
	 */
	@Override
	public String getDest_url() {
		return dest_url;
	}
	/* (non-Javadoc)
	 * @see com.jalvadex.android.care.BannerDataHolderIf#setDest_url(java.lang.String)
	 */
	@Override
	public void setDest_url(String dest_url) {
		BannerDataHolder.dest_url = dest_url;
	}
	
	/* (non-Javadoc)
	 * @see com.jalvadex.android.care.BannerDataHolderIf#getReferrer()
	 */
	@Override
	public String getReferrer() {
		return referrer;
	}
	
	/* (non-Javadoc)
	 * @see com.jalvadex.android.care.BannerDataHolderIf#setReferrer(java.lang.String)
	 */
	@Override
	public void setReferrer(String referrer) {
		BannerDataHolder.referrer = referrer;
	}
	
	/**
	 * Passes the current referrer back in, so this call never changes it. Before any holder exists
	 * it creates one with whatever the static field holds, initially null.
	 */
	public static BannerDataHolderIf getInstance(){
		return getInstance(referrer);
	}
	/* (non-Javadoc)
	 * @see com.jalvadex.android.care.BannerDataHolderIf#getButtonCorpIdProperties()
	 */

	@Override
	public ButtonCorpIdProperties getButtonCorpIdProperties() {
		return buttonCorpIdProperties;
	}
	/* (non-Javadoc)
	 * @see com.jalvadex.android.care.BannerDataHolderIf#setButtonCorpIdProperties(com.jalvadex.android.care.ButtonCorpIdProperties)
	 */
	@Override
	public void setButtonCorpIdProperties(
			ButtonCorpIdProperties buttonCorpIdProperties) {
		BannerDataHolder.buttonCorpIdProperties = buttonCorpIdProperties;
	}
	@Override
	public void reinitialize() {
		// Clears every field but keeps the single instance, so later getInstance calls refill it.
		// Button properties get a fresh empty object rather than null, so callers such as
		// BannerLoaderTask can keep using getButtonCorpIdProperties directly.
		setBitmap(null);
		setBn_url(null);
		setDest_url(null);
		setButtonCorpIdProperties(new ButtonCorpIdProperties());
		setCs_key(null);
		setReferrer(null);
	}
	 
}
