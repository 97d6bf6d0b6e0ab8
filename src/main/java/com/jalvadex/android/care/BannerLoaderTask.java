/*
 * Background task that asks the banner server which campaign belongs to a referrer key. It
 * prepares the banner and, outside scan results, the custom background image. It registers the key
 * with the matching data holder, posts the key and screen size, reads the reply into a string, and
 * parses it as a JSON array whose first object describes the campaign. Expired, not yet started,
 * deactivated or unreadable campaigns lead to cached images being removed and default images being
 * requested. Live campaigns update the holder, the stored version and the button colours, then
 * start the image downloads. Scan and normal contexts use separate holders and preference files.
 */
package com.jalvadex.android.care;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import com.jalvadex.android.util.BgImageDownloader;
import com.jalvadex.android.util.ImageDownloader;

import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

public class BannerLoaderTask extends AsyncTask <Object, Void, String> {
	private static final String LOG_TAG = "BannerLoaderTask";
	private static final String HTTP_URL_MOMA = "http://labels.example";
	private static final String HTTP_URL_IMAGES = HTTP_URL_MOMA+"/images";
	private static final String IMAGE_PREFIX = "ci_";

	
	
	private boolean scanContext; //true if banner has been loaded following a scan
	private String preferencesFilename;

	private static final String HTTP_URL_LOAD = HTTP_URL_MOMA+"/loadbanner.php";
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		Log.d(BannerLoaderTask.class.getSimpleName(), "On pre execution...");
	}
	
	/**
	 * Expects params as key, Activity, banner ImageView, click listener and an optional background
	 * ImageView. The Activity is also cast to PropertyChangeListener, so it must implement that
	 * interface or the cast throws.
	 */
	@Override
	protected String doInBackground(Object[] params) {
		String cs_key = (String) params[0];
		Activity context = (Activity) params[1];
		final ImageView bannerImageView = (ImageView) params[2];
		final View.OnClickListener bannerOnClickListener = (View.OnClickListener) params[3];
		final PropertyChangeListener propertyChangeListener = (PropertyChangeListener) params[1];
		ImageView bgImageView = null;
		if (params.length > 4) {
			bgImageView = (ImageView) params[4];
		}

		// Set first because isScanContext drives each later branch, including which holder and
		// which preference file are used.
		scanContext = context instanceof ScanResultActivity;
		if (isScanContext()) {
			ScanBannerDataHolder.getInstance(cs_key);
			preferencesFilename = "CS_SCAN_PREFS_NAME";
		}else{
			BannerDataHolder.getInstance(cs_key);
			preferencesFilename = "CS_PREFS_NAME";
		}
		String result = null;
		// Send and receive data
		InputStream is = null;
		// Any failure while requesting is only logged; the stream then stays null and the reply is
		// treated as empty.
		try{
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(HTTP_URL_LOAD);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// The form carries three fields: referrer, plus the display width and height in
			// pixels.
			nameValuePairs.add(new BasicNameValuePair("referrer", cs_key));
			//send the screen resolution
			Display display = context.getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			nameValuePairs.add(new BasicNameValuePair("width",Integer.toString(width)));
			nameValuePairs.add(new BasicNameValuePair("height",Integer.toString(height)));
			httppost.setEntity(new
					UrlEncodedFormEntity(nameValuePairs));
			//Execute HTTP:Post request and get response
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		}catch(Exception e){
			Log.e("BannerLoaderTask", "Error requesting server " + e.toString());
		}
		
		//convert response to string
		try{
			StringBuilder sb = new StringBuilder();
			// With no stream the builder stays empty, so result becomes an empty string. The
			// JSONArray constructor below rejects that, which ends in the default images.
			if(is==null){
				Log.e("BannerLoaderTask", "Error reading http response from stream");
			}else{
				BufferedReader reader = new BufferedReader(new
						InputStreamReader(is,"UTF-8"),8);
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			}
			result = sb.toString();
			Log.d("BannerLoaderTask", result);
		}catch(Exception e){
			Log.e("BannerLoaderTask", "Error converting result " + e.toString());
		}finally{
			try{
				if(is!=null){
					is.close();
				}
			}catch(Exception e){
			}
		}

		//Retrieve the banner data associated to the returned result (requested cs key)
		//Responsibility of the different banner data holders (Banner or ScanBanner)
		BannerDataHolderIf dataholder;
		if(!isScanContext()){
			dataholder = BannerDataHolder.getInstance(cs_key);
		}else{
			dataholder= ScanBannerDataHolder.getInstance(cs_key);
		}
		ImageDownloader bannerImgDownloader= new ImageDownloader(dataholder);
		BgImageDownloader bgImageDownloader = null;
		// The background downloader exists only outside scan context, so every later background
		// step is skipped for scan results.
		if(!isScanContext())
			bgImageDownloader = new BgImageDownloader();

		// Set by the expired-campaign branch and by the catch below; the default request it
		// triggers happens once, after parsing.
		boolean downloadDefault = false;
		// try to parse the string to a JSON object
		try{
			JSONArray json;
			json = new JSONArray(result);
			// optBoolean(0, true) yields false only when the first element is the boolean false or
			// its string form. So a reply like [false] takes the default branch, while [{...}]
			// goes on.
			if(result!=null && !result.equals("") && !json.isNull(0) && json.optBoolean(0, true)){ 
				// Get version timestamp
				String version = json.getJSONObject(0).getString("version");
				//Get cs_key
				String received_cs_key = json.getJSONObject(0).getString("fk_cs_key");
				// The received key later becomes part of file names and the image URL path, so
				// keys with slashes, backslashes, NUL or a double dot are rejected. The exception
				// lands in the catch and defaults are used.
				if (!isFileNamePart(received_cs_key)) {
					throw new IllegalArgumentException("Invalid fk_cs_key: " + received_cs_key);
				}
				//Get dest_url
				String dest_url = assertNull(json.getJSONObject(0).getString("dest_url"));
				//Get bn_url
				String bn_url = assertNull(json.getJSONObject(0).getString("bn_url"));
				//Get campaign_timeleft
				String campaign_timeleft = assertNull(json.getJSONObject(0).get("campaign_timeleft").toString());
				//Get btn_text_color
				String btn_text_color = assertNull(json.getJSONObject(0).getString("btn_text_color"));
				//Get btn_bg_color_normal
				String btn_bg_color_normal = assertNull(json.getJSONObject(0).getString("btn_bg_color_normal"));
				//Get activated
				boolean activated = false;
				// Any non-zero integer counts as active. Text that is not a number leaves the
				// campaign inactive, and a missing field makes getString throw into the catch.
				String str_active = json.getJSONObject(0).getString("activated");
				if(str_active!=null){
					try {
						activated = (Integer.valueOf(str_active) != 0);
					} catch (Exception e) {
					}
				}
				// A time left that does not parse stays null and is then not treated as expired,
				// while a value of 0 or less is.
				Long timeleft = null;
				try {
					timeleft = Long.valueOf(campaign_timeleft);
				} catch (Exception e2) {
				}
				//Get start_timestamp
				String start_timestamp = json.getJSONObject(0).getString("start_timestamp");
				// Seconds since the epoch, the unit start_timestamp is compared in. With now at
				// 1000 and a start of 1200, the campaign has not begun.
				Long now = System.currentTimeMillis() / 1000;// [seconds]
				Long startTime = null;
				try {
					startTime = Long.valueOf(start_timestamp);
				} catch (Exception e2) {
				}
				Log.d(BannerLoaderTask.class.getSimpleName(), "Received: cs_key: " + received_cs_key);
				Log.d(BannerLoaderTask.class.getSimpleName(), "version: " + version);
				Log.d(BannerLoaderTask.class.getSimpleName(), "dest_url: " + dest_url);
				Log.d(BannerLoaderTask.class.getSimpleName(), "bn_url: " + bn_url);

				//access preferences
				final SharedPreferences sharedPref = context.getSharedPreferences(preferencesFilename,Context.MODE_PRIVATE);

				// Removes the cached banner and background images for the requested key, then lets
				// the block after the try request defaults.
				if ((timeleft != null && timeleft <= 0) || (startTime != null && startTime > now) || !activated) { // expired, not yet started or deactivated campaign
					bannerImgDownloader.remove(context.getApplicationContext(), cs_key, sharedPref);
					Log.d(BannerLoaderTask.class.getSimpleName(), "campaign time period has expired or has not yet begun !!!");
					Log.d(BannerLoaderTask.class.getSimpleName(), "campaign_timeleft [s]: " + timeleft);
					Log.d(BannerLoaderTask.class.getSimpleName(), "start_time [s]: " + startTime);
					if (bgImageDownloader != null) {
						bgImageDownloader.remove(context.getApplicationContext(), getCustomImgFname(cs_key));
					}
					downloadDefault = true;
				} else {
					Log.d(BannerLoaderTask.class.getSimpleName(), "campaign_timeleft [s]: "+timeleft);
					Log.d(BannerLoaderTask.class.getSimpleName(), "start_time [s] already reached: "+startTime);

					// Handle shared preferences based on received version timestamp
					String sharedVersion = sharedPref.getString("version", null);
					// A version string that differs from the stored one discards the cached
					// creative and records the new version before downloading. An unchanged
					// version skips this removal.
					if(version != null && !version.equals(sharedVersion)){
						//Updated content -> remove existing campaign creative
						bannerImgDownloader.remove(context.getApplicationContext(), cs_key ,sharedPref);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("version", version);
						editor.commit();
						if (bgImageDownloader != null) {
							bgImageDownloader.remove(context.getApplicationContext(), getCustomImgFname(cs_key));
						}
					}

					// Handle shared preferences based on cs_key
					if(cs_key.startsWith("42") || "initial".equals(cs_key) || isScanContext()){
						// The received key is stored only when the server answered with a
						// different key that does not start with 42; the intro activity is then
						// switched to full mode.
						if(!received_cs_key.equals(cs_key) && !received_cs_key.startsWith("42")){
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putString("referrer", received_cs_key);
							editor.commit();
							IntroActivity.setMode(IntroActivity.FULL);
						}
						// the received key replaces the requested one from here on
						cs_key = received_cs_key;
						//Update the current referrer for the banner data holder
						if(isScanContext()){
							ScanBannerDataHolder.getInstance().setReferrer(cs_key);
						}else{
							// Outside scan context, the images cached under the requested key,
							// still held in params[0], are removed because the key has just been
							// replaced.
							BannerDataHolder.getInstance().setReferrer(cs_key);
							// the requested key's images are the previous ones
							bannerImgDownloader.remove(context.getApplicationContext(), (String) params[0], sharedPref);
							// clear previous image depicted by background
							if (bgImageDownloader != null) {
								bgImageDownloader.remove(context.getApplicationContext(), getCustomImgFname((String) params[0]));
							}
						}
					}
					//Update the data holder associated to the current referrer
					ButtonCorpIdProperties buttonCorpIdProperties;
					if(isScanContext()){
						// Updates the key and both URLs in the holder; its existing button
						// properties object is reused and recoloured below.
						ScanBannerDataHolder.getInstance(received_cs_key, bn_url, dest_url);
						buttonCorpIdProperties = ScanBannerDataHolder.getInstance().getButtonCorpIdProperties();
					}else{
						BannerDataHolder.getInstance(received_cs_key, bn_url, dest_url);
						buttonCorpIdProperties = BannerDataHolder.getInstance().getButtonCorpIdProperties();
					}
					// Colour strings that fail to parse leave the previous values, and persist
					// writes only when the values differ from the stored ones.
					buttonCorpIdProperties.setTextColor(btn_text_color);
					buttonCorpIdProperties.setBgColorNormal(btn_bg_color_normal);
					//save the button properties
					buttonCorpIdProperties.persist(sharedPref);
					bannerImgDownloader.download(bn_url, bannerImageView, bannerOnClickListener, context, cs_key, propertyChangeListener);
					if (bgImageDownloader != null){
						bgImageDownloader.download(getCustomImgUrl(cs_key), bgImageView, null, context, getCustomImgFname(cs_key), propertyChangeListener);
					}
				}
			}else{
				//	download default
				bannerImgDownloader.download(null , bannerImageView, null, context, cs_key, propertyChangeListener);
				// For a reply whose first element is null or false, defaults are requested here
				// directly, and downloadDefault stays false.
				if (bgImageDownloader != null){
					bgImageDownloader.download(null , bgImageView, null, context, getCustomImgFname(cs_key), propertyChangeListener);
				}
			}
		}catch (Exception e) {
			// Covers unparseable replies, missing fields and rejected keys alike.
			Log.e("Care Symbols DB Loading", "Got no Banner!");
			downloadDefault = true;
		}
		if (downloadDefault) {
			bannerImgDownloader.download(null , bannerImageView, null, context, cs_key, propertyChangeListener);
			if (bgImageDownloader != null){
				bgImageDownloader.download(null , bgImageView, null, context, getCustomImgFname(cs_key), propertyChangeListener);
			}
		}
		return result;
	}

	/**
	 * The returned string is not used once the background work ends.
	 */
	@Override
	protected void onPostExecute(String result) {
	}

	/**
	 * Maps the text null in any letter case to Java null, the text getString yields for JSON null
	 * values.
	 */
	private String assertNull(String s){
		if("null".equalsIgnoreCase(s))
			return null;
		return s;
	}
	
	final boolean isScanContext(){
		return scanContext;
	}

	/**
	 * Accepts a non-empty string with no forward or back slash, NUL character or double dot: abc
	 * passes, while a/b and .. fail.
	 */
	private static boolean isFileNamePart(String s) {
		return s != null && s.length() > 0 && s.indexOf('/') < 0
				&& s.indexOf('\\') < 0 && s.indexOf('\0') < 0 && !s.contains("..");
	}

	/**
	 * For key abc this gives HTTP_URL_IMAGES/abc/active/ci_abc.jpg.
	 */
	private static String getCustomImgUrl(String cs_key) {
		return HTTP_URL_IMAGES + "/" + cs_key + "/active/" + getCustomImgFname(cs_key);
	}

	private static String getCustomImgFname(String cs_key) {
		return IMAGE_PREFIX + cs_key + ".jpg";
	}
}
