/*
 * A FrameLayout subclass that adds no behavior: its constructor and onMeasure only pass through to
 * FrameLayout.
 */
package rdp.android.androidRdp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class rdpLayout extends FrameLayout {
	private final String TAG = "rdplayout";
	public rdpLayout(Context context,AttributeSet attrs){
		super(context,attrs);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
