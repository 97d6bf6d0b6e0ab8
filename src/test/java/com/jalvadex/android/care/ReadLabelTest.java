/*
 * Follows a label's content from the QR scanner or an NFC tag to the result screen. setUp stores a
 * referrer, so the intro runs in FULL mode. Each test drives the intro with a permission answer, a
 * scanner result or NFC intents. careSymbolsShown then checks that the next started intent targets
 * ScanResultActivity with the same SCAN_CONTENT, and opens that content to read its first care
 * symbol. nfcIntent builds a mock Tag whose extras carry an NDEF message, and nfcHardware is
 * called before the intro is built.
 */
package com.jalvadex.android.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;

@RunWith(RobolectricTestRunner.class)
public class ReadLabelTest {

	@Before
	public void setUp() {
		Screens.freshInstall();
		// a non-demo referrer: full mode, where the scan button starts the scanner
		RuntimeEnvironment.getApplication().getSharedPreferences("CS_PREFS_NAME", 0).edit()
				.putString("referrer", "ka275").commit();
	}

	/** Opens the result screen that intro started with content, and returns its first care symbol's meaning. */
	private static String careSymbolsShown(IntroActivity intro, String content) {
		// getNextStartedActivity consumes the intent, so each call checks a new start.
		Intent result = shadowOf(intro).getNextStartedActivity();
		assertEquals(ScanResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(content, result.getStringExtra(IntroActivity.SCAN_CONTENT));
		// A new result screen is opened with the same content; tab 0 holds the care symbols and
		// entry 0 is the first one.
		return ScanResultTest.tab(ScanResultTest.open(content), 0).get(0);
	}

	@Test
	public void qrScanEndsOnTheResultScreen() {
		// Granting CAMERA first makes the scan button start the scanner for a result, without
		// asking for the permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		IntroActivity intro = Screens.launch();
		Screens.tap(intro.findViewById(R.id.scan_button));
		ShadowActivity.IntentForResult request = shadowOf(intro).getNextStartedActivityForResult();
		assertEquals(ScanActivity.REQUEST_SCAN, request.requestCode);

		// The scanner is built from the requested intent and given a decoded QR result directly
		// through handleResult.
		ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, request.intent).setup().get();
		Result decoded = new Result();
		decoded.setContents(Screens.SAMPLE);
		decoded.setBarcodeFormat(BarcodeFormat.QRCODE);
		scanner.handleResult(decoded);
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// The result intent names the format with the string QR_CODE.
		assertEquals("QR_CODE", shadowOf(scanner).getResultIntent().getStringExtra(ScanActivity.SCAN_RESULT_FORMAT));

		// Feeds the scanner's result back to the intro, which then starts the result screen.
		shadowOf(intro).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		assertEquals("Do not wash", careSymbolsShown(intro, Screens.SAMPLE));

		// The intro handles a decoded result itself too, with the same outcome.
		intro.handleResult(decoded);
		assertEquals("Do not wash", careSymbolsShown(intro, Screens.SAMPLE));
	}

	@Test
	public void scannerWaitsForTheCameraPermissionAndACancelOpensNothing() {
		IntroActivity intro = Screens.launch();
		Screens.tap(intro.findViewById(R.id.scan_button));
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(intro).getNextStartedActivity().getAction());
		assertEquals(Arrays.asList(Manifest.permission.CAMERA),
				Arrays.asList(shadowOf(intro).getLastRequestedPermission().requestedPermissions));

		// A denied answer starts nothing. After granting, the same callback starts ScanActivity.
		intro.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(shadowOf(intro).getNextStartedActivity());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		intro.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent scan = shadowOf(intro).getNextStartedActivity();
		assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());

		// A cancelled scan without data opens no result screen.
		shadowOf(intro).receiveResult(scan, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(intro).getNextStartedActivity());
	}

	/**
	 * Tag.createMockTag is reached by reflection. It takes the tag id, the technology list and one
	 * extras bundle per technology, and the message goes under the NDEF message key "ndefmsg".
	 */
	private static Intent nfcIntent(String type, int tech, NdefRecord... records) {
		Bundle extras = new Bundle();
		extras.putParcelable("ndefmsg", new NdefMessage(records));
		Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
				ClassParameter.from(byte[].class, new byte[] { 1, 2, 3, 4 }),
				ClassParameter.from(int[].class, new int[] { tech }),
				ClassParameter.from(Bundle[].class, new Bundle[] { extras }),
				ClassParameter.from(long.class, 0L));
		// The MIME type set here is what the last test varies to check that a type other than
		// text/plain is ignored.
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intent.setType(type);
		intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
		return intent;
	}

	private static void nfcHardware() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	/**
	 * Technology ids handed to createMockTag; NFC_A gives a tag with no NDEF technology.
	 */
	private static final int NDEF = 6;
	private static final int NFC_A = 1;

	@Test
	public void nfcTextTagEndsOnTheResultScreen() {
		nfcHardware();
		ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class,
				nfcIntent("text/plain", NDEF, NdefRecord.createTextRecord("en", Screens.SAMPLE))).setup();
		IntroActivity intro = controller.get();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(intro);
		// Foreground dispatch is enabled for the intro while it is resumed and disabled on pause
		// below.
		assertSame(intro, shadowOf(adapter).getEnabledActivity());
		// The tag is handled in the background. peekNextStartedActivity leaves the intent in place
		// for careSymbolsShown.
		Screens.settle(() -> shadowOf(intro).peekNextStartedActivity() != null);
		assertEquals("Do not wash", careSymbolsShown(intro, Screens.SAMPLE));

		// a UTF-16 text record split in two, held to the running screen
		byte[] language = "en".getBytes(StandardCharsets.US_ASCII);
		byte[] text = "<cs>b01</cs>".getBytes(StandardCharsets.UTF_16);
		byte[] payload = new byte[1 + language.length + text.length];
		// Status byte of an NFC text record: the high bit marks UTF-16 and the low bits hold the
		// language code's length, 2 for "en".
		payload[0] = (byte) (0x80 | language.length);
		System.arraycopy(language, 0, payload, 1, language.length);
		System.arraycopy(text, 0, payload, 1 + language.length, text.length);
		// newIntent delivers both records to the running intro, which joins their texts in order
		// into "<cs>w01 <cs>b01</cs>", the content checked below.
		controller.newIntent(nfcIntent("text/plain", NDEF, NdefRecord.createTextRecord("de", "<cs>w01 "),
				new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload)));
		Screens.settle(() -> shadowOf(intro).peekNextStartedActivity() != null);
		assertEquals("Hand wash, max. 40 °C", careSymbolsShown(intro, "<cs>w01 <cs>b01</cs>"));

		controller.pause();
		assertSame(intro, shadowOf(adapter).getDisabledActivity());
	}

	@Test
	public void nfcOfAnotherTypeOrWithoutNdefOpensNothing() throws Exception {
		nfcHardware();
		// Three rejected cases: a text/html type, an NFC_A tag without NDEF, and a URI record
		// instead of text.
		ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class,
				nfcIntent("text/html", NDEF, NdefRecord.createTextRecord("en", Screens.SAMPLE))).setup();
		controller.newIntent(nfcIntent("text/plain", NFC_A, NdefRecord.createTextRecord("en", Screens.SAMPLE)));
		controller.newIntent(nfcIntent("text/plain", NDEF, NdefRecord.createUri("http://labels.example")));
		// No start is expected, so there is nothing to wait for. Settle waits for the launch's
		// banner, the sleep gives background work time, and a final idle runs anything it posted.
		Screens.settle(() -> BannerDataHolder.getBitmap() != null);
		Thread.sleep(300);
		Screens.settle(() -> true);
		assertNull(shadowOf(controller.get()).peekNextStartedActivity());
	}
}
