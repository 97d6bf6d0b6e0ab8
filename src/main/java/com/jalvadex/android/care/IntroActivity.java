/*
 * Entry screen that restores stored button colours and reads the stored referrer. From the
 * referrer it picks DEMO or FULL mode and starts a background banner load. Taps go to
 * WashAppActivity, the code-entry screen, a QR scanner, the licence text or an external site. A
 * scan result can arrive from ScanActivity via onActivityResult, from a zbar Result passed to
 * handleResult, or from an NFC text tag read by NdefReaderTask, and each path starts
 * ScanResultActivity with the content under SCAN_CONTENT. The static mode and adoptScanBanner
 * fields are shared with other screens, and NFC foreground dispatch is switched on in onResume and
 * off in onPause.
 */
package com.jalvadex.android.care;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvadex.android.util.Helper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import me.dm7.barcodescanner.zbar.Result;

public class IntroActivity extends AppCompatActivity implements View.OnClickListener,
		PropertyChangeListener {

	private static final String LOG_TAG = "IntroActivity";

	public static final String MIME_TEXT_PLAIN = "text/plain";
	
	/**
	 * Referrers starting with this prefix leave the app in DEMO mode; DemoActivity prepends it to
	 * codes typed by the user.
	 */
	public static final String DEMO_PREFIX = "42_";

	/**
	 * Extra keys used on every intent this class sends to ScanResultActivity.
	 */
	public static final String SCAN_CONTENT = "scanContent";
	public static final String SCAN_FORMAT = "scanFormat";
	
	/**
	 * When true, startScanner skips the camera and feeds a fixed sample payload straight into
	 * onActivityResult.
	 */
	private boolean test = false;

	// view for changing to Ginetex website
	private TextView ginetexLinkView;

	// view for licence agreements
	private TextView licenseView;

	private Typeface gin_font;

	private Button startButton;
	private Button scanButton;

	private NfcAdapter mNfcAdapter = null;
	
	/**
	 * Read in onPostResume; while true, each resume refreshes the banner and the button colours
	 * from BannerDataHolder.
	 */
	public static boolean adoptScanBanner = false;

	public static final int DEMO = 0;
	public static final int FULL = 1;
	/**
	 * Static so other screens, such as DemoActivity, can read it without a reference to this
	 * activity. It starts as DEMO and becomes FULL in onCreate for a non-demo referrer.
	 */
	public static int mode = DEMO;

	/**
	 * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int CODE_CAMERA = 1;
	private static final int CODE_WRITE = 2;

	/**
	 * Gates the storage-permission check in onCreate; while false, that check is skipped and "not
	 * granted" is logged.
	 */
	private static boolean mustCheckStoragePermission = false;
	
	public boolean isTest() {
		return test;
	}

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            Saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources resources = getResources();

		// store and restore property buttoncolorid
		SharedPreferences settings = getSharedPreferences("CS_PREFS_NAME", MODE_PRIVATE);
		BannerDataHolderIf bdh = BannerDataHolder.getInstance();
		// Restores the button colour properties from the same preferences file that DemoActivity
		// and MarketplaceMsgReceiver write the referrer into.
		bdh.getButtonCorpIdProperties().restore(settings);

		setContentView(R.layout.introlayout);

		// set start button to button element and listen
		startButton = (Button) findViewById(R.id.start_button);
		// The label is HTML from a string resource, drawn with a symbol font loaded from assets.
		startButton.setText(Html.fromHtml(getString(R.string.gin_symbols_string)));
		// set font ginetex-symbols
		gin_font = Typeface.createFromAsset(getAssets(), "fonts/ginetex-symbols.ttf");
		startButton.setTypeface(gin_font);
		startButton.setOnClickListener(this);

		// set scan button to button element and listen
		scanButton = (Button) findViewById(R.id.scan_button);
		scanButton.setOnClickListener(this);

		// listen on Clevercare label if existing
		ImageView clevercareView = (ImageView) findViewById(R.id.iv_Clevercare);
		// The image gets a click handler only when Helper.isClevercareLink() is true; otherwise it
		// does nothing when tapped.
		if (Helper.isClevercareLink())
			clevercareView.setOnClickListener(ClevercareListener.getInstance());

		// check supplied hardware properties and draw icons untouchable by the
		// user correspondingly
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		ImageView rfidView = (ImageView) findViewById(R.id.iv_rfid);

		// A null adapter means the device has no NFC, so the icon is hidden. Otherwise it shows an
		// enabled or disabled image for the adapter's state at creation time.
		if (mNfcAdapter == null) {
			rfidView.setVisibility(View.GONE);
		} else {
			if (mNfcAdapter.isEnabled()) {
				rfidView.setImageResource(R.drawable.nfc_enabled_96);
			} else {
				rfidView.setImageResource(R.drawable.nfc_disabled_96);
			}
			rfidView.setVisibility(View.VISIBLE);
		}
		
		// get individualised referrer code
		String referrer = settings.getString("referrer", null);
		// With no stored referrer, "initial" is used, which keeps DEMO mode below.
		if (referrer == null)
			referrer = "initial";
		
		ImageView bannerView = (ImageView) findViewById(R.id.iv_banner);
		ImageView customImgView = (ImageView) findViewById(R.id.iv_custom_img);
		
		// Short-circuit: checkStoragePermissionGranted runs only when mustCheckStoragePermission
		// is true, and it may show a permission prompt.
		if (mustCheckStoragePermission && checkStoragePermissionGranted()) Log.d(LOG_TAG, "Write permission granted");
		else Log.d(LOG_TAG, "Write permission not granted");
		
		// Gets the banner holder with this referrer before BannerLoaderTask runs in the
		// background. The task receives the referrer, this activity, both image views and the
		// shared BannerListener.
		BannerDataHolder.getInstance(referrer);
		new BannerLoaderTask().execute(referrer, this, bannerView, BannerListener.getInstance(), customImgView);
		
		// if referrer is an individualised one, swap mode to full
		if (!referrer.startsWith(DEMO_PREFIX) && !referrer.equals("initial")) {
			// Only "initial" and referrers starting with DEMO_PREFIX stay DEMO. For example,
			// "42_abc" stays DEMO, while "42" or any other stored value switches to FULL.
			setMode(FULL);
		}
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Toast.makeText(getApplicationContext(), "IntroActivity referrer is: " + referrer, Toast.LENGTH_LONG).show();
		
		ginetexLinkView = (TextView) findViewById(R.id.tv_GinetexLink);
		ginetexLinkView.setOnClickListener(this);
		ginetexLinkView
				.setText(Html.fromHtml(resources.getString(R.string.ginetexlink)));

		// set licence view for transition to licence agreements
		licenseView = (TextView) findViewById(R.id.licenseId);
		licenseView.setOnClickListener(this);
		licenseView
				.setText(Html.fromHtml(resources.getString(R.string.licenseLink)));

		// handle an NFC scan that started this activity
		handleIntent(getIntent());

		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "IntroActivity running");
	}

    @Override
    protected void onPostResume() {
        super.onPostResume();

		// Repaints the buttons after the banner update so their colours follow the banner data.
		if (adoptScanBanner) {			
			BannerDataHolder.getInstance().updateBanner(IntroActivity.this, getResources());
			repaintButtons();
		}
    }
	
	// BackButton pressed
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The callback method for when one of the buttons is pressed.
	 * 
	 * @param view
	 *            the button that was pressed.
	 */
	@Override
	public void onClick(View view) {
		// Each button branch also requires isPressed() at click time. In DEMO mode the scan button
		// opens DemoActivity for code entry instead of the scanner.
		if (view == startButton && startButton.isPressed()) {
			Intent intent = new Intent(this, WashAppActivity.class);
			startActivity(intent);
		} else if (view == scanButton && scanButton.isPressed()) {
			if (mode == DEMO) {
				Intent intent = new Intent(this, DemoActivity.class);
				startActivity(intent);
			}
			else
				startScanner();
		} else if (view == licenseView) {
			Intent intent = new Intent(this, LicenseActivity.class);
			startActivity(intent);
		} else if (view == ginetexLinkView) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.ginetex.net"));
			Context context = view.getContext();
			context.startActivity(intent);
		}
	}

	/**
	 * Requests QR mode. Normally ScanActivity is started for a result only if camera permission is
	 * already held. Otherwise a request is shown, and onRequestPermissionsResult calls back here
	 * once it is granted.
	 */
	public void startScanner() {
		Intent intent = new Intent(IntroActivity.this, ScanActivity.class);
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		if (!test) {
			if (verifyPermissions()) {
				startActivityForResult(intent, ScanActivity.REQUEST_SCAN);
			}
		} else {
			// Test path: builds the same extras a real scan returns and calls onActivityResult
			// directly, with no camera or permission check.
			intent.putExtra(SCAN_CONTENT, "http://labels.example/loadbanner.php?r=ka275<cs>w0  b02 d01 i03 p00  c00</cs><tf>S17:100</tf><tf>S17:90 S25:10</tf><if>S17:100</if><mi>TR:m CN  GB:d</mi>");
			intent.putExtra(SCAN_FORMAT, "QR_CODE");
			intent.putExtra("SCAN_RESULT", "http://labels.example/loadbanner.php?r=ka275<cs>w0  b02 d01 i03 p00  c00</cs><tf>S17:100</tf><tf>S17:90 S25:10</tf><if>S17:100</if><mi>TR:m CN  GB:d</mi>");
			intent.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
			onActivityResult(ScanActivity.REQUEST_SCAN, Activity.RESULT_OK, intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Copies a successful scan's SCAN_RESULT and SCAN_RESULT_FORMAT to ScanResultActivity
		// under this class's own keys. Cancelled scans are only logged, and other request codes
		// are ignored.
		if (requestCode == ScanActivity.REQUEST_SCAN) {
			if (resultCode == RESULT_OK) {
				String scanResult = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Scan result: " + scanResult);
					Log.d(LOG_TAG, "Scan Result Format: " + format);
				}
				Intent intent2 = new Intent(this, ScanResultActivity.class);
				intent2.putExtra(SCAN_CONTENT, scanResult);
				intent2.putExtra(SCAN_FORMAT, format);
				startActivity(intent2);
			} else if (resultCode == RESULT_CANCELED) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG))
					Log.d(LOG_TAG, "Scan canceled");
			}
		}
	}

	/**
	 * Returns true only if camera permission is already held. False means a request dialog was
	 * started and its answer arrives later in onRequestPermissionsResult.
	 */
	public boolean verifyPermissions() {
		Log.d(LOG_TAG, "verifyPermissions: asking user for permissions");

		String[] permissions = { Manifest.permission.CAMERA };
		if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			ActivityCompat.requestPermissions(IntroActivity.this,
					permissions,
					CODE_CAMERA);
			return false;
		}
	}

	/**
	 * Check whether writing to external storage is permitted, requesting it otherwise
	 *
	 * @return true if granted, false otherwise
	 */
	public boolean checkStoragePermissionGranted() {
		// Runtime permissions start at API 23; below that the permission comes with installation,
		// so true is returned without asking.
		if (Build.VERSION.SDK_INT >= 23) {
			String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
			if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
				Log.d(LOG_TAG, "Permission is granted");
				return true;
			} else {
				Log.d(LOG_TAG, "Permission is revoked");
				ActivityCompat.requestPermissions(IntroActivity.this, permissions, CODE_WRITE);
				return false;
			}
		}
		else { //permission is automatically granted on sdk<23 upon installation
			Log.d(LOG_TAG, "Permission is granted");
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String permissions[], @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Empty arrays come back when the request is interrupted; returning early avoids reading
		// index 0.
		if (permissions.length == 0 || grantResults.length == 0) {
			return;
		}
		
		// A granted camera permission re-enters startScanner, completing the tap that caused the
		// request; a granted write permission is only logged.
		if (requestCode == CODE_CAMERA) {
			if (permissions[0].equals(Manifest.permission.CAMERA) &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startScanner();
			}
		}
		else if (requestCode == CODE_WRITE) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d(LOG_TAG, "Write permission is granted");
			}
		}
	}

	/**
	 * zbar entry point: logs the content and format, then takes the same forwarding path as the
	 * other scan sources.
	 */
	public void handleResult(Result rawResult) {
		Log.v(LOG_TAG, rawResult.getContents()); // Prints scan
													// results
		Log.v(LOG_TAG, rawResult.getBarcodeFormat().toString()); // Prints the scan
																// format
																// (qrcode,
																// pdf417
																// etc.)

		handleResult(rawResult.getContents(), rawResult.getBarcodeFormat().toString());
	}
	
	/**
	 * A null scan content starts nothing.
	 */
	private void handleResult(String scanResult, String format) {
		if (null != scanResult) {
			// pass result to the result page
			Intent intent = new Intent(this, ScanResultActivity.class);
			intent.putExtra(SCAN_CONTENT, scanResult);
			intent.putExtra(SCAN_FORMAT, format);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Dispatch is set up only on devices with NFC and only while resumed; onPause undoes it.
		if (mNfcAdapter != null)
			setupForegroundDispatch(this, mNfcAdapter);
	}

	/**
	 * With the SINGLE_TOP pending intent, tags found while this activity is in front arrive here
	 * instead of creating a new instance.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	/**
	 * @param activity
	 *            The corresponding {@link Activity} requesting the foreground
	 *            dispatch.
	 * @param adapter
	 *            The {@link NfcAdapter} used for the foreground dispatch.
	 */
	public static void setupForegroundDispatch(final Activity activity,
			NfcAdapter adapter) {
		// The pending intent targets this activity's own class with SINGLE_TOP. The single filter
		// accepts only NDEF_DISCOVERED tags of MIME type text/plain, and the tech list is empty.
		final Intent intent = new Intent(activity.getApplicationContext(),
				activity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		final PendingIntent pendingIntent = PendingIntent.getActivity(
				activity.getApplicationContext(), 0, intent, 0);

		IntentFilter[] filters = new IntentFilter[1];
		String[][] techList = new String[][] {};

		filters[0] = new IntentFilter();
		filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		filters[0].addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filters[0].addDataType(MIME_TEXT_PLAIN);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// addDataType throws only for a malformed MIME type, and MIME_TEXT_PLAIN is fixed, so
			// the checked exception is rethrown as unchecked.
			throw new RuntimeException("Check your mime type.");
		}

		adapter.enableForegroundDispatch(activity, pendingIntent, filters,
				techList);
	}

	/**
	 * @param activity
	 *            The corresponding {@link Activity} requesting to stop the
	 *            foreground dispatch.
	 * @param adapter
	 *            The {@link NfcAdapter} used for the foreground dispatch.
	 */
	public static void stopForegroundDispatch(final Activity activity,
			NfcAdapter adapter) {
		adapter.disableForegroundDispatch(activity);
	}

	@Override
	protected void onPause() {
		// Dispatch is turned off before super.onPause, because NfcAdapter requires
		// disableForegroundDispatch before the activity finishes pausing.
		if (mNfcAdapter != null)
			stopForegroundDispatch(this, mNfcAdapter);

		super.onPause();
	}

	/**
	 * Only NDEF_DISCOVERED intents with type text/plain go on to reading the tag. Other actions,
	 * such as a normal launch, fall through silently, and a wrong type is logged.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

			String type = intent.getType();
			if (MIME_TEXT_PLAIN.equals(type)) {

				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				new NdefReaderTask().execute(tag);

			} else {
			    Log.d(LOG_TAG, "Wrong mime type: " + type);
			}

		}
	}

	/**
	 * Reads the tag off the UI thread. doInBackground returns null when the tag has no NDEF
	 * support, no cached message or no text records. Otherwise it returns the texts of all
	 * well-known Text records joined in order. onPostExecute runs on the UI thread and opens
	 * ScanResultActivity only for a non-null result.
	 */
	private class NdefReaderTask extends AsyncTask<Tag, Void, String> {

		@Override
		protected String doInBackground(Tag... params) {
			Tag tag = params[0];

			Ndef ndef = Ndef.get(tag);
			if (ndef == null) {
				// NDEF is not supported by this Tag.
				return null;
			}

			NdefMessage ndefMessage = ndef.getCachedNdefMessage();
			if (ndefMessage == null) {
				return null;
			}

			NdefRecord[] records = ndefMessage.getRecords();
			String text = null;
			for (NdefRecord ndefRecord : records) {
				if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN
						&& Arrays.equals(ndefRecord.getType(),
								NdefRecord.RTD_TEXT)) {
					try {
						// text stays null until the first Text record is found, so a tag with no
						// Text records yields null rather than an empty string. A record whose
						// encoding fails is skipped, and the remaining records are still joined.
						if (text == null) text = new String();
						text = text.concat(readText(ndefRecord));
					} catch (UnsupportedEncodingException e) {
						if (Log.isLoggable(LOG_TAG, Log.DEBUG))
							Log.d(LOG_TAG, "Unsupported Encoding");
					}
				}
			}

			return text;
		}

		/**
		 * Bit 7 of the status byte picks UTF-16 over UTF-8, and its low six bits give the
		 * language-code length; the text starts after the status byte and the code. Example:
		 * status 0x02 with a two-letter code gives UTF-8 text from index 3, of length
		 * payload.length - 3.
		 */
		private String readText(NdefRecord record)
				throws UnsupportedEncodingException {
			/*
			 * See NFC forum specification for "Text Record Type Definition" at
			 * 3.2.1
			 * 
			 * bit_7 defines encoding bit_6 reserved for future use, must be 0
			 * bit_5..0 length of IANA language code
			 */
			byte[] payload = record.getPayload();

			/*
			 * Get the Text Encoding
			 */
			String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8"
					: "UTF-16";

			/*
			 * Get the Language Code
			 */
			int languageCodeLength = payload[0] & 0x3f;

			// Get the Text
			return new String(payload, languageCodeLength + 1, payload.length
					- languageCodeLength - 1, textEncoding);
		}

		@Override
		protected void onPostExecute(String result) {
			// This intent carries no SCAN_FORMAT extra, unlike the camera paths.
			if (result != null) {
			    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			        Log.d(LOG_TAG, "NFC scan result: " + result);
				Intent intent = new Intent(IntroActivity.this,
						ScanResultActivity.class);
				intent.putExtra(SCAN_CONTENT, result);
				startActivity(intent);
			}
		}
	}
	
    /**
     * Static setter, so the change applies to every screen that reads IntroActivity.mode.
     */
    public static void setMode(int mode) {
        IntroActivity.mode = mode;
    }

    public int getMode() {
        return IntroActivity.mode;
    }

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Reacts only to the "color" property. It repaints only when BannerDataHolder holds a
		// bitmap; otherwise the buttons keep their current colours.
		if ("color".equals(evt.getPropertyName())) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "corpid changed -> set button color");
			if (BannerDataHolder.getBitmap() != null) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "set colors as received from server");
				repaintButtons();
			}
			else {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "set colors as defined by default (Ginetex)");
			}
		}
	}

	private void repaintButtons() {
		// OR-ing with 0xFF000000 forces full opacity, so a stored 0x336699 becomes 0xFF336699.
		// SRC_ATOP tints the existing background drawable in that colour, and each button is
		// skipped while not yet bound.
		int bgColor = 0xFF000000 | BannerDataHolder.getInstance().getButtonCorpIdProperties().getValidBgColorNormal();
		int textColor = 0xFF000000 | BannerDataHolder.getInstance().getButtonCorpIdProperties().getValidTextColor();
		
		if (startButton != null) {
			startButton.setTextColor(textColor);
			startButton.getBackground().setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP);
		}

		if (scanButton != null) {
			scanButton.setTextColor(textColor);
			scanButton.getBackground().setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP);
		}
	}
}
