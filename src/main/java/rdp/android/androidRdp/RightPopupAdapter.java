package rdp.android.androidRdp;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The side popup's menu rows; remembers the view shown for each row, so a click can change that
 * row's icon at once.
 */
public class RightPopupAdapter extends SimpleAdapter {

	private final SparseArray<View> rows = new SparseArray<View>();

	public RightPopupAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// a recycled view no longer shows the row it was built for
		int old = rows.indexOfValue(v);
		if (old >= 0)
			rows.removeAt(old);
		rows.put(position, v);
		return v;
	}

	/** The view last shown for the row at position, or null before it was shown. */
	public View getChildView(int position) {
		return rows.get(position);
	}
}
