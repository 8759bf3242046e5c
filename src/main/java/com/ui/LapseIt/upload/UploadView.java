/*
 * Checks the incoming video path, shows a thumbnail with a title and description form, and on the
 * upload button starts UploadServiceGDrive behind a progress dialog. The listener drives that
 * dialog: progress fills it, success shows a confirmation that closes the screen, a 401 reopens
 * login, and any other failure shows a message while the form is kept. A login dialog appears at
 * start, and again at upload, whenever no gallery token is stored.
 */
package com.ui.LapseIt.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

import java.io.File;

import org.json.JSONObject;

import ui.utils.NetworkUtils;

/**
 * Takes the ACTION_SEND of a rendered video (ListQuickAction's Gallery action): shows its
 * thumbnail, asks for a title and a description, and uploads it to the gallery. Without a stored
 * gallery token it asks to log in first.
 */
public class UploadView extends Activity {
	
	/**
	 * onCreate checks that this is an existing file and finishes otherwise, so later code can rely
	 * on it.
	 */
	private String videoPath;
	/**
	 * May be null or name no file; both the preview and the upload then fall back to a frame taken
	 * from the video.
	 */
	private String thumbPath;
	private EditText titleText;
	private EditText descriptionText;
	/**
	 * Non-null only while an upload runs, because dismissProgress clears it.
	 */
	private ProgressDialog uploadProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_view);
		
		// ListQuickAction sends the path in DATA
		videoPath = getIntent().getStringExtra(MediaStore.Video.Media.DATA);
		// With no readable file there is nothing to upload, so the screen closes at once.
		if (videoPath == null || !new File(videoPath).isFile()) {
			Toast.makeText(this, R.string.server_upload_no_video, Toast.LENGTH_LONG).show();
			finish();
			// The return stops the rest of onCreate from running on a finishing activity.
			return;
		}
		thumbPath = getIntent().getStringExtra("thumb");
		
		ImageView thumbView = (ImageView)findViewById(R.id.uploadThumb);
		Bitmap thumb = null;
		// An empty extra is treated like a missing one.
		if (thumbPath != null && thumbPath.length() > 0) {
			thumb = BitmapFactory.decodeFile(thumbPath);
		}
		// Used when no thumbnail path came in or the file could not be decoded; a null result
		// leaves the image empty.
		if (thumb == null) {
			thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
		}
		thumbView.setImageBitmap(thumb);
		
		titleText = (EditText)findViewById(R.id.uploadTitle);
		descriptionText = (EditText)findViewById(R.id.uploadDescription);
		Button uploadButton = (Button)findViewById(R.id.uploadButton);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
		
		// This only prompts: the form stays usable, and upload() checks the token again.
		if (SettingsHelper.getSetting(this, SettingsHelper.GALLERY_AUTHTOKEN) == null) {
			NetworkUtils.createLoginDialog(this, true);
		}
	}
	
	private void upload() {
		String title = titleText.getText().toString().trim();
		// A title of only spaces is rejected before any network use; the description may be empty.
		if (title.length() == 0) {
			Toast.makeText(this, R.string.server_upload_no_title, Toast.LENGTH_LONG).show();
			return;
		}
		if (SettingsHelper.getSetting(this, SettingsHelper.GALLERY_AUTHTOKEN) == null) {
			NetworkUtils.createLoginDialog(this, true);
			return;
		}
		
		uploadProgress = new ProgressDialog(this);
		uploadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		uploadProgress.setMessage(getString(R.string.server_upload_progress));
		uploadProgress.setMax(100);
		// The dialog can't be cancelled and closes only through dismissProgress, called from the
		// listener.
		uploadProgress.setCancelable(false);
		uploadProgress.show();
		
		// The task runs in the background, and its listener callbacks arrive on the UI thread.
		new UploadServiceGDrive(this, videoPath, thumbPath, title, descriptionText.getText().toString().trim(),
				uploadListener).execute();
	}
	
	private UploadServiceGDrive.UploadListener uploadListener = new UploadServiceGDrive.UploadListener() {
		
		@Override
		public void onUploadProgress(int percent) {
			if (uploadProgress != null) {
				uploadProgress.setProgress(percent);
			}
		}
		
		@Override
		public void onUploadDone(JSONObject video) {
			dismissProgress();
			new AlertDialog.Builder(UploadView.this)
				.setTitle(R.string.server_upload_done_title)
				.setMessage(R.string.server_upload_done)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The screen closes only after the user acknowledges the success.
						finish();
					}
				})
				.show();
		}
		
		@Override
		public void onUploadFailed(int errorCode, String errorMessage) {
			dismissProgress();
			// The stored token was refused: log in again, the form keeps what was typed
			if (errorCode == 401) {
				NetworkUtils.createLoginDialog(UploadView.this, true);
				return;
			}
			// errorMessage is the server's exception text, the HTTP reason phrase, or the
			// unreachable-server string.
			new AlertDialog.Builder(UploadView.this)
				.setTitle(R.string.server_upload_failed_title)
				.setMessage(errorMessage)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		}
	};
	
	private void dismissProgress() {
		if (uploadProgress != null && uploadProgress.isShowing()) {
			uploadProgress.dismiss();
		}
		// Cleared even when the dialog was not showing, so later progress callbacks no longer
		// touch it.
		uploadProgress = null;
	}
}
