/*
 * Supplies a background bitmap for an ImageView, looking first in an in-memory map, then in a file
 * under the app's files/images directory, and last downloading it over HTTP in an AsyncTask and
 * saving it as JPEG. While a download runs, the view holds a white placeholder drawable that
 * weakly refers to the task, so a repeat call for the same URL is skipped and a call for another
 * URL cancels it. Every result is stored in the shared BgDataHolder, scaled with
 * Helper.scaleAspectFit to the display, and announced to the optional PropertyChangeListener, and
 * the optional click listener is attached.
 */
package com.jalvadex.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.jalvadex.android.care.BgDataHolder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class BgImageDownloader {

	/**
	 * Per-instance map keyed by cache file path; filled by disk reads and successful downloads,
	 * and emptied entry by entry only in remove.
	 */
	Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	public static final float FRACTION_OF_SCREEN_HEIGHT = 0.3f;
	private static final String CACHE_DIR = "data/jalvadex/images";
	private static final String LOG_TAG = "BgimageDownloader";

	/**
	 * Resets the shared BgDataHolder data, drops the cached bitmap and deletes the file; returns
	 * File.delete's result, false when there was no file.
	 */
	public boolean remove(Context context, String filename) {
		BgDataHolder.getInstance().setData(null, null, null);
		File f = new File(getCacheDirectory(context), filename);
		imageCache.remove(f.getPath());
		return f.delete();
	}

	public void download(String url, ImageView imageView, OnClickListener onClickListener, Activity parentActivity,
			String filename, PropertyChangeListener propertyChangeListener) {
		// False only when the view already shows a placeholder for a started task on the same URL;
		// the call then does nothing.
		if (cancelPotentialDownload(url, imageView)) {
			File f = new File(getCacheDirectory(imageView.getContext()), filename);
			// A one-element array so the UI Runnable below can read a value assigned after the
			// final declaration.
			final Bitmap[] bitmap = { imageCache.get(f.getPath()) };
			if (bitmap[0] == null && f.exists()) {
				bitmap[0] = Helper.decodeFile(f.getPath());
				if (bitmap[0] != null) {
					imageCache.put(f.getPath(), bitmap[0]);
				}
			}
			// The placeholder is set before the task starts so later calls can find and compare
			// this task.
			if (bitmap[0] == null && url != null) {
				BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, onClickListener,
						propertyChangeListener, filename, parentActivity);
				final DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
				parentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imageView.setImageDrawable(downloadedDrawable);
					}
				});
				task.execute(url);
			} else {
				// Reached with no cached bitmap only when url is null: the holder is reset and its
				// getBitmap result is shown instead.
				if (bitmap[0] == null) {
					BgDataHolder.getInstance().setData(null, null, null);
					bitmap[0] = BgDataHolder.getInstance().getBitmap(parentActivity.getResources());
				}
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageView.setImageBitmap(Helper.scaleAspectFit(bitmap[0], FRACTION_OF_SCREEN_HEIGHT,
							Helper.getDisplayWidth(parentActivity),
							Helper.getDisplayHeight(parentActivity)));
					BgDataHolder.getInstance().setBitmap(bitmap[0]);
					if (onClickListener != null) {
						setOnClickListener(imageView, onClickListener);
					}
					if (propertyChangeListener != null) {
						// The event's source is the Runnable and both values are null, so
						// listeners learn only that the background changed.
						propertyChangeListener
								.propertyChange(new PropertyChangeEvent(this, "background", null, null));
					}
				}
			});
			}
		}
	}

	private void setOnClickListener(ImageView imageView, OnClickListener listener) {
		if (listener != null) {
			imageView.setOnClickListener(listener);
		}
	}

	/**
	 * A placeholder task with a different URL, or one whose url is still null because
	 * doInBackground has not run, is cancelled and true is returned so the caller starts afresh.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.url;
			if (bitmapUrl == null || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null when the view is null, its drawable is not a placeholder, or the task has been
	 * collected.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	/**
	 * Drawn white while loading; the weak reference keeps the drawable from holding the task
	 * reachable.
	 */
	static class DownloadedDrawable extends ColorDrawable {

		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(BitmapDownloaderTask bitmapWorkerTask) {
			super(Color.WHITE);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapWorkerTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	/**
	 * An inner class so it can reach imageCache and writeFile; the view and listeners are held
	 * weakly, the context strongly.
	 */
	public class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private String url;
		private final WeakReference<ImageView> imageViewReference;
		private final WeakReference<OnClickListener> onClickListenerWeakReference;
		private final WeakReference<PropertyChangeListener> propertyChangeListenerReference;
		private String filename;
		private Context context;

		public BitmapDownloaderTask(ImageView imageView, OnClickListener onClickListener,
				PropertyChangeListener propertyChangeListener, String filename, Context context) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			onClickListenerWeakReference = new WeakReference<OnClickListener>(onClickListener);
			propertyChangeListenerReference = new WeakReference<PropertyChangeListener>(propertyChangeListener);
			this.filename = filename;
			this.context = context;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Recorded on the background thread; cancelPotentialDownload compares against it.
			url = params[0];
			return downloadBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task still runs the code below, with a null bitmap.
			if (isCancelled()) {
				BgDataHolder.getInstance().setData(null, null, null);
				bitmap = null;
			}

			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
				// Only the task whose placeholder still occupies the view applies its result; a
				// collected view or one taken over by another task gives null or a different task
				// here, and the result is dropped.
				if (this == bitmapDownloaderTask) {
					BgDataHolder.getInstance().setBitmap(bitmap);
					// Shows the holder's bitmap after setBitmap, not the raw result.
					imageView.setImageBitmap(Helper.scaleAspectFit(BgDataHolder.getInstance().getBitmap(context.getResources()), FRACTION_OF_SCREEN_HEIGHT, Helper.getDisplayWidth(context), Helper.getDisplayHeight(context)));
					if (propertyChangeListenerReference != null) {
						PropertyChangeListener listener = propertyChangeListenerReference.get();
						if (listener != null) {
							listener.propertyChange(new PropertyChangeEvent(this, "background", null, null));
						}
					}
					if (onClickListenerWeakReference != null) {
						OnClickListener listener = onClickListenerWeakReference.get();
						if (listener != null) {
							setOnClickListener(imageView, listener);
						}
					}
					// Only a successful download is cached in memory and written to disk, so a
					// failure is tried again on the next call.
					if (bitmap != null) {
						File f = new File(getCacheDirectory(imageView.getContext()), filename);
						imageCache.put(f.getPath(), bitmap);
						writeFile(bitmap, f);
					}
				}
			}
		}

	}

	/**
	 * Created on first use; a failed mkdirs is only logged and the File is returned anyway.
	 */
	private static File getCacheDirectory(Context context) {
		File f = new File(context.getFilesDir(), "images");
		if ( ! f.exists() )
		{
			try {
				if (f.mkdirs()) {
					Log.d(LOG_TAG, "mkdirs() succeded");
				}
				else {
					Log.d(LOG_TAG, "mkdirs() failed!!!");
				}
			}
			catch(RuntimeException rte)
			{
			  Log.d(LOG_TAG, "", rte);
			}
		}
		return f;
	}

	/**
	 * Writes JPEG at quality 100 over any existing file; errors are logged, not thrown, and the
	 * stream is closed in finally.
	 */
	private void writeFile(Bitmap bitmap, File f) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch (Exception e) {
			Log.e(LOG_TAG, "while compreessing bitmap …", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					Log.d(LOG_TAG, "", e);
				}
			}
		}
	}

	/**
	 * Blocking, run from doInBackground; returns null on a bad URL, a non-200 status, a decode
	 * failure or any exception.
	 */
	static Bitmap downloadBitmap(String url) {
		Bitmap result = null;

		final HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// 30 * 1000 ms gives 30 seconds for both connecting and each socket read.
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);

		final HttpClient client = new DefaultHttpClient(params);
		HttpGet getRequest = null;
		URL uri = null;

		try {
			uri = new URL(url);
			getRequest = new HttpGet(uri.toURI());
		} catch (Exception e) {
			Log.w(LOG_TAG, "Error " + e.getMessage() + " while retrieving bitmap from " + url);
			return result;
		}

		HttpResponse response = null;
		try {
			response = client.execute(getRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				Log.w(LOG_TAG, "Error " + statusCode + " while retrieving bitmap from " + url);
				return result;
			}

			final HttpEntity entity = response.getEntity();
			// Reads the whole body into memory before decoding.
			final BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = bufHttpEntity.getContent();
					result = Helper.decodeStream(inputStream);

				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			result = null;
			// Aborting releases a connection that failed mid-transfer.
			getRequest.abort();
			Log.w(LOG_TAG, "Error while retrieving bitmap from " + url + e.toString());
		} finally {
			// Runs on every path once the request is built, including the early return on a
			// non-200 status.
			client.getConnectionManager().shutdown();
		}

		return result;
	}

}
