package com.jalvadex.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;

import com.jalvadex.android.care.BannerDataHolder;
import com.jalvadex.android.care.ButtonCorpIdProperties;
import com.jalvadex.android.care.R;
import com.jalvadex.android.care.ScanBannerDataHolder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class Helper {

	private static final String LOG_TAG = "Helper";
	
	public static final String VERSION = "version";
	public static final String REFERRER = "referrer";

	public static final String PREFS_NAME = "CS_PREFS_NAME";
	public static final String SCAN_PREFS_NAME = "CS_SCAN_PREFS_NAME";
	
	public static final boolean CLEVERCARE_LINK = true;

	public static final String CLEVERCARE_URL = "http://www.labelinfo.example";
	public static final String GINETEX_URL = "http://www.textileassoc.example";
	
	public static String getAttribute(Resources resources, int resourceId, String attributeValue, String tag, String attributeName) {
		
		XmlResourceParser parser = null;

		String returnAttr = null;

		try {
			parser = resources.getXml(resourceId);
			int eventType = parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				eventType = parser.getEventType();
				// Only the first START_TAG named tag whose attributeName equals attributeValue is
				// used, and its text is returned. No match returns null. A null attributeValue or
				// any parse error is only logged and also returns null.
				if ((eventType == XmlResourceParser.START_TAG) && (parser.getName().contentEquals(tag))) {
					String value = parser.getAttributeValue(null, attributeName);
					if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "attribute name: " + value);
					if (attributeValue.equals(value)) {
						returnAttr = parser.nextText();
						break;
					}
				}
				parser.next();
			}
		}
		catch(Exception e) {
			Log.e(LOG_TAG, "", e);
		}
		finally {
			if (parser != null) {
				parser.close();
			}
		}

		return returnAttr;
	}
	
	public static int getDrawableId(String name) throws IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {
		// Reflection on R.drawable needs the exact field name; an unknown name throws
		// NoSuchFieldException to the caller.
		Field field = R.drawable.class.getField(name);
		int resourceId= (Integer) field.get(null);
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "getDrawableId(): " + resourceId);
		return resourceId;
	}
	
	public static int getStringId(String name) throws IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {
		// Same lookup as getDrawableId, but on R.string.
		Field field = R.string.class.getField(name);
		int resourceId= (Integer) field.get(null);
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "getStringId(): " + resourceId);
		return resourceId;
	}
	
	public static View createSeparator(TableLayout layout, Activity activity, int separatorResourceId) {
		 LayoutInflater layoutInflater = activity.getLayoutInflater();
		 // Passing the layout as parent applies its layout params to the view; the caller still
		 // has to add the view to the table.
		 View view = layoutInflater.inflate(separatorResourceId, layout, false /* don't attach to root */);
		 return view;
	}
	
	
	/**
	 * copy preferences and banner data from the scan context to the browse context
	 * @param fromPrefs
	 * @param toPrefs
	 */
	public static void copy(SharedPreferences fromPrefs, SharedPreferences toPrefs) {
	
		// copy preferences

   		ButtonCorpIdProperties fromProperties = ScanBannerDataHolder.getInstance().getButtonCorpIdProperties();
   		ButtonCorpIdProperties toProperties = BannerDataHolder.getInstance().getButtonCorpIdProperties();
   		
		String referrer = ScanBannerDataHolder.getInstance().getReferrer();

		// fromProperties and toProperties are fetched before this call, while the field copies
		// below go through getInstance() after it.
		BannerDataHolder.getInstance(referrer);
		
   		BannerDataHolder.getInstance().setCs_key(ScanBannerDataHolder.getInstance().getCs_key());
   		BannerDataHolder.getInstance().setBn_url(ScanBannerDataHolder.getInstance().getBn_url());
   		BannerDataHolder.getInstance().setDest_url(ScanBannerDataHolder.getInstance().getDest_url());
   		
   		BannerDataHolder.getInstance().setBitmap(ScanBannerDataHolder.getBitmap());
 		
   		String version = fromPrefs.getString(VERSION, null);
   		
   		// VERSION is copied only when the source has one; otherwise the target keeps its own
   		// value.
   		if (version != null) {
	   		Editor toEditor2= toPrefs.edit();
	   		toEditor2.putString(VERSION, version);
	  		toEditor2.commit();
	   	}
   		
   		// the cs_key is stored under the referrer key
   		String csKey = ScanBannerDataHolder.getInstance().getCs_key();
   		
   		if (csKey != null) {
	   		Editor toEditor= toPrefs.edit();
	   		toEditor.putString(REFERRER, csKey);
	  		toEditor.commit();
	   	}
   		
   		toProperties.setBgColorNormal(fromProperties.getBgColorNormal());
   		toProperties.setTextColor(fromProperties.getTextColor());
   		// Only the normal background and text colors are carried over before the target properties
   		// are saved to toPrefs.
   		toProperties.persist(toPrefs);
   	}
	
	


	/**
	 * decode a bitmap from a ressource
	 * @param res
	 * @param resId
	 * @return
	 */
	public static Bitmap decodeResource(Resources res, int resId) {
		
		
		Bitmap bitmap = null;
		Options options = new Options();

		// try to decode with a growing sample size until it works,
		// 32 is the largest sample size tried
		for (options.inSampleSize = 1; options.inSampleSize <= 32; ++options.inSampleSize) {
			// Sample sizes 1 to 32 are each tried once. If every one runs out of memory, null is
			// returned. A decode that returns null without throwing also ends the loop.
			try {
				// decode a bitmap
				bitmap = BitmapFactory.decodeResource(res, resId, options);
				Log.d(LOG_TAG, "Decoded successfully for sampleSize " + options.inSampleSize);
				break;
			} catch(OutOfMemoryError outOfMemoryError) {
			   Log.e(LOG_TAG, "outOfMemoryError while reading file for sampleSize " + options.inSampleSize
		        		+ " retrying with higher value");
				// Retry with sample size + 1
			}
		} 
		return bitmap;
	}
	
	/**
	 * decode a bitmap from a file
	 * @param fileName
	 * @return
	 */
	public static Bitmap decodeFile(String fileName) {
		
		
		Bitmap bitmap = null;
		Options options = new Options();

		// try to decode with a growing sample size until it works,
		// 32 is the largest sample size tried
		for (options.inSampleSize = 1; options.inSampleSize <= 32; ++options.inSampleSize) {
			// Same retry scheme as decodeResource, reading the file again on every attempt.
			try {
				// decode a bitmap
				bitmap = BitmapFactory.decodeFile(fileName, options);
				Log.d(LOG_TAG, "Decoded successfully for sampleSize " + options.inSampleSize);
				break;
			} catch(OutOfMemoryError outOfMemoryError) {
			   Log.e(LOG_TAG, "outOfMemoryError while reading file for sampleSize " + options.inSampleSize
		        		+ " retrying with higher value");
				// Retry with sample size + 1
			}
		} 
		return bitmap;
	}
	
	/**
	 * decode a bitmap from a stream
	 * @param stream
	 * @return
	 */
	public static Bitmap decodeStream(InputStream stream) {
		
		
		Bitmap bitmap = null;
		Options options = new Options();

		// try to decode with a growing sample size until it works,
		// 32 is the largest sample size tried
		for (options.inSampleSize = 1; options.inSampleSize <= 32; ++options.inSampleSize) {
			try {
				// decode a bitmap
				bitmap = BitmapFactory.decodeStream(stream, null, options);
				Log.d(LOG_TAG, "Decoded successfully for sampleSize " + options.inSampleSize);
				break;
			} catch(OutOfMemoryError outOfMemoryError) {
			   try {
				// A retry has to start from the image start again, so the stream must support
				// mark/reset. If reset throws, null is returned at once.
				stream.reset();
		        Log.e(LOG_TAG, "outOfMemoryError while reading file for sampleSize " + options.inSampleSize
		        		+ " retrying with higher value");
			   } catch (IOException ioException) {
				Log.e(LOG_TAG, "IOException resetting stream");
				return bitmap;
			}
			   // Retry with sample size + 1
			}
		}
		return bitmap;
	}

	/**
	 * resizes the bitmap to fit into the given size, keeping the aspect ratio
	 *
	 * @param src
	 * @param newWidth
	 * @param newHeight
	 * @return
	 */
	public static Bitmap getResizedBitmap(Bitmap src, float newWidth, float newHeight) {

		float w = src.getWidth();
		float h = src.getHeight();
		float factor;
		
		// Fits src inside newWidth x newHeight without ever enlarging it. Width is checked first,
		// then the height that follows from it. E.g. 400x200 into 100x100: factor 0.25 gives
		// 100x50. 100x400 into 200x200: width stays 100, then factor 0.5 gives 50x200.
		if (w > newWidth) {
			factor = newWidth / w;		     
	        h = factor * h;		         
		} else {
			newWidth = w;
		}
		
		if (h > newHeight) {
			factor = newHeight / h;		     
			newWidth = factor * newWidth;		         			
		} else {
			newHeight = h;
		}
			 
		// The int casts truncate, so a side can come out one pixel short of the exact ratio.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(src, (int) newWidth, (int)newHeight, true);
			
	    return scaledBitmap;
	}
	
	/**
	 * @param src - the bitmap to scale
	 * @param scale - factor applied to the given height
	 * @param width - minimum width the scaled bitmap has
	 * @param height - height that is scaled by scale to get the target height
	 * 
	 * @return
	 */
	public static Bitmap scaleAspectFit(Bitmap src, float scale, int width, int height) {

		// Height is height * scale and width follows the image ratio. If that width is below the
		// minimum, width is raised to it and height is recomputed, so the result can be taller
		// than height * scale. E.g. a 200x100 source with scale 0.5, width 300 and height 200
		// gives 200x100 first, which is too narrow, so the result is 300x150.
		float imgAspectRatio = (float) src.getWidth() / (float) src.getHeight();
		float newHeight = (float) height * scale;
		float newWidth = imgAspectRatio * newHeight;
		
		if (newWidth < width) {
			newWidth = width;
			newHeight = width * ((float)src.getHeight()  / src.getWidth());
		}
						
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(src,(int) newWidth, (int) newHeight, true);
			
	    return scaledBitmap;
	}

	public static int getDisplayWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		// getSize gives the usable area, which can leave out system decorations.
		display.getSize(point);
		return point.x;
	}
	
	
		
	public static int getDisplayHeight(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		return point.y;
	}
	
	/**
	 * Gets the height of the default display.
	 * @param context
	 * @return
	 */
	public static int getDisplayHeight(Context context) {
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		Point point = new Point();
		display.getSize(point);
		return point.y;
	}

	/**
	 * Gets the width of the default display.
	 * @param context
	 * @return
	 */
	public static int getDisplayWidth(Context context) {
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		Point point = new Point();
		display.getSize(point);
		return point.x;
	}	
	
	public static boolean isClevercareLink() {
		return CLEVERCARE_LINK;
	}
}
