package com.jalvadex.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.jalvadex.android.care.BannerDataHolderIf;
import com.jalvadex.android.care.ScanBannerDataHolder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This is an image download utility class,
 * which allows to donwnload images in the background.
 * In addition the loaded image is cached on the
 * filesystem and loaded from there next time again.
 *
 */
public class ImageDownloader
{
	// Log Tag for logging to LogCat
	private final static String LOG_TAG = "ImageDownloader";
	
	private final static String CACHE_DIR = "data/jalvadex/images";

	private boolean scanContext;

	private BannerDataHolderIf bannerDataHolderIf;

    final boolean isScanContext() {
    	return scanContext;
    }

    /**
     * Bitmaps already loaded, keyed by the path of their cache file.
     */
      Map<String, Bitmap> imageCache;

    public ImageDownloader(final BannerDataHolderIf bannerDataHolderIf)
    {
	      this.bannerDataHolderIf = bannerDataHolderIf;
	      // The holder type decides which prefs file restores the button properties when a cached
	      // image is loaded.
	      scanContext = this.bannerDataHolderIf instanceof ScanBannerDataHolder; 
	      imageCache = new HashMap<String, Bitmap>();
    }

    /**
     * Removes an image from the cache and deletes the file in the filesystem.
     *
     * @param fileName The name of the image file to delete.
     *
     * @return True when the file was deleted.
     *
     */
    public boolean remove(final Context context,
                          final String fileName, final SharedPreferences prefs) {
    	// set old bitmap and properties to null,
    	// no matter whether there is new one
        bannerDataHolderIf.setBitmap(null);
        // The holder is cleared before the file is touched, so this happens even when no file
        // exists and false is returned.
        bannerDataHolderIf.getButtonCorpIdProperties().remove(prefs);

    	// delete image from cache dir and bitmap from map
      	File potentialCachedImage = new File(getCacheDirectory(context), fileName);
      	imageCache.remove(potentialCachedImage.getPath());

      	return potentialCachedImage.delete();
    }

    /**
     * Downloads the specified image from the Internet and binds it to the provided ImageView. The
     * binding is immediate if the image is found in the cache and will be done asynchronously
     * otherwise. A null bitmap will be associated to the ImageView if an error occurs.
     * also set onClickListener to the last bitmap
     * fire color change to the color text view
     *
     * @param url The URL of the image to download.
     * @param imageView The ImageView to bind the downloaded image to.
     * @param bannerListener
     * @param activity
     * @param fileName of the bitmap to store in cache directory
     * @param propertyChangeListener for notifying about color change
     */
    public void download(final String url, final ImageView imageView, final View.OnClickListener bannerListener,
    					final Activity activity, final String fileName,
    					final PropertyChangeListener propertyChangeListener) {

 		// When the same URL is already loading into this view, the call does nothing at all, not
 		// even a cache lookup.
 		if (cancelPotentialDownload(url, imageView)) {
    		final File potentialCachedImage = new File(getCacheDirectory(imageView.getContext()), fileName);
    		// A one-element array lets the Runnable below read the bitmap assigned later in this
    		// method. Map entries are keyed by the full path of the cache file.
    		final Bitmap[] bitmap = {imageCache.get(potentialCachedImage.getPath())};

    		// First try the image map cache
    		if (bitmap[0] == null) {
	    		if (potentialCachedImage.exists()) {
	    			// Read the file if it is already locally cached
	    			bitmap[0] = BitmapFactory.decodeFile(potentialCachedImage.getPath());

	    			if (bitmap[0] != null) {
						imageCache.put(potentialCachedImage.getPath(), bitmap[0]);
			    		// fill button properties from package shared prefs from the last programm run
		    			String prefsString = isScanContext()? Helper.SCAN_PREFS_NAME : Helper.PREFS_NAME;
		    			// The holder type fixed in the constructor picks the prefs file:
		    			// SCAN_PREFS_NAME for scan holders, PREFS_NAME otherwise.
		    			SharedPreferences prfs = activity.getApplicationContext().getSharedPreferences(prefsString, Context.MODE_PRIVATE);
						bannerDataHolderIf.getButtonCorpIdProperties().restore(prfs);
		    		}
				}
    		}

		    // A download starts only when neither the map nor the file had the image. A null url
		    // with nothing cached falls through to the default image.
		    if (bitmap[0] == null && url != null) {
	    		// Schedule a download since we don't have it to cache, then get out
		    	final BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, bannerListener, propertyChangeListener);
		    	// The placeholder links the view to this task, so a later call for the same view
		    	// can find and cancel it, and onPostExecute can tell whether the task still owns
		    	// the view.
		    	final DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
		    	activity.runOnUiThread(new Runnable() {
					public void run() {
				    	imageView.setImageDrawable(downloadedDrawable);
					}
				});
	    		task.execute(url);
	    	} else {
				// With nothing cached and no url, the holder's bitmap is cleared first so
				// getBitmap returns the default resource image, and the button properties go back
				// to their defaults.
				if (bitmap[0] == null) {
	    			bannerDataHolderIf.setBitmap(null);
			    	bitmap[0] = bannerDataHolderIf.getBitmap(activity.getResources()); // default image from resources
    				bannerDataHolderIf.getButtonCorpIdProperties().reset();
				}
			    activity.runOnUiThread(new Runnable() {
					public void run() {
				    	imageView.setImageBitmap(bitmap[0]);
						bannerDataHolderIf.setBitmap(bitmap[0]);

						if (bannerListener != null) {
							setOnClickListener(imageView, bannerListener);
						}

						if (propertyChangeListener != null) {
							propertyChangeListener.propertyChange(new PropertyChangeEvent(this, "color", null, null));
						}
					}
				});
	    	}
    	}
    }

	/**
	 * Without a destination URL the view is hidden instead of getting the listener.
	 */
	private void setOnClickListener(ImageView imageView, View.OnClickListener bannerListener) {
		// add onClickListener to imageView if valid
		if (bannerDataHolderIf.getDest_url() != null) {
			imageView.setOnClickListener(bannerListener);
		} else {
			// dest_url is invalid, hide the click receiver view
			imageView.setVisibility(View.GONE);
		}
	}

	/**
     * Returns true if the current download has been canceled or if there was no download in
     * progress on this image view.
     * Returns false if the download in progress deals with the same url. The download is not
     * stopped in that case.
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {

    	boolean result = true;

    	BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            // url is only set once doInBackground runs, so a task that has not started yet is
            // always cancelled here.
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
            	bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
            	result = false;
            }
        }

        return result;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active download task (if any) associated with this imageView.
     * null if there is no such task.
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {

    	BitmapDownloaderTask result = null;

    	if (imageView != null) {
 	        Drawable drawable = imageView.getDrawable();
	        if (drawable instanceof DownloadedDrawable) {
	            DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
	            result = downloadedDrawable.getBitmapDownloaderTask();
	        }
    	}

    	return result;
    }

    /**
     * get the cache directory for saving images.
     * @param context
     * @return File of the cache directory
     */
    private static File getCacheDirectory(final Context context) {

    	// Images live under the app's private files dir in "images". A failed mkdirs is only
    	// logged, so the returned directory may not exist and later writes into it fail.
    	final File result = new File(context.getFilesDir(), "images");

		if(!result.exists()) {
			try {
				// create directory including parent directories
				if (result.mkdirs()) {
					Log.d(LOG_TAG, "mkdirs() succeded");
				}
				else {
					Log.d(LOG_TAG, "mkdirs() failed!!!");
				}
			} catch (RuntimeException e) {
				Log.d(LOG_TAG, "", e );
			}
		}
		return result;
    }

    /**
     * download the actual bitmap from the url source
     *
     * @param url The URL of the image to download.
     * @return Bitmap or null if not loadable
     */
    static Bitmap downloadBitmap(final String url) {

		HttpParams httpParams;

		httpParams = new BasicHttpParams();
		// Connect and read timeouts are both 30000 ms, so a stalled server can hold the task for
		// up to 30 s per stage.
		httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

		int conTimeout = 30000; // set the desired connection timeout value in milliseconds
		int socTimeout = 30000; // set the desired socket timeout value in milliseconds

		HttpConnectionParams.setConnectionTimeout(httpParams, conTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socTimeout );

		final HttpClient httpClient = new DefaultHttpClient(httpParams);
		final HttpGet httpGet = new HttpGet(url);

        try {
	        HttpResponse response = httpClient.execute(httpGet);
	        final int statusCode = response.getStatusLine().getStatusCode();
	        // Any status other than 200 gives null, as does a body that BitmapFactory can't
	        // decode.
	        if (statusCode != HttpStatus.SC_OK) {
	            Log.w(LOG_TAG, "Error " + statusCode + " while retrieving bitmap from " + url);
	            return null;
	        }

	        final HttpEntity entity = response.getEntity();
	        if (entity != null) {
	            InputStream inStrm = null;
	            try {
                    inStrm = entity.getContent();
                    return BitmapFactory.decodeStream(inStrm);
	            } finally {
	                // The stream is closed and the entity consumed even when decoding throws, so
	                // the connection is released either way.
	                if (inStrm != null) {
	                    inStrm.close();
	                }
	                entity.consumeContent();
	            }
	        }
	    } catch (Exception e) {
	        // Could provide a more explicit error message for IOException or IllegalStateException
	        httpGet.abort();
	        Log.w(LOG_TAG, "Error while retrieving bitmap from " + url + e.toString());
	    } finally {
	        httpClient.getConnectionManager().shutdown();
	    }

        return null;
    }

    /**
     * write the bitmap to the given files
     * @param bitmap
     * @param file
     */
    private void writeFile(final Bitmap bitmap, final File file) {

    	FileOutputStream stream = null;

    	try {
    		stream = new FileOutputStream(file);
    		// save file in PNG format (the quality value is ignored for PNG)
    		bitmap.compress(Bitmap.CompressFormat.PNG, 80 /* quality */, stream);
    	} catch(Exception e) {
    			e.printStackTrace();
    	} finally {
    		try{
				if (stream != null) {
	    			stream.close();
				}
    		} catch(Exception e) {
    			Log.d(LOG_TAG, "", e);
    		}
    	}
    }

    /**
     * A fake Drawable that will be attached to the imageView while the download is in progress.
     *
     * <p>Contains a reference to the actual download task, so that a download task can be stopped
     * if a new binding is required, and makes sure that only the last started download process can
     * bind its result, independently of the download finish order.</p>
     */
    static class DownloadedDrawable extends ColorDrawable {
        /**
         * Weak, so a placeholder left on a view never keeps a finished or abandoned task alive;
         * getBitmapDownloaderTask can therefore return null.
         */
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
            super(Color.WHITE);
            bitmapDownloaderTaskReference =
                new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * The actual AsyncTask that will asynchronously download the image.
     */
    public class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private String url;
        /**
         * Weak references keep the task from holding the view, and with it the activity, while the
         * download runs. Any of them may already be cleared when onPostExecute runs.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final WeakReference<View.OnClickListener> bannerListenerReference;
        private final WeakReference<PropertyChangeListener> propertyChangeListenerReference;


        /**
         *
         * @param imageView
         * @param bannerListener
         * @param propertyChangeListener
         */
        public BitmapDownloaderTask(final ImageView imageView,
                                    final View.OnClickListener bannerListener,
                                    final PropertyChangeListener propertyChangeListener) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            bannerListenerReference = new WeakReference<View.OnClickListener>(bannerListener);
            propertyChangeListenerReference = new WeakReference<PropertyChangeListener>(propertyChangeListener);
        }

        @Override
        /**
         * Actual download method, run in the task thread.
         */
        protected Bitmap doInBackground(final String... params) {
            // params comes from the execute() call: params[0] is the url.
        	url = params[0];
        	return downloadBitmap(params[0]);
        }

        @Override
        /**
         * Once the image is downloaded, associates it to the imageView
         */
        protected void onPostExecute(Bitmap bitmap) {

			if (isCancelled()) {
            	// A cancelled task binds no image and resets the button properties to their
            	// defaults.
            	bitmap = null;
		    	bannerDataHolderIf.getButtonCorpIdProperties().reset();
            }

        	if (imageViewReference != null) {
        		ImageView imageView = imageViewReference.get();
        		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
        		// Change bitmap only if this process is still associated with it
        		if (this == bitmapDownloaderTask) {
        			// Only the task still attached to the view applies its result, whatever order
        			// the downloads finish in. A collected view gives a null task here, so nothing
        			// is applied.
        			imageView.setImageBitmap(bitmap);
        			bannerDataHolderIf.setBitmap(bitmap);

         			// notify color change
					if (propertyChangeListenerReference != null) {
						PropertyChangeListener propertyChangeListener = propertyChangeListenerReference.get();
						if (propertyChangeListener != null) {
							propertyChangeListener.propertyChange(new PropertyChangeEvent(this, "color", null, null));
						}
					}
        			if (bannerListenerReference != null) {
						View.OnClickListener bannerListener = bannerListenerReference.get();
						if (bannerListener != null) {
							// add onClickListener to imageView if valid
		        			setOnClickListener(imageView, bannerListener);
						}
    				}

        			String referrer = bannerDataHolderIf.getReferrer();

        			// The file is named after the holder's referrer, not after the fileName given
        			// to download(), so download() finds it in the map or on disk only when the
        			// two are equal.
        			final File cachedImage = new File(getCacheDirectory(imageView.getContext()), referrer);
        			// Only successful downloads are cached.
        			if (bitmap != null) {
        				imageCache.put(cachedImage.getPath(), bitmap);

			    		// Add bitmap to cache
	    				writeFile(bitmap, cachedImage);
        			}
        		}
        	}
        }
    }
}
