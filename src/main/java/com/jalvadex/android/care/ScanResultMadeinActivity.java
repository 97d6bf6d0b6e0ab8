/*
 * Reads the scan text passed in the "scanBundle" extra, takes the part between the made-in tags
 * and shows one table row per made-in code, each with a flag drawable, the decoded country name
 * and the decoded production step. Codes may be separated by spaces or commas. A code that fails
 * to parse or resolve opens an error dialog whose button finishes the activity. The static
 * hasMadeinTag only checks that both tags are present.
 */
package com.jalvadex.android.care;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalvadex.android.util.Helper;

import java.util.StringTokenizer;

public class ScanResultMadeinActivity extends Activity {
	private static final String MI_DELIMITER = " ";
	private static final String MI_OLD_DELIMITER = ",";
	private static final String MI_START_TAG = "<mi>";
	private static final String MI_END_TAG = "</mi>";
	/**
	 * Once set, showError returns at once, so several bad codes in one scan still give only one
	 * dialog.
	 */
	private AlertDialog alert = null;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanresultlayout);

		Resources res = getResources();
		TableLayout tableLayoutResult = (TableLayout) findViewById(R.id.tableLayoutResult);
		String contents = getIntent().getBundleExtra("scanBundle").getString("scanContent");
		// Takes the text between the first start tag and the first end tag; an end tag before the
		// start tag shows the error dialog.
		int start = contents.indexOf(MI_START_TAG) + MI_START_TAG.length();
		int end = contents.indexOf(MI_END_TAG);
		if (end < start) {
			showError();
			return;
		}
		String madeinFull = contents.substring(start, end);
		// Commas become spaces so "DE,IT" and "DE IT" give the same tokens; the tokenizer skips
		// runs of spaces, so empty codes never reach the loop body.
		madeinFull = madeinFull.replace(MI_OLD_DELIMITER, MI_DELIMITER);
		
		StringTokenizer tokenizer = new StringTokenizer(madeinFull, MI_DELIMITER);
		boolean isFirst = true;
		while (tokenizer.hasMoreElements()) {
			try {
				String madein = tokenizer.nextElement().toString();
				madein = madein.trim().toUpperCase();
				// Any exception from here to the row insert is caught below, so that code adds no
				// row and the loop goes on to the next code.
				MadeInDescriptor madeinDescriptor = MadeInDescriptor.createCanonicalMadeInAndCheckFormat(madein);
				String code = madeinDescriptor.getCountryCode();
				// The code "do" is looked up under the drawable name "do2"; every other code uses
				// its lower-cased code unchanged.
				if ("do".equalsIgnoreCase(madeinDescriptor.getCountryCode())) {
					code += "2";
				}
				int id = Helper.getDrawableId(code.toLowerCase());
				Drawable drawable = res.getDrawable(id);
				String countryName = madeinDescriptor.getDecodedCountryCode(res);
				// Separators go only between rows: three good codes give three rows and two
				// separators.
				if (!isFirst) {
					tableLayoutResult.addView(Helper.createSeparator(tableLayoutResult, this, R.layout.separatorlayout));
				} else {
					isFirst = false;
				}
				tableLayoutResult.addView(createTableRow(tableLayoutResult, drawable, countryName, madeinDescriptor
						.getDecodedProductionStepCode(res)));
			} catch (Exception e) {
				showError();
			}
		}
	}

	/**
	 * Inflated with attachToRoot false so the row gets the table's layout params but is added by
	 * the caller; the text shows the step on the first line and the country on the second.
	 */
	private TableRow createTableRow(TableLayout tableLayout, Drawable drawable, String countryName,
			String stepCode) {
		LayoutInflater layoutInflater = getLayoutInflater();
		TableRow tableRow = (TableRow) layoutInflater.inflate(R.layout.scanresultrowlayout, tableLayout, false);

		TextView text = (TextView) tableRow.findViewById(R.id.textViewResult);
		StringBuilder builder = new StringBuilder();
		builder.append(stepCode).append("\n").append(countryName);
		text.setText(builder.toString());

		ImageView imgView = (ImageView) tableRow.findViewById(R.id.imageViewResult);
		imgView.setImageDrawable(drawable);
		return tableRow;
	}

	/**
	 * True when both tags occur anywhere, in any order; their order is checked only in onCreate.
	 */
	public static boolean hasMadeinTag(String content) {
		boolean hasMadeinAsStart = false;
		boolean hasMadeinAsEnd = false;
		int indexStart = content.indexOf(MI_START_TAG);
		int indexEnd = content.indexOf(MI_END_TAG);

		if (indexStart >= 0) {
			hasMadeinAsStart = true;
		}
		if (indexEnd >= 0) {
			hasMadeinAsEnd = true;
		}
		return hasMadeinAsStart && hasMadeinAsEnd;
	}

	private void showError() {
		if (alert != null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.illegal_scan_format);
		builder.setNeutralButton(R.string.error_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alert = builder.create();
		alert.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (alert != null) {
			alert.dismiss();
		}
	}

}
