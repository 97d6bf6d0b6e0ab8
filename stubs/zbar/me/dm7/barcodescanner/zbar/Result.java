/*
 * Stand-in for the barcode scanner library's Result, which no registry here serves: what the
 * camera decoded. The camera is not rebuilt, so the caller (a test or a run) makes the Result.
 */
package me.dm7.barcodescanner.zbar;

public class Result {
	private String contents;
	private BarcodeFormat barcodeFormat;

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public BarcodeFormat getBarcodeFormat() {
		return barcodeFormat;
	}

	public void setBarcodeFormat(BarcodeFormat barcodeFormat) {
		this.barcodeFormat = barcodeFormat;
	}
}
