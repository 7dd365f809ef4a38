/*
 * Wraps a MenuBuilder and a MenuPopupHelper anchored to one view. Callers fill getMenu(), call
 * show(), and hear about item clicks and dismissal through the two listener interfaces. The helper
 * registers itself as the menu's and the popup's callback, so selections arrive in
 * onMenuItemSelected and closing arrives in onCloseMenu.
 */
package tw.com.telnotor.smartwatch.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.view.menu.MenuPresenter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class PopupMenuHelper
		implements
			MenuBuilder.Callback,
			MenuPresenter.Callback {
	public interface DismissListener {
		void onDismiss(PopupMenuHelper helper);
	}

	public interface ItemClickListener {
		boolean onMenuItemClick(MenuItem menuItem);
	}

	private Context context;
	private MenuBuilder menu;
	private MenuPopupHelper popup;

	private View anchor;

	private ItemClickListener itemClickListener;
	private DismissListener dismissListener;

	@SuppressLint("RestrictedApi")
	public PopupMenuHelper(Context context, View anchor) {
		this.context = context;
		this.menu = new MenuBuilder(context);
		this.menu.setCallback(this);
		this.anchor = anchor;

		popup = new MenuPopupHelper(context, menu, anchor);
		popup.setPresenterCallback(this);
		// This forces item icons to be drawn in the popup list.
		popup.setForceShowIcon(true);
	}

	public Menu getMenu() {
		return menu;
	}

	@Override
	public void onMenuModeChange(MenuBuilder menu) {

	}

	@Override
	public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
		// With no listener set, closing goes unreported.
		if (null != dismissListener)
			dismissListener.onDismiss(this);
	}

	public void setItemClickListener(ItemClickListener listener) {
		itemClickListener = listener;
	}

	@Override
	public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
		// The item counts as unhandled (false) when no listener is set.
		return null != itemClickListener && itemClickListener.onMenuItemClick(item);
	}

	@SuppressLint("RestrictedApi")
	@Override
	public boolean onOpenSubMenu(MenuBuilder subMenu) {
		// A null submenu is reported as unhandled. An empty one counts as handled without showing
		// anything. Otherwise a new popup opens at the same anchor.
		if (null == subMenu) {
			return false;
		}

		if (!subMenu.hasVisibleItems()) {
			return true;
		}

		MenuPopupHelper subPopup = new MenuPopupHelper(context, subMenu, anchor);
		subPopup.show();
		return true;
	}

	@SuppressLint("RestrictedApi")
	public MenuInflater getMenuInflater() {
		// A new inflater is built from the helper's context on each call, for inflating menu
		// resources into getMenu().
		return new SupportMenuInflater(context);
	}

	@SuppressLint("RestrictedApi")
	public void show() {
		popup.show();
	}
}
