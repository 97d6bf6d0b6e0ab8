/*
 * Lists the care symbols encoded between the first "<cs>" and "</cs>" in the scanned text, one
 * table row per symbol with an image and a text, with separator rows between them. Each token is
 * normalised to a letter plus at least two digits and looked up in the caresymbolcoding XML
 * resource to get a node name. That name then selects both the drawable and the string. A token
 * that fails any step shows the illegal-format dialog, but the loop goes on with the remaining
 * tokens.
 */
package com.jalvadex.android.care;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalvadex.android.util.Helper;

import java.util.StringTokenizer;

public class ScanResultCareActivity extends Activity {	
	private static final String CS_DELIMITER = " ";

	/**
	 * Commas are turned into spaces before tokenizing, so "A1,B30", "A1 B30" and mixed forms give
	 * the same tokens.
	 */
	private static final String CS_OLD_DELIMITER = ",";

	private static final String CS_START_TAG = "<cs>";
	private static final String CS_END_TAG = "</cs>";
	private AlertDialog alert = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanresultlayout);
		Resources resources = getResources();

		TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayoutResult);
		boolean first = true;

		Intent startIntent = getIntent();
		Bundle bundle = startIntent.getBundleExtra(ScanResultActivity.SCAN_BUNDLE);
		String scanContent = bundle.getString("scanContent");

		// Without a start tag, indexOf gives -1 and start becomes 3; ScanResultActivity opens this
		// tab only after hasCaresymbolsTag found both tags.
		int start = scanContent.indexOf(CS_START_TAG) + CS_START_TAG.length();
		int end = scanContent.indexOf(CS_END_TAG);
		// An end tag placed before the start tag's content would make substring fail, so that case
		// shows the error and leaves the table empty.
		if (end < start) {
			showError();
			return;
		}
		scanContent = scanContent.substring(start, end);
		scanContent = scanContent.replace(CS_OLD_DELIMITER, CS_DELIMITER);
		StringTokenizer tokenizer = new StringTokenizer(scanContent, CS_DELIMITER);
		while (tokenizer.hasMoreElements()) {
			try {
				String caresymbolKey = (String) tokenizer.nextElement();
				caresymbolKey = getCanonicalKey(caresymbolKey);
				String nodeName = Helper.getAttribute(resources, R.xml.caresymbolcoding,
						caresymbolKey, "coding", "name");

				Drawable careSymbol = resources.getDrawable(Helper.getDrawableId(nodeName));
				CharSequence text = resources.getText(Helper.getStringId(nodeName));

				// The first row goes in without a separator; each later row is preceded by one.
				if (!first) {
					tableLayout.addView(Helper.createSeparator(tableLayout, this,
							R.layout.separatorlayout));
				} else {
					first = false;
				}
				tableLayout.addView(createTableRow(tableLayout, careSymbol, text));

			} catch (Exception exception) {
				showError();
			}
		}

	}

	/**
	 * Turns a token such as "A1" into "A01" by keeping the first letter and formatting the rest as
	 * a number with at least two digits; "B30" stays "B30" and "c007" becomes "c07". Tokens
	 * shorter than two characters, not starting with a letter, or with a non-numeric rest throw,
	 * and onCreate reports that as a format error.
	 */
	private String getCanonicalKey(String caresymbolKey) throws StringIndexOutOfBoundsException,
	IllegalArgumentException, NumberFormatException {
		String trimmedKey = caresymbolKey.trim();
		String caresymbolKeyWithCategory = null;
		if (trimmedKey.length() < 2) {
			throw new StringIndexOutOfBoundsException("Key length too short");
		}

		char firstCharacter = trimmedKey.charAt(0);
		if (!Character.isLetter(firstCharacter)) {
			throw new IllegalArgumentException(
					"First character must be a letter to identify care symbol category");
		}
		Integer intValue = Integer.parseInt(trimmedKey.substring(1));
		StringBuilder builder = new StringBuilder(String.valueOf(firstCharacter));
		caresymbolKeyWithCategory = builder.append(String.format("%02d", intValue)).toString();

		return caresymbolKeyWithCategory;
	}

	private TableRow createTableRow(TableLayout tableLayout, Drawable drawable, CharSequence text) {
		TableRow tableRow = (TableRow) getLayoutInflater().inflate(R.layout.scanresultrowlayout,
				tableLayout, false);
		TextView textView = (TextView) tableRow.findViewById(R.id.textViewResult);
		textView.setText(text);

		ImageView imageView = ((ImageView) tableRow.findViewById(R.id.imageViewResult));
		imageView.setImageDrawable(drawable);
		return tableRow;
	}

	/**
	 * Checks only that both tags occur somewhere, not their order; onCreate handles a reversed
	 * pair.
	 */
	public static boolean hasCaresymbolsTag(String scanContent) {
		int careSymbolStartTagIndex = scanContent.indexOf(CS_START_TAG);
		int careSymbolEndTagIndex = scanContent.indexOf(CS_END_TAG);

		return (careSymbolStartTagIndex >= 0 && careSymbolEndTagIndex >= 0);
	}

	/**
	 * The alert check stops several failing tokens from opening several dialogs; only the first
	 * failure opens one.
	 */
	private void showError() {
		if (alert != null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.illegal_scan_format);
		alert = builder.setNeutralButton(R.string.error_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ScanResultCareActivity.this.finish();

			}
		}).show();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (alert != null) {
			alert.dismiss();
		}
	}

}
