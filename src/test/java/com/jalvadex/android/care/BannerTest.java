/*
 * Checks how the intro, result and tab screens pick and show a campaign banner, either from the
 * stored referrer or from a scanned label, and how button colours are parsed and persisted. Each
 * test starts from Screens.freshInstall, which resets the static holders and the mode. It then
 * writes a referrer into CS_PREFS_NAME and launches the app, and the launch waits for both the
 * banner and the background bitmaps. Banners are told apart by the colour of their top-left pixel.
 * The first test depends on its order of steps: it swaps the cached files between launches and
 * then changes the stored version.
 */
package com.jalvadex.android.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	/**
	 * Full ARGB pixel colours the served images are expected to show. ButtonCorpIdProperties
	 * returns colours without the alpha byte, so the same banner colours appear below as 0x009CD9
	 * and 0xC62828.
	 */
	private static final int DEFAULT_BANNER = 0xFF009CD9;
	private static final int KA275_BANNER = 0xFFC62828;
	private static final int KA275_BACKGROUND = 0xFFFFCDD2;

	/**
	 * This is the preferences file the app reads its referrer and campaign version from, so
	 * writing it before a launch selects the campaign.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("CS_PREFS_NAME", 0);

	@Before
	public void setUp() {
		Screens.freshInstall();
	}

	/**
	 * Reads pixel (0,0) of the view's bitmap. A view whose drawable is not a BitmapDrawable makes
	 * this throw instead of returning a colour.
	 */
	private static int shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
	}

	/**
	 * commit writes synchronously, so the referrer is already stored when the launch starts the
	 * intro.
	 */
	private IntroActivity launchWith(String referrer) {
		prefs.edit().putString("referrer", referrer).commit();
		return Screens.launch();
	}

	@Test
	public void introShowsTheReferrersCampaignAndCachesItForTheNextStart() throws Exception {
		IntroActivity intro = launchWith("ka275");
		assertEquals(KA275_BANNER, shown((ImageView) intro.findViewById(R.id.iv_banner)));
		// The background has no view here: it is read from BgDataHolder's static bitmap.
		assertEquals(KA275_BACKGROUND, BgDataHolder.getBitmap().getPixel(0, 0));
		assertEquals(0xFFFFFFFF, ((Button) intro.findViewById(R.id.start_button)).getCurrentTextColor());
		assertEquals(0xC62828, BannerDataHolder.getInstance().getButtonCorpIdProperties().getValidBgColorNormal());
		// Version 3 is what loading ka275 leaves behind; the eviction step below relies on storing
		// a different value.
		assertEquals("3", prefs.getString("version", null));

		Screens.tap(intro.findViewById(R.id.iv_banner));
		Intent browser = shadowOf(intro).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://labels.example/campaigns/ka275.html", browser.getDataString());

		// the next start takes the cached images: replace them to see which is shown
		File images = new File(app.getFilesDir(), "images");
		Bitmap green = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		green.eraseColor(0xFF00FF00);
		for (String name : new String[] { "ka275", "ci_ka275.jpg" }) {
			try (FileOutputStream out = new FileOutputStream(new File(images, name))) {
				green.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		// freshInstall clears only the in-memory holders, not the files directory, and the
		// referrer stays ka275. The next launch must therefore read the green files from disk.
		Screens.freshInstall();
		intro = Screens.launch();
		assertEquals(0xFF00FF00, shown((ImageView) intro.findViewById(R.id.iv_banner)));
		assertEquals(0xFF00FF00, BgDataHolder.getBitmap().getPixel(0, 0));

		// a new campaign version evicts them
		prefs.edit().putString("version", "2").commit();
		Screens.freshInstall();
		intro = Screens.launch();
		assertEquals(KA275_BANNER, shown((ImageView) intro.findViewById(R.id.iv_banner)));
		assertEquals("3", prefs.getString("version", null));
	}

	/** An expired, not yet started or deactivated campaign, or none, shows the defaults. */
	@Test
	public void campaignsOutOfTheirTimeOrUnknownFallBackToTheDefaults() {
		// Each referrer gets its own fresh install so that no earlier iteration's holders carry
		// over. The referrer doubles as the assertion message, naming the failing case.
		for (String referrer : new String[] { "ex001", "ns001", "de001", "zz999" }) {
			Screens.freshInstall();
			IntroActivity intro = launchWith(referrer);
			assertEquals(referrer, DEFAULT_BANNER, shown((ImageView) intro.findViewById(R.id.iv_banner)));
			assertEquals(referrer, 0x009CD9, BannerDataHolder.getInstance().getButtonCorpIdProperties().getValidBgColorNormal());
			assertFalse(referrer, intro.findViewById(R.id.iv_banner).hasOnClickListeners());
			// A campaign that falls back to the defaults leaves no cached image file behind.
			assertFalse(referrer, new File(app.getFilesDir(), "images/" + referrer).exists());
		}
	}

	@Test
	public void aDemoCodesKeyBecomesTheReferrerInFullMode() {
		// A 42_ referrer goes to the banner server. DEMO5 comes back as its own key, dm001, and
		// switches to FULL mode; NONE1 leaves the referrer unchanged and the mode in DEMO.
		launchWith("42_DEMO5");
		assertEquals("dm001", prefs.getString("referrer", null));
		assertEquals(IntroActivity.FULL, IntroActivity.mode);

		Screens.freshInstall();
		launchWith("42_NONE1");
		assertEquals("42_NONE1", prefs.getString("referrer", null));
		assertEquals(IntroActivity.DEMO, IntroActivity.mode);
	}

	@Test
	public void resultScreenShowsTheLabelsCampaignAndCanHandItToTheIntro() {
		// The intro is launched first so that its onPostResume can later take over the scan
		// banner.
		IntroActivity intro = Screens.launch();
		// A label naming ka27 gets the default banner, which has no click listener.
		ScanResultActivity scan = ScanResultTest.open("<cs>w01</cs>?r=ka27");
		ImageView banner = (ImageView) scan.findViewById(R.id.iv_banner);
		assertEquals(DEFAULT_BANNER, shown(banner));
		assertFalse(banner.hasOnClickListeners());

		// With adoptScanBanner set, the sample label's campaign banner loads in the background
		// into ScanBannerDataHolder, and settle waits for it.
		IntroActivity.adoptScanBanner = true;
		scan = ScanResultTest.open(Screens.SAMPLE);
		Screens.settle(() -> ScanBannerDataHolder.getBitmap() != null);
		banner = (ImageView) scan.findViewById(R.id.iv_banner);
		assertEquals(KA275_BANNER, shown(banner));
		banner.performClick();
		assertEquals("http://labels.example/campaigns/ka275.html", shadowOf((android.app.Activity) scan).getNextStartedActivity().getDataString());

		// Adopting wrote the label's campaign into the shared referrer and version. Calling
		// onPostResume directly then makes the intro show ka275.
		assertEquals("ka275", prefs.getString("referrer", null));
		assertEquals("3", prefs.getString("version", null));
		intro.onPostResume();
		assertEquals(KA275_BANNER, shown((ImageView) intro.findViewById(R.id.iv_banner)));
		assertEquals(0xFFFFFFFF, ((Button) intro.findViewById(R.id.start_button)).getCurrentTextColor());

		// a label whose campaign is unknown hands on no page: the intro's banner then opens none
		ScanResultTest.open("<cs>w01</cs>?r=zz999");
		Screens.settle(() -> ScanBannerDataHolder.getBitmap() != null);
		intro.onPostResume();
		assertEquals(DEFAULT_BANNER, shown((ImageView) intro.findViewById(R.id.iv_banner)));
		Screens.tap(intro.findViewById(R.id.iv_banner));
		assertNull(shadowOf(intro).getNextStartedActivity());
	}

	@Test
	public void buttonColoursTakeHtmlValuesAndKeepTheDefaultsForInvalidOnes() {
		// Invalid strings keep the defaults: "#12345" has only five hex digits. "#FF102030" drops
		// its alpha byte, and "a0b0c0" is accepted without a #.
		ButtonCorpIdProperties properties = new ButtonCorpIdProperties();
		properties.setTextColor("nocolour");
		properties.setBgColorNormal("#12345");
		assertEquals(0xFFFFFF, properties.getValidTextColor());
		assertEquals(0x009CD9, properties.getValidBgColorNormal());
		properties.setTextColor("#FF102030");
		properties.setBgColorNormal("a0b0c0");
		assertEquals(0x102030, properties.getValidTextColor());
		assertEquals(0xA0B0C0, properties.getValidBgColorNormal());

		// Round-trips the properties through a separate "colours" file. After remove, that file is
		// empty and the getters fall back to the defaults.
		SharedPreferences stored = app.getSharedPreferences("colours", 0);
		properties.persist(stored);
		ButtonCorpIdProperties restored = new ButtonCorpIdProperties();
		restored.restore(stored);
		assertFalse(restored.isOutOfSync(stored));
		assertEquals(0xA0B0C0, restored.getValidBgColorNormal());
		restored.remove(stored);
		assertTrue(stored.getAll().isEmpty());
		assertEquals(0x009CD9, restored.getValidBgColorNormal());
	}
}
