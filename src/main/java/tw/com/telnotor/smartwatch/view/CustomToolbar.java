/*
 * This Toolbar sends title, subtitle, navigation icon, navigation click and navigation description
 * to child views of its own layout, using ids given by XML attributes. When the view for an id
 * isn't found, each override falls back to the stock Toolbar behaviour. Title and subtitle views
 * hide when their text is empty, and the navigation view hides when no icon is set.
 */
package tw.com.telnotor.smartwatch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import tw.com.telnotor.smartwatch.R;

public class CustomToolbar extends Toolbar {
	private int titleId;
	private int subtitleId;
	private int navId;
	
	private Drawable navIcon;

	public CustomToolbar(Context context) {
		this(context, null);
	}

	public CustomToolbar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// A missing attribute gives id 0, and the overrides then look up that id.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomToolbar, defStyleAttr, 0);
		try {
			titleId = a.getResourceId(R.styleable.CustomToolbar_title_id, 0);
			subtitleId = a.getResourceId(R.styleable.CustomToolbar_subtitle_id, 0);
			navId = a.getResourceId(R.styleable.CustomToolbar_navigation_id, 0);
		} finally {
			a.recycle();
		}
	}

	@Override
	public CharSequence getNavigationContentDescription() {
		// A navigation view that is GONE reports null, as if no navigation button were shown.
		final View root = findViewById(navId);
		if (root != null) {
			if (root.getVisibility() == View.GONE)
				return null;
			return root.getContentDescription();
		} else
			return super.getNavigationContentDescription();
	}

	@Override
	public Drawable getNavigationIcon() {
		// The assignment casts the found view, so the navigation view must be a TextView for the
		// icon methods.
		TextView root = findViewById(navId);
		if (root != null) {
			if (root.getVisibility() == View.GONE)
				return null;
			return navIcon;
		} else
			return super.getNavigationIcon();
	}

	@Override
	public void setNavigationIcon(Drawable d) {
		TextView root = findViewById(navId);
		if (root != null) {
			// The drawable is only stored for getNavigationIcon. The view's visibility follows it:
			// null gives GONE, any drawable gives VISIBLE.
			navIcon = d;
			root.setVisibility(navIcon == null ? View.GONE : View.VISIBLE);
		} else
			super.setNavigationIcon(d);
	}

	@Override
	public void setNavigationOnClickListener(OnClickListener listener) {
		View root = findViewById(navId);
		if (root != null)
			root.setOnClickListener(listener);
		else
			super.setNavigationOnClickListener(listener);
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
		TextView root = findViewById(subtitleId);
		if (root != null) {
			root.setText(subtitle);
			// A null or empty subtitle hides the view, and any text shows it again.
			root.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
		} else
			super.setSubtitle(subtitle);
	}

	@Override
	public void setTitle(CharSequence title) {
		TextView root = findViewById(titleId);
		if (root != null) {
			root.setText(title);
			// Same rule as the subtitle, for example "" gives GONE and "Home" gives VISIBLE.
			root.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		} else
			super.setTitle(title);
	}
}
