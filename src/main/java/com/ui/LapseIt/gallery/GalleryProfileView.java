package com.ui.LapseIt.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ui.LapseIt.Main;
import com.ui.LapseIt.gallery.requests.GalleryFollowRequestTask;
import com.ui.LapseIt.gallery.requests.GalleryNewRequestTask;
import com.ui.LapseIt.gallery.requests.GalleryUsersRequestTask;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseIt.upload.UploadFormView;
import com.ui.LapseItPro.R;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.utils.GeneralUtils;
import ui.utils.NetworkUtils;

/**
 * A gallery user (extra "profileUser") with their uploads, a
 * follow button, and for oneself an edit button. "standalone" shows a back button in the header.
 * profileAdapter keeps the uploads of the last profile; openers clear it for another user.
 */
public class GalleryProfileView extends Activity {

	private static final int EDIT_PROFILE = 812;
	// UploadFormView's result after a saved profile
	public static final int RESULT_PROFILE_UPDATED = 35434;

	public static ProfileAdapter profileAdapter;

	private String profileUser;
	private JSONObject profileJSON;
	private boolean isFollowing;

	private ImageView avatarImage;
	private TextView fullnameText;
	private TextView usernameText;
	private TextView statusText;
	private Button followButton;
	private Button editButton;
	private TextView emptyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_profile_view);

		profileUser = getIntent().getStringExtra("profileUser");

		View backButton = findViewById(R.id.gallery_profile_back);
		backButton.setVisibility(getIntent().getBooleanExtra("standalone", false) ? View.VISIBLE : View.GONE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		avatarImage = (ImageView) findViewById(R.id.gallery_profile_avatar);
		fullnameText = (TextView) findViewById(R.id.gallery_profile_fullname);
		usernameText = (TextView) findViewById(R.id.gallery_profile_username);
		statusText = (TextView) findViewById(R.id.gallery_profile_status);
		usernameText.setText("@" + profileUser);

		followButton = (Button) findViewById(R.id.gallery_profile_follow);
		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new GalleryFollowRequestTask(GalleryProfileView.this, followListener, profileUser, isFollowing).execute();
			}
		});
		editButton = (Button) findViewById(R.id.gallery_profile_edit);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent editIntent = new Intent(GalleryProfileView.this, UploadFormView.class);
				editIntent.putExtra("profileData", profileJSON.toString());
				startActivityForResult(editIntent, EDIT_PROFILE);
			}
		});

		ListView videosList = (ListView) findViewById(R.id.gallery_profile_videos);
		emptyText = (TextView) findViewById(R.id.gallery_profile_empty);
		videosList.setEmptyView(emptyText);
		videosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GalleryListView.showItemOptions(GalleryProfileView.this, profileAdapter.getItem(position));
			}
		});

		// The uploads of the same user are kept from the last time
		if (profileAdapter == null || !profileUser.contentEquals(profileAdapter.username)) {
			profileAdapter = new ProfileAdapter(this, profileUser);
			emptyText.setText(R.string.gallery_loading);
			new GalleryNewRequestTask(this, videosListener).execute(GalleryListView.SORT_MODE.RECENTLY_ADDED);
		} else {
			emptyText.setText(R.string.gallery_profile_novideos);
		}
		videosList.setAdapter(profileAdapter);

		loadProfile();
	}

	private void loadProfile() {
		new GalleryUsersRequestTask(this, usersListener).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == EDIT_PROFILE && resultCode == RESULT_PROFILE_UPDATED)
			loadProfile();
	}

	private void showProfile(JSONObject user) throws JSONException {
		profileJSON = user;
		String fullname = "";
		for (String part : new String[] { user.getString("firstname"), user.getString("lastname") })
			if (part.length() > 0 && !part.contentEquals("null"))
				fullname = (fullname + " " + part).trim();
		fullnameText.setText(fullname.length() > 0 ? fullname : profileUser);
		String status = user.getString("status");
		statusText.setText(status.contentEquals("null") ? "" : status);

		avatarImage.setImageBitmap(null);
		ImageLoader.getInstance().displayImage(Uri.parse(Main.REQUESTS_S3_AVATAR.replace("{username}",
				URLEncoder.encode(profileUser))).toString(), avatarImage, GeneralUtils.AvatarLoadingListener);

		String myUsername = SettingsHelper.getSetting(this, SettingsHelper.GALLERY_USERNAME);
		boolean isMe = myUsername != null && myUsername.contentEquals(profileUser);
		editButton.setVisibility(isMe ? View.VISIBLE : View.GONE);
		followButton.setVisibility(isMe ? View.GONE : View.VISIBLE);
		isFollowing = user.getBoolean("is_following");
		followButton.setText(isFollowing ? R.string.gallery_unfollow : R.string.gallery_follow);
		followButton.setBackgroundResource(isFollowing ? R.drawable.gallery_profile_unfollow_button
				: R.drawable.gallery_profile_follow_button);
	}

	private GalleryUsersRequestTask.GalleryUsersRequestListener usersListener = new GalleryUsersRequestTask.GalleryUsersRequestListener() {
		@Override
		public void onGalleryUsersResult(JSONArray data) {
			try {
				for (int i = 0; i < data.length(); i++) {
					if (profileUser.contentEquals(data.getJSONObject(i).getString("username"))) {
						showProfile(data.getJSONObject(i));
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Toast.makeText(GalleryProfileView.this, R.string.gallery_profile_notfound, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onGalleryUsersFailed(int errorCode, String errorMessage) {
			if (errorCode == 401)
				NetworkUtils.createLoginDialog(GalleryProfileView.this, true);
			else
				Toast.makeText(GalleryProfileView.this, errorMessage, Toast.LENGTH_LONG).show();
		}
	};

	private GalleryNewRequestTask.GalleryNewResultListener videosListener = new GalleryNewRequestTask.GalleryNewResultListener() {
		@Override
		public void onGalleryResult(JSONArray data) {
			if (data == null) {
				emptyText.setText(R.string.gallery_unreachable);
				return;
			}
			emptyText.setText(R.string.gallery_profile_novideos);
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.optJSONObject(i);
				if (item != null && profileUser.contentEquals(item.optString("username")))
					profileAdapter.add(item);
			}
		}

		@Override
		public void onGalleryFailed(int errorCode, String errorMessage) {
			emptyText.setText(errorMessage);
		}
	};

	private GalleryFollowRequestTask.GalleryFollowRequestListener followListener = new GalleryFollowRequestTask.GalleryFollowRequestListener() {
		@Override
		public void onGalleryFollowResult(JSONObject resultJSON) {
			loadProfile();
		}

		@Override
		public void onGalleryFollowFailed(int errorCode, String errorMessage) {
			if (errorCode == 401)
				NetworkUtils.createLoginDialog(GalleryProfileView.this, true);
			else
				Toast.makeText(GalleryProfileView.this, errorMessage, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * The uploads of one user, in the rows of the gallery list.
	 */
	public static class ProfileAdapter extends ArrayAdapter<JSONObject> {

		final String username;

		ProfileAdapter(Context context, String username) {
			super(context, 0);
			this.username = username;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_gallery_video_item, parent, false);
			JSONObject item = getItem(position);
			try {
				((TextView) convertView.findViewById(R.id.gallerycustomitem_title)).setText(item.getString("title"));
				((TextView) convertView.findViewById(R.id.gallerycustomitem_desc)).setText(item.getString("desc"));
				((TextView) convertView.findViewById(R.id.gallerycustomitem_user)).setText("@" + item.getString("username"));
				((TextView) convertView.findViewById(R.id.gallerycustomitem_likes)).setText(String.valueOf(item.getInt("likes")));
				((TextView) convertView.findViewById(R.id.gallerycustomitem_comments)).setText(String.valueOf(item.getInt("comments")));
				try {
					long created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").parse(item.getString("ts_created") + ".000+0000").getTime();
					((TextView) convertView.findViewById(R.id.gallerycustomitem_datetime)).setText(DateUtils.getRelativeTimeSpanString(created));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String filename = item.getString("filename");
				String thumb = item.getBoolean("new_storage") ? Main.REQUESTS_S3_THUMBS.replace("{upload_id}", item.getString("upload_id"))
						: Main.REQUESTS_S3_THUMBS_OLD.replace("{filename}", filename);
				ImageView image = (ImageView) convertView.findViewById(R.id.gallerycustomitem_image);
				image.setImageBitmap(null);
				ImageLoader.getInstance().displayImage(thumb, image, GeneralUtils.ThumbLoadingListener);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
