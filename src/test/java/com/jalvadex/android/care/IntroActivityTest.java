/*
 * Launches the app from its launcher intent after a fresh install. It checks the texts of the two
 * buttons and that the visible texts include the labelling website link and the licence link.
 */
package com.jalvadex.android.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	@Before
	public void setUp() {
		Screens.freshInstall();
	}

	@Test
	public void launcherOpensIntroScreenWithButtonsAndLinks() {
		IntroActivity intro = Screens.launch();
		assertEquals("Care symbols", ((Button) intro.findViewById(R.id.start_button)).getText().toString());
		assertEquals("Scan a label", ((Button) intro.findViewById(R.id.scan_button)).getText().toString());
		assertTrue(Screens.texts(intro.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(
				"Textile care labelling website", "Licence")));
	}
}
