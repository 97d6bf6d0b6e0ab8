/*
 * Checks that the intro's start button opens the tab screen of care symbols. The screen has five
 * single-line tab titles, fourteen texts on the washing tab from "Do not wash" to the 95 °C entry,
 * a banner image, and nine texts on the cleaning tab.
 */
package com.jalvadex.android.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CareSymbolsTest {

	@Before
	public void setUp() {
		Screens.freshInstall();
	}

	@Test
	public void startButtonOpensFiveTabsWithTheWashingSymbols() {
		IntroActivity intro = Screens.launch();
		WashAppActivity tabs = Screens.tapOpens(intro, R.id.start_button, WashAppActivity.class);
		TabWidget widget = tabs.getTabHost().getTabWidget();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < widget.getTabCount(); i++) {
			TextView title = (TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title);
			titles.add(title.getText().toString());
			// A maximum of one line keeps each tab title on a single line.
			assertEquals(1, title.getMaxLines());
		}
		assertEquals(Arrays.asList("Washing", "Bleaching", "Drying", "Ironing", "Cleaning"), titles);
		// texts collects every visible TextView under the tab content, in layout order.
		List<String> washing = Screens.texts(tabs.getTabHost().getTabContentView());
		assertEquals(14, washing.size());
		assertEquals("Do not wash", washing.get(0));
		assertEquals("Washing at 95 °C, normal process", washing.get(13));
		assertTrue(((android.widget.ImageView) tabs.findViewById(R.id.iv_banner)).getDrawable() != null);

		// Index 4 is the last tab, Cleaning, in the title list above.
		tabs.getTabHost().setCurrentTab(4);
		List<String> cleaning = Screens.texts(tabs.getTabHost().getCurrentView());
		assertEquals(9, cleaning.size());
		assertEquals("Do not wet clean", cleaning.get(5));
	}
}
