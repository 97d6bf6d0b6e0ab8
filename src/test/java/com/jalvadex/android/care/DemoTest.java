/*
 * Covers the demo-code screen, the intro's licence and web links, and the install-referrer
 * broadcast. In the default DEMO mode the scan button opens DemoActivity. A code entered there is
 * stored as the referrer with a 42_ prefix, and the app restarts through a launcher intent.
 * assertScanButtonStartsTheScanner then relaunches and expects FULL mode, where the scan button
 * asks for the camera permission instead.
 */
package com.jalvadex.android.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemoTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("CS_PREFS_NAME", 0);

	@Before
	public void setUp() {
		Screens.freshInstall();
	}

	/** Enters code on the demo screen that the fresh app's scan button opens; returns the restart. */
	private Intent enterDemoCode(String code) {
		IntroActivity intro = Screens.launch();
		DemoActivity demo = Screens.tapOpens(intro, R.id.scan_button, DemoActivity.class);
		EditText field = (EditText) demo.findViewById(R.id.editCampaignCode);
		field.setText(code);
		Screens.tap(demo.findViewById(R.id.demo_btn));
		// This is null if the button started nothing, so the caller would then fail on it.
		return shadowOf(demo).getNextStartedActivity();
	}

	private void assertScanButtonStartsTheScanner() {
		IntroActivity intro = Screens.launch();
		assertEquals(IntroActivity.FULL, IntroActivity.mode);
		Screens.tap(intro.findViewById(R.id.scan_button));
		// No camera permission is granted, so in FULL mode the first intent started is the
		// permission request.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(intro).getNextStartedActivity().getAction());
	}

	@Test
	public void demoCodeBecomesTheReferrerAndRestartsTheApp() {
		Intent restart = enterDemoCode("DEMO5");
		assertEquals("42_DEMO5", prefs.getString("referrer", null));
		assertEquals(IntroActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
		// the banner server hands the code's own key, which switches to full mode
		assertScanButtonStartsTheScanner();
		// After the relaunch, the stored 42_DEMO5 has been replaced by the key dm001.
		assertEquals("dm001", prefs.getString("referrer", null));
	}

	@Test
	public void emptyDemoCodeRestartsInFullMode() {
		enterDemoCode("");
		// An empty code leaves just the prefix 42, which still leads to FULL mode.
		assertEquals("42", prefs.getString("referrer", null));
		assertScanButtonStartsTheScanner();
	}

	@Test
	public void demoCodeTakesAtMostFiveLettersOrDigits() {
		DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
		EditText field = (EditText) demo.findViewById(R.id.editCampaignCode);
		// The field's filters keep at most five characters and reject input with any character
		// that is not a letter or digit. So "ab12345" becomes "ab123" and "ab-1" becomes empty.
		field.setText("ab12345");
		assertEquals("ab123", field.getText().toString());
		field.setText("ab-1");
		assertEquals("", field.getText().toString());
	}

	@Test
	public void demoButtonIsTranslucentOnlyWhileDisabled() {
		DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
		View button = demo.findViewById(R.id.demo_btn);
		button.setEnabled(false);
		// The background alpha is 100 while disabled and 255 while enabled.
		assertEquals(100, button.getBackground().getAlpha());
		button.setEnabled(true);
		assertEquals(255, button.getBackground().getAlpha());
	}

	@Test
	public void licenceLinkAndWebLinksOpenTheirPages() {
		IntroActivity intro = Screens.launch();
		LicenseActivity shown = Screens.tapOpens(intro, R.id.licenseId, LicenseActivity.class);
		assertTrue(((TextView) shown.findViewById(R.id.licenseView)).getText().toString().startsWith("Licence"));

		Screens.tap(intro.findViewById(R.id.tv_GinetexLink));
		Intent web = shadowOf(intro).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.ginetex.net", web.getDataString());
		Screens.tap(intro.findViewById(R.id.iv_Clevercare));
		web = shadowOf(intro).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.clevercare.info", web.getDataString());
	}

	@Test
	public void installReferrerIsStoredAndUsedOnTheNextStart() {
		// Called directly, onReceive stores nothing for a VIEW action, nor for an INSTALL_REFERRER
		// without the referrer extra.
		MarketplaceMsgReceiver receiver = new MarketplaceMsgReceiver();
		receiver.onReceive(app, new Intent("android.intent.action.VIEW").putExtra("referrer", "ka275"));
		receiver.onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER"));
		assertNull(prefs.getString("referrer", null));

		// The broadcast goes to the app's own receiver through the main looper, so settle idles
		// until the referrer appears.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "ka275"));
		Screens.settle(() -> prefs.getString("referrer", null) != null);
		assertEquals("ka275", prefs.getString("referrer", null));
		assertScanButtonStartsTheScanner();
	}
}
