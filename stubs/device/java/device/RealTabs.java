// Device stand-in (stubs/device), standing for the phone's own tab classes (ActivityGroup, TabActivity, TabHost) in place of Robolectric's shadows.
package device;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stands for the phone's own ActivityGroup, TabActivity and TabHost: Robolectric's shadows of them
 * keep the tabs off the screen, so these empty shadows let the framework's real code run (tab
 * indicators, tab activities through LocalActivityManager, which asks Sandbox).
 */
public final class RealTabs {
	private RealTabs() {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/** Tab activities start through ActivityThread.startActivityNow, which asks this; no SDK sandbox here. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class Sandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) {
			return false;
		}
	}
}
