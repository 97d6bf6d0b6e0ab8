/*
 * Screen for entering an optional campaign code and turning it into a referrer. Pressing the demo
 * button reads the field, builds the referrer, and stores it under "referrer" in the
 * "CS_PREFS_NAME" preferences that IntroActivity reads in onCreate. It then relaunches the app's
 * launch activity so that value is read again. The code is stored only while IntroActivity.mode is
 * DEMO.
 */
package com.jalvadex.android.care;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvadex.android.util.FlexBgColorButton;

public class DemoActivity extends BannerActivity implements View.OnClickListener {

	public static final String THE_ANSWER_2ALL_QUESTIONS = "42";

	private FlexBgColorButton demoButton;

	private static final int MAX_NR_CHARS = 5;

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            Saved instance state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.demolayout);

		Resources resources = getResources();

		TextView demoView = (TextView) findViewById(R.id.demoView);
		demoView.setText(Html.fromHtml(resources.getString(R.string.demoText)));

		super.onCreate(savedInstanceState);

		demoButton = (FlexBgColorButton) findViewById(R.id.demo_btn);
		demoButton.setOnClickListener(this);

		// Filters run in order: the length filter caps the field at MAX_NR_CHARS (5), then the
		// anonymous filter rejects the whole inserted chunk by returning "" if any character in it
		// is not a letter or digit. Returning null accepts the chunk unchanged, so pasting "ab-1"
		// inserts nothing, while "ab1" is kept.
		InputFilter[] filterArray = new InputFilter[]{ 
				new InputFilter.LengthFilter( MAX_NR_CHARS ),
				new InputFilter() {
		    @Override
		    public CharSequence filter(CharSequence source, int start,
		            int end, Spanned dest, int dstart, int dend) {
		        for (int i = start; i < end; i++) {
		            if (!Character.isLetterOrDigit(source.charAt(i))) {
		                return "";
		            }
		        }
		        return null;
		    }} };
		((EditText) findViewById(R.id.editCampaignCode)).setFilters(filterArray);
		
	}

	/**
	 * The callback method for when one of the buttons is pressed.
	 * 
	 * @param view
	 *            the button that was pressed.
	 */
	@Override
	public void onClick(View view) {
		// Acts only when the click came from the demo button and that button reports itself
		// pressed.
		if (view == demoButton && demoButton.isPressed()) {
			// start the demo version
			String CampaignCode = ((EditText) findViewById(R.id.editCampaignCode))
					.getText().toString();
			// An empty field yields THE_ANSWER_2ALL_QUESTIONS and typed text gets DEMO_PREFIX, so
			// "abc" becomes "42_abc". IntroActivity keeps DEMO mode only for "initial" or
			// DEMO_PREFIX values. That means "42_abc" stays DEMO, while the empty-field result
			// "42" lacks the underscore and switches to FULL.
			String partnerCode = (CampaignCode == null  ||  CampaignCode.length() == 0) 
					? THE_ANSWER_2ALL_QUESTIONS 
					: IntroActivity.DEMO_PREFIX 
							+ CampaignCode; // prefix with the demo prefix
			if (IntroActivity.mode == IntroActivity.DEMO) {
				SharedPreferences settings = getSharedPreferences("CS_PREFS_NAME", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// commit() writes synchronously, so the new referrer is on disk before the restart
				// below reads it.
				editor.putString("referrer", partnerCode);
				editor.commit();
				restartFirstActivity();
			}
		}
	}

	/**
	 * Restart the first activity from scratch.
	 */
	private void restartFirstActivity() {
		// Takes the package's launch intent and adds CLEAR_TOP plus NEW_TASK. This drops the
		// activities above it and starts it again, so its onCreate reads the newly stored
		// referrer.
		Intent i = getApplicationContext().getPackageManager()
				.getLaunchIntentForPackage(
						getApplicationContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
}
