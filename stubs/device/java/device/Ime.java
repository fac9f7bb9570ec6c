// Device stand-in (stubs/device), standing for the phone's input method service, as far as hiding the soft keyboard goes.
package device;

import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * Stands for the phone's input method service as the app's phones answer it: hiding the soft
 * keyboard tells whether it was showing (the app's keyboard button toggles on that answer);
 * Robolectric's answers true whatever was shown.
 */
@Implements(InputMethodManager.class)
public class Ime extends ShadowInputMethodManager {
	@Implementation
	@Override
	protected boolean hideSoftInputFromWindow(IBinder token, int flags, ResultReceiver receiver) {
		boolean shown = isSoftInputVisible();
		super.hideSoftInputFromWindow(token, flags, receiver);
		return shown;
	}
}
