package rdp.android.androidRdp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * A row of one view per adapter item, in adapter order, each as wide as it needs; a horizontal
 * drag scrolls the row. The item views are its direct children, so removeViewAt(position) drops
 * the item at that position.
 */
public class HorizontialListView extends LinearLayout {

	private final int touchSlop;
	private float lastX;
	private boolean dragging;

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Adapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
		scrollTo(0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// the items keep their own widths; the row shows what fits and scrolls to the rest
		super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
		setMeasuredDimension(resolveSize(getMeasuredWidth(), widthMeasureSpec), getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		scrollTo(clampScroll(getScrollX()), 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = e.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(e.getX() - lastX) > touchSlop)
				dragging = true;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = e.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			scrollTo(clampScroll(getScrollX() + (int) (lastX - e.getX())), 0);
			lastX = e.getX();
			break;
		}
		return true;
	}

	private int clampScroll(int x) {
		int content = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight() + getPaddingRight();
		int max = Math.max(0, content - getWidth());
		return Math.max(0, Math.min(x, max));
	}
}
