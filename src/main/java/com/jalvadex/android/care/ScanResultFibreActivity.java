/*
 * Lists textile fibre compositions from the scanned text in three sections, for blocks tagged
 * "<tf>", "<of>" and "<if>", each headed by a section title. Each section walks its own copy of
 * the scanned text. A block becomes one row, then everything up to and including its end tag is
 * cut off, so repeated blocks of one kind appear in order with separator rows between them. Inside
 * a block, each comma- or space-separated token goes through TextileFibreDescriptor to get a
 * percentage and a fibre name, and the block's lines are joined into one multi-line text. Any
 * failure stops the whole setup and shows the illegal-format dialog.
 */
package com.jalvadex.android.care;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalvadex.android.util.Helper;

import java.util.StringTokenizer;

public class ScanResultFibreActivity extends Activity {

	private static final String FIBRE_DELIMITER = " ";

	private static final String FIBRE_OLD_DELIMITER = ",";


	private static final String TF_START_TAG = "<tf>";
	private static final String TF_END_TAG = "</tf>";
	private static final String OF_START_TAG = "<of>";
	private static final String OF_END_TAG = "</of>";
	private static final String IF_START_TAG = "<if>";
	private static final String IF_END_TAG = "</if>";

	private AlertDialog alert = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// super.onCreate is inside the try as well, so any exception from here on, including a
		// missing bundle, lands in the single catch and shows its dialog.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.scanresultfibrelayout);
			Resources resources = getResources();

			TableLayout tableLayout = (TableLayout) findViewById(R.id.fibreTableLayoutResult);

			Intent startIntent = getIntent();
			Bundle bundle = startIntent.getBundleExtra(ScanResultActivity.SCAN_BUNDLE);
			String scanContent = bundle.getString("scanContent");

			((TextView) findViewById(R.id.fibreInfoLink)).setMovementMethod(LinkMovementMethod
					.getInstance());

			boolean textileFibreFirst = true;
			String textileFibreString = new String(scanContent);
			// The loop stops once the remaining text lacks either tag. For "<tf>X</tf><tf>Y</tf>",
			// the first pass builds a row from X and cuts the text to "<tf>Y</tf>". The second
			// pass adds a separator and a row from Y, and the third finds no tags.
			while (hasTextileFibreTag(textileFibreString)) {
				if (textileFibreFirst) {
					tableLayout.addView(createSectionHeaderRow(tableLayout,
							resources.getString(R.string.textilefibres_section)));
				} else {
					tableLayout.addView(Helper.createSeparator(tableLayout, this,
							R.layout.textilefibreseparatorlayout));
				}

				TableRow textileFibreRow = createTextileComponentRow(resources, tableLayout,
						textileFibreString, TF_START_TAG, TF_END_TAG);
				tableLayout.addView(textileFibreRow);
				
				// Cutting the text after the end tag is what moves the loop forward; without it
				// the same block would be read again on every pass.
				int start = textileFibreString.indexOf(TF_END_TAG) + TF_END_TAG.length();
				textileFibreString = textileFibreString.substring(start);
				
				textileFibreFirst = false;
			}

			boolean outerFibreFirst = true;
			// Each section starts again from the full scanned text, so the order of different
			// block kinds in the code does not matter, only the order within one kind.
			String outerFibreString = new String(scanContent);
			while (hasOuterFibreTag(outerFibreString)) {
				if (outerFibreFirst) {
					tableLayout.addView(createSectionHeaderRow(tableLayout,
							resources.getString(R.string.outerfibre_section)));
				} else {
					tableLayout.addView(Helper.createSeparator(tableLayout, this,
							R.layout.textilefibreseparatorlayout));
				}

				TableRow outerFibreRow = createTextileComponentRow(resources, tableLayout,
						outerFibreString, OF_START_TAG, OF_END_TAG);
				tableLayout.addView(outerFibreRow);
				
				
				int start = outerFibreString.indexOf(OF_END_TAG)+ OF_END_TAG.length();
				outerFibreString = outerFibreString.substring(start);
				
				outerFibreFirst = false;
			}

			boolean innerFibreFirst = true;
			String innerFibreString = new String(scanContent);
			while (hasInnerFibreTag(innerFibreString)) {
				if (innerFibreFirst) {
					tableLayout.addView(createSectionHeaderRow(tableLayout,
							resources.getString(R.string.innerfibre_section)));
				} else {
					tableLayout.addView(Helper.createSeparator(tableLayout, this,
							R.layout.textilefibreseparatorlayout));
				}

				TableRow innerFibreRow = createTextileComponentRow(resources, tableLayout,
						innerFibreString, IF_START_TAG, IF_END_TAG);
				tableLayout.addView(innerFibreRow);

				int start = innerFibreString.indexOf(IF_END_TAG) + IF_END_TAG.length();
				innerFibreString = innerFibreString.substring(start);
				
				innerFibreFirst = false;
			}

		} catch (Exception e) {
			showError();
		}

	}

	/**
	 * True when any of the three block kinds has both its tags; ScanResultActivity uses this to
	 * decide whether to add the fibre tab.
	 */
	public static boolean hasTextileFibresTag(String scanContent) {
		return (hasTextileFibreTag(scanContent) || hasOuterFibreTag(scanContent) || hasInnerFibreTag(scanContent));
	}
	
	public static boolean hasTextileFibreTag(String scanContent) {
		int startTagIndex = scanContent.indexOf(TF_START_TAG);
		int endTagIndex = scanContent.indexOf(TF_END_TAG);


		return (startTagIndex >= 0 && endTagIndex >= 0);
	}

	public static boolean hasOuterFibreTag(String scanContent) {
		int outerFibreStartTagIndex = scanContent.indexOf(OF_START_TAG);
		int outerFibreEndTagIndex = scanContent.indexOf(OF_END_TAG);

		return (outerFibreStartTagIndex >= 0) && (outerFibreEndTagIndex >= 0);
	}

	public static boolean hasInnerFibreTag(String scanContent) {
		int startTagIndex = scanContent.indexOf(IF_START_TAG);
		int endTagIndex = scanContent.indexOf(IF_END_TAG);

		return (startTagIndex >= 0) && (endTagIndex >= 0);
	}

	/**
	 * Builds one row from the first block between startTag and endTag. For a token whose
	 * descriptor gives percentage "5", the line is "  5% " plus the fibre text, because "%3s"
	 * right-aligns the value in three characters. Each line after the first is preceded by "\r\n".
	 */
	private TableRow createTextileComponentRow(Resources resources, TableLayout tableLayout,
			String scanContent, String startTag, String endTag) throws IllegalArgumentException {
		boolean textileFibreFirst;

		String fibreToken = new String();
		int start = scanContent.indexOf(startTag) + startTag.length();
		int end = scanContent.indexOf(endTag);
		scanContent = scanContent.substring(start, end);
		scanContent = scanContent.replace(FIBRE_OLD_DELIMITER, FIBRE_DELIMITER);
		StringTokenizer tokenizer = new StringTokenizer(scanContent, FIBRE_DELIMITER);
		textileFibreFirst = true;
		while (tokenizer.hasMoreElements()) {
			TextileFibreDescriptor fibre;
			try {
				String scannedtextileFibreData = (String) tokenizer.nextElement();
				fibre = new TextileFibreDescriptor(scannedtextileFibreData);

				String textileFibreName = fibre.getDecodedTextileFibreName(resources);
				CharSequence text = resources.getText(Helper.getStringId(textileFibreName));

				if (!textileFibreFirst) {
					fibreToken = fibreToken.concat("\r\n");
				} else {
					textileFibreFirst = false;
				}

				fibreToken = fibreToken.concat(String.format("%3s", fibre.getPercentage()).concat(
						"% ").concat(text.toString()));

			} catch (Exception exception) {
				// Any per-token failure becomes an IllegalArgumentException with the localized
				// format message, which onCreate catches; rows added before it stay in the table.
				throw new IllegalArgumentException(resources
						.getString(R.string.illegal_scan_format));
			}
		}
		return createTableRow(tableLayout, fibreToken);
	}

	private TableRow createSectionHeaderRow(TableLayout tableLayout, String headline) {
		TableRow tableRow = (TableRow) getLayoutInflater().inflate(
				R.layout.scanresultsectionheaderrowlayout, tableLayout, false);
		TextView textView = (TextView) tableRow.findViewById(R.id.textViewResult);
		textView.setText(headline);
		return tableRow;
	}

	private TableRow createTableRow(TableLayout tableLayout, CharSequence text) {
		TableRow tableRow = (TableRow) getLayoutInflater().inflate(
				R.layout.scanresulttextilefibrerowlayout, tableLayout, false);
		TextView textView = (TextView) tableRow.findViewById(R.id.textViewResult);
		textView.setText(text);
		return tableRow;
	}

	/**
	 * Called at most once per onCreate, since reaching the single catch ends the setup.
	 */
	private void showError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.illegal_scan_format);

		alert = builder.setNeutralButton(R.string.error_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ScanResultFibreActivity.this.finish();
			}
		}).show();
	}

	/**
	 * Dismisses any open error dialog whenever the activity pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (alert != null) {
			alert.dismiss();
		}
	}

}
