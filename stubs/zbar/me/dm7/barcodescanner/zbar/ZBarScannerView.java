/*
 * Stand-in for the barcode scanner library's camera view, which no registry here serves and
 * which drives a camera and a native decoder. It opens no camera and decodes nothing: a decoded
 * Result reaches the ResultHandler (ScanActivity) from its caller, a test or a run.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;

public class ZBarScannerView extends FrameLayout {

	public interface ResultHandler {
		void handleResult(Result rawResult);
	}

	public ZBarScannerView(Context context) {
		super(context);
	}

	public void setFormats(List<BarcodeFormat> formats) {
	}

	public void setAutoFocus(boolean autoFocus) {
	}

	public void setResultHandler(ResultHandler resultHandler) {
	}

	public void startCamera() {
	}

	public void stopCamera() {
	}
}
