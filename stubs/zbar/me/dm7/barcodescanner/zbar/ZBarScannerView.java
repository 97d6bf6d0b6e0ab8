/*
 * Stand-in for the barcode scanner library's camera view, which no registry here serves and
 * which drives a camera and a native decoder. It only keeps what ScanActivity sets up; no camera
 * is opened and nothing is decoded: a decoded Result reaches the ResultHandler from its caller.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;

public class ZBarScannerView extends FrameLayout {

	public interface ResultHandler {
		void handleResult(Result rawResult);
	}

	private List<BarcodeFormat> formats;
	private boolean autoFocus;
	private ResultHandler resultHandler;
	private boolean cameraStarted;

	public ZBarScannerView(Context context) {
		super(context);
	}

	public void setFormats(List<BarcodeFormat> formats) {
		this.formats = formats;
	}

	public void setAutoFocus(boolean autoFocus) {
		this.autoFocus = autoFocus;
	}

	public void setResultHandler(ResultHandler resultHandler) {
		this.resultHandler = resultHandler;
	}

	public void startCamera() {
		cameraStarted = true;
	}

	public void stopCamera() {
		cameraStarted = false;
	}
}
