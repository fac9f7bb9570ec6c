// Device stand-in (stubs/device), standing for the phone's search service, its registry of searchable activities.
package device;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the phone's search service, its registry of searchable activities: Robolectric's
 * knows none, so the framework's search dialog never shows. This one answers from the manifest:
 * the activity's own android.app.searchable, or that of the activity its
 * android.app.default_searchable names.
 */
@Implements(SearchManager.class)
public class Searchables {
	@Implementation
	protected SearchableInfo getSearchableInfo(ComponentName c) {
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			PackageManager pm = ctx.getPackageManager();
			ActivityInfo ai = pm.getActivityInfo(c, PackageManager.GET_META_DATA);
			String to = ai.metaData == null ? null : ai.metaData.getString("android.app.default_searchable");
			if (to != null)
				ai = pm.getActivityInfo(new ComponentName(c.getPackageName(),
						to.startsWith(".") ? c.getPackageName() + to : to), PackageManager.GET_META_DATA);
			Method m = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class,
					ActivityInfo.class, int.class);
			m.setAccessible(true);
			return (SearchableInfo) m.invoke(null, ctx, ai, 0);
		} catch (Exception e) {
			return null;
		}
	}
}
