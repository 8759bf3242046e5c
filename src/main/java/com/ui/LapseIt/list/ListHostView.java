package com.ui.LapseIt.list;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.ui.LapseItPro.R;

/**
 * The projects screen: a tab with the local projects (ListView) and one with the online
 * gallery (GalleryListView). The options menu is the one of the tab shown.
 */
@SuppressWarnings("deprecation")
public class ListHostView extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("projects")
				.setIndicator(getString(R.string.list_tab_projects))
				.setContent(new Intent(this, ListView.class)));
		tabHost.addTab(tabHost.newTabSpec("gallery")
				.setIndicator(getString(R.string.list_tab_gallery))
				.setContent(new Intent().setClassName(this, "com.ui.LapseIt.gallery.GalleryListView")));
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (Build.VERSION.SDK_INT >= 11) {
					invalidateOptionsMenu();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		Activity current = getCurrentActivity();
		if (current != null) {
			current.onCreateOptionsMenu(menu);
			current.onPrepareOptionsMenu(menu);
		}
		return menu.size() > 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Activity current = getCurrentActivity();
		if (current != null && current.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
