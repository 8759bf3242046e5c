package com.ui.LapseIt.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ui.LapseIt.gallery.requests.GalleryGDriveDirectRequest;
import com.ui.LapseIt.gallery.requests.GalleryNewRequestTask;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.utils.NetworkUtils;

/**
 * The gallery tab of the projects screen: the server's uploads in one sort order or by a search.
 * A tap on an upload offers to play it, its comments, its likes and its author's profile.
 */
public class GalleryListView extends Activity {

	public enum SORT_MODE { MOST_LIKED, FEED, RECENTLY_ADDED, TRENDING, MOST_VIEWED }

	// The modes in the order of the sort spinner's entries (R.array.gallery_sort_modes)
	private static final SORT_MODE[] SPINNER_MODES = { SORT_MODE.RECENTLY_ADDED, SORT_MODE.MOST_LIKED,
		SORT_MODE.TRENDING, SORT_MODE.MOST_VIEWED, SORT_MODE.FEED };

	private static SORT_MODE currentMode = SORT_MODE.RECENTLY_ADDED;

	private GalleryListAdapter adapter;
	private GalleryNewRequestTask requestTask;
	private TextView emptyText;
	private EditText searchText;
	// The mode on screen, null while a search result is shown
	private SORT_MODE shownMode;
	// The stored token (as text) that the feed was refused with; null when no login is awaited
	private String refusedToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_list_view);

		adapter = GalleryListAdapter.getInstance(this);
		ListView listView = (ListView) findViewById(R.id.gallery_list);
		emptyText = (TextView) findViewById(R.id.gallery_list_empty);
		listView.setEmptyView(emptyText);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject item = (JSONObject) adapter.getItem(position);
				if (item != null)
					showItemOptions(GalleryListView.this, item);
			}
		});

		Spinner sortSpinner = (Spinner) findViewById(R.id.gallery_sort_spinner);
		ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(this, R.array.gallery_sort_modes,
				android.R.layout.simple_spinner_item);
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortSpinner.setAdapter(sortAdapter);
		for (int i = 0; i < SPINNER_MODES.length; i++)
			if (SPINNER_MODES[i] == currentMode)
				sortSpinner.setSelection(i);
		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner also reports its first selection, which is already loading
				if (SPINNER_MODES[position] != shownMode) {
					currentMode = SPINNER_MODES[position];
					loadGallery(currentMode, null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		searchText = (EditText) findViewById(R.id.gallery_search_text);
		Button searchButton = (Button) findViewById(R.id.gallery_search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String query = searchText.getText().toString().trim();
				// An empty search goes back to the chosen order
				loadGallery(currentMode, query.length() > 0 ? query : null);
			}
		});

		loadGallery(currentMode, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A like or comment made on another screen changes the counts shown here
		if (GalleryListAdapter.hasChanged && shownMode != null)
			loadGallery(shownMode, null);
		reloadAfterLogin();
	}

	// A log in or sign up from the login dialog stored another token: the order is loaded again
	private void reloadAfterLogin() {
		if (refusedToken != null && !refusedToken.equals(String.valueOf(SettingsHelper.getSetting(this, SettingsHelper.GALLERY_AUTHTOKEN)))) {
			refusedToken = null;
			loadGallery(currentMode, null);
		}
	}

	private void loadGallery(SORT_MODE mode, String query) {
		if (requestTask != null)
			requestTask.cancel(false);
		emptyText.setText(R.string.gallery_loading);
		if (query == null) {
			shownMode = mode;
			requestTask = new GalleryNewRequestTask(this, resultListener);
			requestTask.execute(mode);
		} else {
			shownMode = null;
			// The task puts the query in the path as it is given
			requestTask = new GalleryNewRequestTask(this, resultListener, Uri.encode(query));
			requestTask.execute();
		}
	}

	private GalleryNewRequestTask.GalleryNewResultListener resultListener = new GalleryNewRequestTask.GalleryNewResultListener() {
		@Override
		public void onGalleryResult(JSONArray data) {
			// No data means the server could not be reached
			if (data == null) {
				emptyText.setText(R.string.gallery_unreachable);
				data = new JSONArray();
			} else {
				emptyText.setText(R.string.gallery_empty);
			}
			adapter.setJSONAndPopulate(data);
		}

		@Override
		public void onGalleryFailed(int errorCode, String errorMessage) {
			emptyText.setText(errorMessage);
			adapter.setJSONAndPopulate(new JSONArray());
			// The feed is the followed users' uploads, so it needs a login
			if (errorCode == 401) {
				refusedToken = String.valueOf(SettingsHelper.getSetting(GalleryListView.this, SettingsHelper.GALLERY_AUTHTOKEN));
				NetworkUtils.createLoginDialog(dialogHost(GalleryListView.this), true).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						reloadAfterLogin();
					}
				});
			}
		}
	};

	/**
	 * Inside the projects screen's tabs a dialog needs the hosting activity's window.
	 */
	static Activity dialogHost(Activity activity) {
		return activity.getParent() != null ? activity.getParent() : activity;
	}

	/**
	 * The choices for one upload: play, comments, likes and its author's profile.
	 */
	static void showItemOptions(final Activity activity, final JSONObject item) {
		final Activity host = dialogHost(activity);
		new AlertDialog.Builder(host)
			.setTitle(item.optString("title"))
			.setItems(R.array.gallery_item_options, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent;
					switch (which) {
					case 0:
						ProgressDialog progress = new ProgressDialog(host);
						progress.setMessage(activity.getString(R.string.gallery_preparing_play));
						progress.setCancelable(true);
						progress.show();
						GalleryGDriveDirectRequest.playUsingRealAPI(activity, progress, item.optString("upload_id"), item.optLong("id"));
						return;
					case 1:
						intent = new Intent(activity, GalleryCommentsView.class);
						intent.putExtra("item", item.toString());
						break;
					case 2:
						intent = new Intent(activity, GalleryLikesView.class);
						intent.putExtra("item", item.toString());
						break;
					default:
						intent = new Intent(activity, GalleryProfileView.class);
						intent.putExtra("profileUser", item.optString("username"));
						intent.putExtra("standalone", true);
						GalleryProfileView.profileAdapter = null;
					}
					activity.startActivity(intent);
				}
			})
			.show();
	}
}
