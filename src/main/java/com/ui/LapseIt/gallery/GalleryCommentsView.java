/*
 * Shows one gallery upload and lets the user post a comment on it. onCreate parses the item and
 * keeps its id, then starts a tags request and a comments request. Each request reports to its own
 * listener, which fills only its own view. Posting a comment blocks the screen with a progress
 * dialog until the create listener answers. On success that listener clears the field, sets
 * GalleryListAdapter.hasChanged and reloads the comments.
 */
package com.ui.LapseIt.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ui.LapseIt.gallery.requests.GalleryCommentsCreateRequestTask;
import com.ui.LapseIt.gallery.requests.GalleryCommentsListRequestTask;
import com.ui.LapseIt.gallery.requests.GalleryTagsRequestTask;
import com.ui.LapseItPro.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.utils.NetworkUtils;

/**
 * One upload (extra "item", its JSON from the gallery list) with its tags and comments, and a
 * field to post a comment.
 */
public class GalleryCommentsView extends Activity {

	private GalleryCommentsAdapter adapter;
	private JSONObject itemJSON;
	private String itemId;
	private EditText commentText;
	private TextView tagsText;
	private ProgressDialog requestProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_comments_view);

		// If the extra does not parse as JSON or has no "id", the screen closes before any view or
		// request is set up.
		try {
			itemJSON = new JSONObject(getIntent().getStringExtra("item"));
			itemId = itemJSON.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
			return;
		}

		adapter = new GalleryCommentsAdapter(this);
		// The item's JSON becomes the list header; listListener later writes the loaded comment
		// count into this same itemJSON before repopulating.
		adapter.setHeaderJSON(itemJSON);
		((ListView) findViewById(R.id.gallery_comments_list)).setAdapter(adapter);

		tagsText = (TextView) findViewById(R.id.gallery_comments_tags);
		commentText = (EditText) findViewById(R.id.gallery_comments_text);
		Button sendButton = (Button) findViewById(R.id.gallery_comments_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postComment();
			}
		});

		// The tags and comments requests don't depend on each other; a failed tags request only
		// hides the tags line.
		new GalleryTagsRequestTask(this, tagsListener, itemId).execute();
		loadComments();
	}

	private void loadComments() {
		new GalleryCommentsListRequestTask(this, itemId, listListener).execute();
	}

	private void postComment() {
		// The text is trimmed, so a comment of only spaces counts as empty and nothing is sent.
		String comment = commentText.getText().toString().trim();
		if (comment.length() == 0) {
			Toast.makeText(this, R.string.gallery_comment_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog is indeterminate and not cancelable, so it stays until dismissProgress runs
		// from either create callback.
		requestProgress = ProgressDialog.show(this, null, getString(R.string.gallery_posting_comment), true, false);
		new GalleryCommentsCreateRequestTask(this, itemId, comment, createListener).execute();
	}

	/**
	 * dismissProgress also works when no dialog exists; nulling the field lets the next post show
	 * a fresh dialog.
	 */
	private void dismissProgress() {
		if (requestProgress != null && requestProgress.isShowing())
			requestProgress.dismiss();
		requestProgress = null;
	}

	private GalleryCommentsListRequestTask.GalleryCommentsListResultListener listListener = new GalleryCommentsListRequestTask.GalleryCommentsListResultListener() {
		@Override
		public void onGalleryCommentsListResult(JSONArray resultJSON) {
			try {
				// The header shows the count of the comments just loaded
				itemJSON.put("comments", resultJSON.length());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			adapter.setJSONAndPopulate(resultJSON);
		}

		@Override
		public void onGalleryCommentsListFailed(int errorCode, String errorMessage) {
			Toast.makeText(GalleryCommentsView.this, errorMessage, Toast.LENGTH_LONG).show();
		}
	};

	private GalleryCommentsCreateRequestTask.GalleryCommentsCreateResultListener createListener = new GalleryCommentsCreateRequestTask.GalleryCommentsCreateResultListener() {
		@Override
		public void onGalleryCommentsCreateResult(JSONObject resultJSON) {
			dismissProgress();
			commentText.setText("");
			GalleryListAdapter.hasChanged = true;
			// Reloading shows the new comment and refreshes the header count through listListener.
			loadComments();
		}

		@Override
		public void onGalleryCommentsCreateFailed(int errorCode, String errorMessage) {
			dismissProgress();
			// Commenting needs a login
			if (errorCode == 401)
				NetworkUtils.createLoginDialog(GalleryCommentsView.this, true);
			else
				Toast.makeText(GalleryCommentsView.this, errorMessage, Toast.LENGTH_LONG).show();
		}
	};

	private GalleryTagsRequestTask.GalleryTagsRequestListener tagsListener = new GalleryTagsRequestTask.GalleryTagsRequestListener() {
		@Override
		public void onGalleryTagsResult(JSONArray data) {
			StringBuilder tags = new StringBuilder();
			for (int i = 0; i < data.length(); i++)
				tags.append(i > 0 ? " #" : "#").append(data.optString(i));
			tagsText.setText(tags);
			tagsText.setVisibility(data.length() > 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onGalleryTagsFailed(int errorCode, String errorMessage) {
			tagsText.setVisibility(View.GONE);
		}
	};
}
