/*
 * A FrameLayout that measures itself as a square whose side is the larger of the width and height
 * from normal FrameLayout measurement.
 */
package tw.com.telnotor.smartwatch.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

	public SquareFrameLayout(Context context) {
		this(context, null);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// For example, 300×200 becomes 300×300. The side can exceed the parent's limit, and
		// children keep the sizes measured under the original specs.
		int v = Math.max(getMeasuredWidth(), getMeasuredHeight());
		setMeasuredDimension(v, v);
	}
}
