/*
 * Stand-in for the barcode scanner library's BarcodeFormat, which no registry here serves: the
 * formats a scanner view may be told to decode. Only the one the app asks for is listed.
 */
package me.dm7.barcodescanner.zbar;

public enum BarcodeFormat {
	QRCODE
}
