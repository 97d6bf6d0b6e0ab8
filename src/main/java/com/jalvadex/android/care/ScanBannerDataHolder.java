/*
 * Holds the banner image, its link targets, a referrer and a ButtonCorpIdProperties object for the
 * scan result screen, and puts the banner into an activity's iv_banner view. Every field is
 * static, so the single instance from getInstance is only an access point. The constructors, the
 * getInstance overloads and the setters all write the same class-wide values, and a later
 * getInstance call overwrites what an earlier one stored. reinitialize clears everything before a
 * new scan result is shown.
 */
package com.jalvadex.android.care;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class ScanBannerDataHolder implements BannerDataHolderIf {
    /**
     * Shared by all callers; null means no image has been set, and getBitmap(Resources) then falls
     * back to the bundled drawable.
     */
    private static Bitmap bitmap;
    private static String cs_key;
    private static String bn_url;
    private static String dest_url;
    private static String referrer;
    private static BannerDataHolderIf instance;
    private static ButtonCorpIdProperties buttonCorpIdProperties;
    private static Object mutex = new Object();

    /**
     * Unlike getBitmap(Resources), this returns null when no image was set.
     */
    public static Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public Bitmap getBitmap(Resources resources) {
        if (ScanBannerDataHolder.bitmap == null) {
            return BitmapFactory.decodeResource(resources, R.drawable.ginetex);
        } else {
            return ScanBannerDataHolder.bitmap;
        }
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        ScanBannerDataHolder.bitmap = bitmap;
    }


    /**
     * Assigns only the three given statics; the referrer and bitmap keep whatever values they
     * already had.
     */
    private ScanBannerDataHolder(String cs_key, String bn_url, String dest_url) {
        ScanBannerDataHolder.cs_key = cs_key;
        ScanBannerDataHolder.bn_url = bn_url;
        ScanBannerDataHolder.dest_url = dest_url;
    }

    private ScanBannerDataHolder(String referrer) {
        ScanBannerDataHolder.referrer = referrer;
    }

    /**
     * The first call creates the instance with a fresh ButtonCorpIdProperties. Later calls leave
     * those properties and the referrer untouched and only overwrite the three link fields, so the
     * latest arguments always win.
     */
    public static BannerDataHolderIf getInstance(String cs_key, String bn_url, String dest_url) {
        synchronized (mutex) {
            if (instance == null) {
                instance = new ScanBannerDataHolder(cs_key, bn_url, dest_url);
                instance.setButtonCorpIdProperties(new ButtonCorpIdProperties());
            } else {
                ScanBannerDataHolder.cs_key = cs_key;
                ScanBannerDataHolder.bn_url = bn_url;
                ScanBannerDataHolder.dest_url = dest_url;
            }
            return instance;
        }
    }

    /**
     * Follows the same pattern as the three-argument overload, but replaces only the referrer.
     */
    public static BannerDataHolderIf getInstance(String referrer) {
        synchronized (mutex) {
            if (instance == null) {
                instance = new ScanBannerDataHolder(referrer);
                instance.setButtonCorpIdProperties(new ButtonCorpIdProperties());
            } else {
                ScanBannerDataHolder.referrer = referrer;
            }
            return instance;
        }
    }

    @Override
    public void updateBanner(Activity activity, Resources resources) {
        ImageView banner = (ImageView) activity.findViewById(R.id.iv_banner);
        banner.setImageBitmap(getBitmap(resources));
        // The click handler is attached only when a destination exists, so a banner without
        // dest_url gets no listener from this call.
        if (dest_url != null) {
            banner.setOnClickListener(ScanBannerListener.getInstance());
        }
    }

    @Override
    public String getCs_key() {
        return cs_key;
    }

    @Override
    public void setCs_key(String cs_key) {
        ScanBannerDataHolder.cs_key = cs_key;
    }

    @Override
    public String getBn_url() {
        return bn_url;
    }

    @Override
    public void setBn_url(String bn_url) {
        ScanBannerDataHolder.bn_url = bn_url;
    }

    @Override
    public String getDest_url() {
        return dest_url;
    }

    @Override
    public void setDest_url(String dest_url) {
        ScanBannerDataHolder.dest_url = dest_url;
    }

    @Override
    public String getReferrer() {
        return referrer;
    }

    @Override
    public void setReferrer(String referrer) {
        ScanBannerDataHolder.referrer = referrer;

    }

    /**
     * Passing the current static referrer back in means this call creates the instance if needed
     * but otherwise leaves the stored values as they are.
     */
    public static BannerDataHolderIf getInstance() {
        return getInstance(referrer);
    }

    @Override
    public ButtonCorpIdProperties getButtonCorpIdProperties() {
        return buttonCorpIdProperties;
    }

    @Override
    public void setButtonCorpIdProperties(ButtonCorpIdProperties buttonCorpIdProperties) {
        ScanBannerDataHolder.buttonCorpIdProperties = buttonCorpIdProperties;
    }

    /**
     * Resets every shared field, including a new ButtonCorpIdProperties object, so values from a
     * previous scan do not carry over into the next banner.
     */
    @Override
    public void reinitialize() {
        setBitmap(null);
        setBn_url(null);
        setDest_url(null);
        setButtonCorpIdProperties(new ButtonCorpIdProperties());
        setCs_key(null);
        setReferrer(null);
    }


}
