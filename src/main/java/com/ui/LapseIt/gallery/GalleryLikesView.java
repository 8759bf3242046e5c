/*
 * Shows one gallery upload with the users who liked it, and lets the user like or unlike it.
 * onCreate parses the upload's JSON, then refreshData loads the likes through
 * GalleryLikesListRequestTask; its listener writes the new count into that JSON and fills the
 * adapter. A tap on the header button sends GalleryLikesRequestTask with wasLiked, and a success
 * reloads the list. At most one progress dialog is held in requestProgress, and refreshData and
 * every result dismiss it.
 */
package com.ui.LapseIt.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.ui.LapseIt.gallery.requests.GalleryLikesListRequestTask;
import com.ui.LapseIt.gallery.requests.GalleryLikesRequestTask;
import com.ui.LapseItPro.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.utils.NetworkUtils;

/**
 * One upload (extra "item", its JSON from the gallery list) and who liked it. The header's right
 * button likes or unlikes it; GalleryLikesAdapter sets wasLiked and the button's icon.
 */
public class GalleryLikesView extends Activity {

	public boolean wasLiked;
	public ImageButton headerRightButton;

	private GalleryLikesAdapter adapter;
	private JSONObject itemJSON;
	private String itemId;
	private ProgressDialog requestProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_likes_view);

		try {
			// Without a parsable item and its "id" no request can be made, so the screen closes;
			// the return keeps onCreate from going on with a null itemId.
			itemJSON = new JSONObject(getIntent().getStringExtra("item"));
			itemId = itemJSON.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
			return;
		}

		headerRightButton = (ImageButton) findViewById(R.id.gallery_likes_header_button);
		headerRightButton.setImageResource(R.drawable.ic_menu_like);
		headerRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This dialog can't be cancelled (last argument false), so it stays up until a
				// listener dismisses it.
				requestProgress = ProgressDialog.show(GalleryLikesView.this, null,
						getString(R.string.gallery_updating_like), true, false);
				// A liked upload is unliked
				new GalleryLikesRequestTask(GalleryLikesView.this, likeListener, itemId, wasLiked).execute();
			}
		});

		adapter = new GalleryLikesAdapter(this);
		adapter.setHeaderJSON(itemJSON);
		((ListView) findViewById(R.id.gallery_likes_list)).setAdapter(adapter);

		refreshData(getString(R.string.gallery_loading));
	}

	/**
	 * Reloads who liked the upload, showing message meanwhile.
	 */
	public void refreshData(String message) {
		dismissProgress();
		// Unlike the like dialog, this one can be cancelled by the user.
		requestProgress = ProgressDialog.show(this, null, message, true, true);
		new GalleryLikesListRequestTask(this, itemId, listListener).execute();
	}

	/**
	 * Setting the field to null after dismissing makes a second call do nothing, so refreshData
	 * and both listeners can call this freely.
	 */
	private void dismissProgress() {
		if (requestProgress != null && requestProgress.isShowing())
			requestProgress.dismiss();
		requestProgress = null;
	}

	private GalleryLikesListRequestTask.GalleryLikesListResultListener listListener = new GalleryLikesListRequestTask.GalleryLikesListResultListener() {
		@Override
		public void onGalleryLikesListResult(JSONArray resultJSON) {
			dismissProgress();
			try {
				// The count comes from the returned list's length, so three entries set "likes" to
				// 3.
				itemJSON.put("likes", resultJSON.length());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			adapter.setJSONAndPopulate(resultJSON);
		}

		@Override
		public void onGalleryLikesListFailed(int errorCode, String errorMessage) {
			dismissProgress();
			Toast.makeText(GalleryLikesView.this, errorMessage, Toast.LENGTH_LONG).show();
		}
	};

	private GalleryLikesRequestTask.GalleryLikesRequestListener likeListener = new GalleryLikesRequestTask.GalleryLikesRequestListener() {
		@Override
		public void onGalleryLikesResult(JSONObject data) {
			// Sets GalleryListAdapter.hasChanged, then reloads the likes; refreshData swaps the
			// like dialog for a new one with the same message.
			GalleryListAdapter.hasChanged = true;
			refreshData(getString(R.string.gallery_updating_like));
		}

		@Override
		public void onGalleryLikesFailed(int errorCode, String errorMessage) {
			dismissProgress();
			// Liking needs a login
			if (errorCode == 401)
				NetworkUtils.createLoginDialog(GalleryLikesView.this, true);
			else
				Toast.makeText(GalleryLikesView.this, errorMessage, Toast.LENGTH_LONG).show();
		}
	};
}
