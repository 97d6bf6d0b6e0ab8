/*
 * Opens a full-screen camera view that decodes only QR codes and hands the first decoded text back
 * to the calling activity as its result. The scanner gets its result handler and starts the camera
 * in onResume, and stops the camera in onPause, so decoding runs only while the activity is in
 * front.
 */
package com.jalvadex.android.care;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;



public class ScanActivity extends AppCompatActivity implements 
ZBarScannerView.ResultHandler {

	private static String LOG_TAG = ScanActivity.class.getName();
	
	/**
	 * Extra keys under which handleResult puts the decoded text and the format label in the result
	 * intent.
	 */
	public static final String SCAN_RESULT = "SCAN_RESULT";
	public static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
	public static int REQUEST_SCAN = 0;

	private ZBarScannerView mScannerView;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		mScannerView = new ZBarScannerView(this);
		List<BarcodeFormat> formatList = new ArrayList<BarcodeFormat>();
		formatList.add(BarcodeFormat.QRCODE);
		mScannerView.setFormats(formatList);
		mScannerView.setAutoFocus(true);
		setContentView(mScannerView);
	}

	@Override
	public void onResume() {
		super.onResume();
		mScannerView.setResultHandler(this);
		mScannerView.startCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		mScannerView.stopCamera();
	}

	@Override
	public void handleResult(Result rawResult) {
		Log.d(LOG_TAG, rawResult.getContents());
		Log.d(LOG_TAG, rawResult.getBarcodeFormat().toString());
		Intent intent = new Intent();
		intent.putExtra(SCAN_RESULT, rawResult.getContents());
		// The format is always written as the fixed label "QR_CODE" rather than read from
		// rawResult, which matches the single format set in onCreate.
		intent.putExtra(SCAN_RESULT_FORMAT, "QR_CODE");
		setResult(Activity.RESULT_OK, intent); 

		// Finishing after the first result means one launch returns exactly one code.
		finish();
	}
}
