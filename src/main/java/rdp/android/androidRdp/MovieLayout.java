package rdp.android.androidRdp;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The strip of remote windows in CustomDialogActivity: one MovieAdapter item (thumbnail, title,
 * close icon) per window, scrolled sideways; a closed window's item is removed at its position.
 */
public class MovieLayout extends HorizontialListView {

	public MovieLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
