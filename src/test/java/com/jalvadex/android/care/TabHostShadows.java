package com.jalvadex.android.care;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for tab activities (named in robolectric.properties): Robolectric's own shadows
 * of TabHost and TabActivity build no tab views, so these let the real TabHost, TabSpec,
 * TabActivity and ActivityGroup code run, and LocalActivityManager starts each tab's activity
 * with Robolectric (created, started and resumed, not made visible) as the child of its group.
 */
public class TabHostShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(LocalActivityManager.class)
	public static class TabContentManager {
		@RealObject
		private LocalActivityManager manager;

		private final Map<String, Activity> started = new HashMap<String, Activity>();

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			Activity activity = started.get(id);
			if (activity == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName(), true,
						TabHostShadows.class.getClassLoader()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(type, intent).create().start().resume().get();
				ReflectionHelpers.setField(activity, "mParent", ReflectionHelpers.getField(manager, "mParent"));
				started.put(id, activity);
			}
			return activity.getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.get(id);
		}
	}
}
