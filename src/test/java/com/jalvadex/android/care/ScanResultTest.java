/*
 * Checks how ScanResultActivity turns label content into tabs and rejects malformed content, and
 * how the fibre and made-in descriptors parse their codes. open builds the screen with the content
 * under IntroActivity.SCAN_CONTENT. tab makes one tab current and collects its visible texts.
 * BannerTest and ReadLabelTest reuse both.
 */
package com.jalvadex.android.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanResultTest {

	@Before
	public void setUp() {
		Screens.freshInstall();
	}

	static ScanResultActivity open(String content) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanResultActivity.class);
		// A null content leaves the extra out entirely; this is the first case of the error test.
		if (content != null) {
			intent.putExtra(IntroActivity.SCAN_CONTENT, content);
		}
		return Robolectric.buildActivity(ScanResultActivity.class, intent).setup().get();
	}

	static List<String> tab(ScanResultActivity scan, int index) {
		// The tab is made current first because only the current view's texts are collected.
		scan.getTabHost().setCurrentTab(index);
		return Screens.texts(scan.getTabHost().getCurrentView());
	}

	@Test
	public void sampleShowsCareSymbolsFibresAndOrigin() {
		ScanResultActivity scan = open(Screens.SAMPLE);
		TabWidget tabs = scan.getTabHost().getTabWidget();
		assertEquals(3, tabs.getTabCount());
		assertEquals("Fibres", ((TextView) tabs.getChildTabViewAt(1).findViewById(android.R.id.title)).getText().toString());

		// The codes w0 b02 d01 i03 p00 c00 give one entry each, in order; the doubled spaces
		// between them add nothing.
		assertEquals(Arrays.asList("Do not wash", "Any bleaching agent allowed", "Tumble drying at lower temperature",
				"Iron at max. 200 °C", "Do not dry clean", "Do not wet clean"), tab(scan, 0));
		TableLayout careRows = (TableLayout) scan.getTabHost().getCurrentView().findViewById(R.id.tableLayoutResult);
		TableRow first = (TableRow) careRows.getChildAt(0);
		assertTrue(((android.widget.ImageView) first.findViewById(R.id.imageViewResult)).getDrawable() != null);

		// Under the heading, each <tf> group gives one entry and the <if> group gives the Inner
		// fabric entry. The two fibres of the second group are joined by CR LF.
		assertEquals(Arrays.asList("Textile fibres", "100% Henequen", " 90% Henequen\r\n 10% Viscose", "Inner fabric",
				"100% Henequen", "Fibre names after Regulation (EU) No 1007/2011"), tab(scan, 1));
		// The three <mi> codes give three entries. CN has no step, so it reads "Made in".
		assertEquals(Arrays.asList("Made in\nTurkey", "Made in\nChina", "Dyed in\nUnited Kingdom"), tab(scan, 2));
		// The sample opens no dialog.
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Each bad content shows the illegal-format dialog on its last tab; its button closes the screen that shows it. */
	@Test
	public void illegalContentShowsTheErrorDialogThatClosesTheScreen() {
		String[] bad = { null, "<cs>w0 x9z</cs>", "<cs>9w</cs>", "<cs>w99</cs>", "<cs>w</cs>", "<tf>S17</tf>", "<tf>S99:100</tf>",
				"<of>S17:1000</of>", "<mi>XX</mi>", "<mi>TR:mm</mi>", "<mi>T</mi>",
				"</cs> <cs>w01", "<cs>w01</cs></mi> <mi>TR" };
		for (String content : bad) {
			// Resets the dialog record so that getLatestDialog cannot return the previous
			// iteration's dialog.
			ShadowDialog.reset();
			ScanResultActivity scan = open(content);
			// With content present, each tab is its own activity, and the dialog is expected on
			// the last one; with null content, the result screen itself shows it.
			if (content != null) {
				scan.getTabHost().setCurrentTab(scan.getTabWidget().getTabCount() - 1);
			}
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			if (dialog == null || !dialog.isShowing()) {
				fail("no dialog for " + content);
			}
			assertEquals(content, scan.getString(R.string.illegal_scan_format),
					((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			// Idling runs the work the button posted, so the finish has happened before the check.
			shadowOf(Looper.getMainLooper()).idle();
			android.app.Activity shown = content == null ? scan
					: scan.getLocalActivityManager().getActivity(scan.getTabHost().getCurrentTabTag());
			assertTrue(content, shown.isFinishing());
		}
	}

	@Test
	public void fibreCodesAreCheckedAndMadeCanonical() {
		// " S7:60 " is trimmed and lowercased, and its number is padded to two digits, giving s07
		// at 60. "s1:50:30" gives a percentage of 30.
		TextileFibreDescriptor fibre = TextileFibreDescriptor.createCanonicalTextileFibreNumberAndCheckFormat(" S7:60 ");
		assertEquals("s07", fibre.getTextileFibreName());
		assertEquals("60", fibre.getPercentage());
		assertEquals("30", new TextileFibreDescriptor("s1:50:30").getPercentage());
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		// S25 decodes to "fibre_25"; s51 decodes to null.
		assertEquals("fibre_25", new TextileFibreDescriptor("S25:10").getDecodedTextileFibreName(resources));
		assertNull(new TextileFibreDescriptor("s51:10").getDecodedTextileFibreName(resources));
		// Each bad code throws one of the two caught exception types.
		for (String bad : new String[] { "s17", "s:50", "s1x:50", "s1:1000", "s1:5x" }) {
			try {
				new TextileFibreDescriptor(bad);
				fail(bad);
			} catch (IllegalArgumentException | StringIndexOutOfBoundsException expected) {
				// NumberFormatException is an IllegalArgumentException
			}
		}
	}

	@Test
	public void madeInCodesTakeMadeInAsTheirDefaultStep() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		// " cn " is trimmed and uppercased to CN. Without a step it reads "Made in", and ":D"
		// reads "Dyed in".
		MadeInDescriptor cn = MadeInDescriptor.createCanonicalMadeInAndCheckFormat(" cn ");
		assertEquals("CN", cn.getCountryCode());
		assertEquals("Made in", cn.getDecodedProductionStepCode(resources));
		MadeInDescriptor gb = new MadeInDescriptor("gb:D");
		assertEquals("Dyed in", gb.getDecodedProductionStepCode(resources));
		assertEquals("United Kingdom", gb.getDecodedCountryCode(resources));
		// Every ISO country code needs a non-empty name and a drawable named after its lowercase
		// code, except DO, which uses do2.
		for (String code : java.util.Locale.getISOCountries()) {
			assertFalse(code, new MadeInDescriptor(code).getDecodedCountryCode(resources).isEmpty());
			resources.getDrawable(com.jalvadex.android.util.Helper.getDrawableId(code.equals("DO") ? "do2" : code.toLowerCase()));
		}
		// Both too-short codes throw StringIndexOutOfBoundsException.
		for (String bad : new String[] { "T", "TR:dm" }) {
			try {
				new MadeInDescriptor(bad);
				fail(bad);
			} catch (StringIndexOutOfBoundsException expected) {
			}
		}
	}
}
