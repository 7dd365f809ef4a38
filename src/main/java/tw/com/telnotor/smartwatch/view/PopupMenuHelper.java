package tw.com.telnotor.smartwatch.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.view.g;
import android.support.v7.view.menu.h;
import android.support.v7.view.menu.n;
import android.support.v7.view.menu.o;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class PopupMenuHelper
		implements
			h.a_2,
			o.a_2 {
	public interface DismissListener {
		void onDismiss(PopupMenuHelper helper);
	}

	public interface ItemClickListener {
		boolean onMenuItemClick(MenuItem menuItem);
	}

	private Context context;
	private h menu;
	private n popup;

	private View anchor;

	private ItemClickListener itemClickListener;
	private DismissListener dismissListener;

	@SuppressLint("RestrictedApi")
	public PopupMenuHelper(Context context, View anchor) {
		this.context = context;
		this.menu = new h(context);
		this.menu.a(this);
		this.anchor = anchor;

		popup = new n(context, menu, anchor);
		popup.a(this);
		popup.a(true);
	}

	public Menu getMenu() {
		return menu;
	}

	@Override
	public void a(h menu) {

	}

	@Override
	public void a(h menu, boolean allMenusAreClosing) {
		if (null != dismissListener)
			dismissListener.onDismiss(this);
	}

	public void setItemClickListener(ItemClickListener listener) {
		itemClickListener = listener;
	}

	@Override
	public boolean a(h menu, MenuItem item) {
		// Without a listener, clicks are reported as not handled.
		return null != itemClickListener && itemClickListener.onMenuItemClick(item);
	}

	@SuppressLint("RestrictedApi")
	@Override
	public boolean a_(h subMenu) {
		if (null == subMenu) {
			return false;
		}

		// A submenu with no visible items counts as handled without opening anything.
		if (!subMenu.hasVisibleItems()) {
			return true;
		}

		// Unlike the main popup, the submenu popup is not given this helper as callback.
		n subPopup = new n(context, subMenu, anchor);
		subPopup.a();
		return true;
	}

	@SuppressLint("RestrictedApi")
	public MenuInflater getMenuInflater() {
		// A new inflater on every call.
		return new g(context);
	}

	@SuppressLint("RestrictedApi")
	public void show() {
		popup.a();
	}
}
