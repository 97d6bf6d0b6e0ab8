package com.jalvadex.android.care;

import android.content.SharedPreferences;
import android.graphics.Color;

public class ButtonCorpIdProperties {
	/**
	 * 
	 * Store Button Properties associated to the current CorpId
	 * Invalid values are set to -1
	 * The Colors are stored as long masked with 16777215l (0xffffff)
	 */

	/* The default background color. */
	private static final int DEFAULT_BGCOLOR_NORMAL = 0x00009cd9;

	/* The default text color. */
	private static final int DEFAULT_TEXTCOLOR = 0x00ffffff;


	private static final String BTN_TEXT_COLOR = "btn_textColor_l";
	private static final String BTN_BG_COLOR_NORMAL = "btn_bgColorNormal_l";

	private static ButtonCorpIdProperties instance;
	private static Object mutex = new Object();

	private long textColor = -1L; //[0, FFFFFFl]
	private long bgColorNormal = -1L; //[0, FFFFFFl]
	private static final long COLORMASK = 0xffffffL; //android color without alpha

	/**
	 * Checks our fields against the ones persisted in the parameter preferences
	 *
	 * @param preferences
	 * @return true iff they differ
	 */
	public boolean isOutOfSync(SharedPreferences preferences) {
		Long textColor = preferences.getLong(BTN_TEXT_COLOR, -1L);
		Long bgColor = preferences.getLong(BTN_BG_COLOR_NORMAL, -1L);
		if ((textColor != this.textColor) ||
				(bgColor != this.bgColorNormal)) {
			return true;
		}
		return false;
	}

	/**
	 * restores the valid persisted preferences
	 *
	 */
	public void restore(SharedPreferences preferences) {
		Long textColor = preferences.getLong(BTN_TEXT_COLOR, -1L);
		if (textColor != -1L) {
			this.textColor = textColor;
		}
		Long bgColor = preferences.getLong(BTN_BG_COLOR_NORMAL, -1L);
		if (bgColor != -1L) {
			this.bgColorNormal = bgColor;
		}
	}

	/**
	 * 
	 * persists the fields iff the currently held values differ from the
	 * (corresponding) ones in the preferences.
	 * (if invalid, the values are just not persisted)
	 * 
	 * @param preferences
	 */
	public void persist(SharedPreferences preferences) {
		if(!isOutOfSync(preferences)){
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if(this.textColor!=-1L){
			editor.putLong(BTN_TEXT_COLOR, this.textColor);
		}
		if(this.bgColorNormal!=-1L){
			editor.putLong(BTN_BG_COLOR_NORMAL, this.bgColorNormal);
		}
		editor.commit();		
	}
	
	public void reset() {
		this.textColor = -1L;
		this.bgColorNormal = -1L;
	}
	
	public void remove(SharedPreferences preferences) {
		reset();
        SharedPreferences.Editor editor = preferences.edit();
        if(preferences.getLong(BTN_TEXT_COLOR, -1L) != -1L){
            editor.remove(BTN_TEXT_COLOR);
        }
        if(preferences.getLong(BTN_BG_COLOR_NORMAL, -1L) != -1L){
            editor.remove(BTN_BG_COLOR_NORMAL);
        }
        editor.commit();
	}

	/*
	 * supposes that the data are valid
	 * @return android color (8 bits per channel RGB without transparency value)
	 */
	public int getTextColor(){
		return (int)(COLORMASK & this.textColor);
	}

	/**
	* @return android color (8 bits per channel RGB without transparency value),
	* the default text color if invalid
	*/
	public int getValidTextColor(){
		if (this.textColor == -1L) {
			return DEFAULT_TEXTCOLOR;
		}
		return (int)(COLORMASK & this.textColor);
	}
	
	/**
	 * @param textColor android color to set
	 *		(long equivalent to 8 bits per channels RGB without transparency value)
	 */
	public void setTextColor(long textColor) {
		this.textColor = textColor;
	}

	/**
	 * @param textColor HTML color to set Eg. FFFFFF
	 */
	public void setTextColor(String textColor) {
		if(textColor != null){
			try {
				if(!textColor.startsWith("#")){
					textColor="#"+textColor;
				}
				int androidRGB = Color.parseColor(textColor);
				this.textColor = COLORMASK & androidRGB;
			} catch (Exception e) {
				//Intentionally left blank
			}
		}
	}

	/**
	 * 
	 * @return android color (8 bits per channel RGB without transparency value)
	 */
	public int getBgColorNormal(){
		return (int)(COLORMASK & this.bgColorNormal);
	}

	/**
	 * 
	 * @return android color (8 bits per channel RGB without transparency value),
	 * the default background color if invalid
	 */
	public int getValidBgColorNormal(){
		if (this.bgColorNormal == -1L) {
			return DEFAULT_BGCOLOR_NORMAL;
		}
		return (int)(COLORMASK & this.bgColorNormal);
	}

	/**
	 * 
	 * @param bgColorNormal android color (long equivalent to 8 bits per channels RGB without transparency value)
	 */
	public void setBgColorNormal(long bgColorNormal) {
		this.bgColorNormal = bgColorNormal;
	}

	/**
	 * @param bgColorNormal HTML color to set Eg. FFFFFF.
	 */
	public void setBgColorNormal(String bgColorNormal) {
		if(bgColorNormal != null){
			try{
				if(!bgColorNormal.startsWith("#")){
					bgColorNormal="#"+bgColorNormal;
				}
				int androidRGB = Color.parseColor(bgColorNormal);
				this.bgColorNormal = COLORMASK & androidRGB;
			} catch (Exception e) {
				//Intentionally left blank
			}
		}
	}
}
