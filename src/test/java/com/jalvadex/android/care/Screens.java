package com.jalvadex.android.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import bannerserver.BannerServer;

/** Test helper: the app's start as Android does it, with the banner stand-in serving. */
final class Screens {

	static final String SAMPLE = "http://labels.example/loadbanner.php?r=ka275<cs>w0  b02 d01 i03 p00  c00</cs>"
			+ "<tf>S17:100</tf><tf>S17:90 S25:10</tf><if>S17:100</if><mi>TR:m CN  GB:d</mi>";

	private Screens() {
	}

	/** Starts the banner stand-in, once a JVM. */
	static void serveBanners() {
		try {
			new BannerServer(new File("stubs/banner-server"), 80);
		} catch (BindException alreadyServing) {
			// started by an earlier test of this JVM
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Forgets the app state that an earlier test of this JVM left. */
	static void freshInstall() {
		serveBanners();
		BannerDataHolder.getInstance().reinitialize();
		ScanBannerDataHolder.getInstance().reinitialize();
		BgDataHolder.getInstance().setData(null, null, null);
		IntroActivity.setMode(IntroActivity.DEMO);
		IntroActivity.adoptScanBanner = false;
	}

	/** Launches the app from its launcher intent and waits for its start-up work. */
	static IntroActivity launch() {
		BannerDataHolder.getInstance().setBitmap(null);
		BgDataHolder.getInstance().setBitmap(null);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.jalvadex.android.care");
		ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class, launcher);
		IntroActivity intro = controller.setup().get();
		settle(() -> BannerDataHolder.getBitmap() != null && BgDataHolder.getBitmap() != null);
		return intro;
	}

	/** Runs the main looper until done holds, while background tasks go on. */
	static void settle(BooleanSupplier done) {
		// the clock of Robolectric's main looper stands still: count real waits instead
		for (int waits = 0;; waits++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (waits > 1000) {
				fail("the app's background work did not finish");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A tap, as a finger gives it: the view is pressed while its click runs. */
	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the view id on from, checks that the tap started type, and opens it. */
	static <T extends Activity> T tapOpens(Activity from, int id, Class<T> type) {
		tap(from.findViewById(id));
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/** The texts shown under root, in layout order. */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) root).getText().toString());
		} else if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts.addAll(texts(group.getChildAt(i)));
			}
		}
		return texts;
	}
}
