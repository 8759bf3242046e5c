/*
 * Robolectric tests of uploading a rendered video to the stub gallery server. The first test runs
 * the full path: projects list, quick-action popup, `UploadView`, login dialog, upload, the newest
 * gallery list, and playback of the uploaded bytes. The second test stops the server before
 * sending and checks that a failure dialog appears while the form stays open. `setUp` writes a
 * video body that is unique per run and a 64x48 JPEG thumbnail, so bytes fetched back can be
 * matched to this upload.
 */
package com.ui.LapseIt.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.utils.NetworkUtilsTest.http;
import static ui.utils.NetworkUtilsTest.unique;
import static ui.utils.NetworkUtilsTest.waitFor;
import static ui.utils.NetworkUtilsTest.waitForDialog;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ui.LapseIt.Main;
import com.ui.LapseIt.gallery.GalleryListView;
import com.ui.LapseIt.list.ListView;
import com.ui.LapseIt.providers.pro.ProjectsContentProvider;
import com.ui.LapseItPro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import lapseit.stubs.GalleryServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ui.utils.NetworkUtilsTest;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	private File video;
	private File thumb;

	@Before
	public void setUp() throws Exception {
		GalleryServer.ensureStarted();
		File dir = Files.createTempDirectory("project").toFile();
		video = new File(dir, "clip.mp4");
		// A unique body lets the bytes downloaded at the end be compared with this upload and not
		// an earlier one.
		Files.write(video.toPath(), ("frames of " + unique("clip")).getBytes("UTF-8"));
		thumb = new File(dir, "clip.jpg");
		FileOutputStream out = new FileOutputStream(thumb);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	@Test
	public void galleryActionUploadsTheVideoWhichLeadsTheNewestListAndPlays() throws Exception {
		// A project with one rendered video, opened from the projects list
		JSONObject rendered = new JSONObject().put("_id", 1).put("filename", video.getName())
				.put("filepath", video.getPath()).put("timestamp", 1L).put("thumb", thumb.getPath());
		ContentValues row = new ContentValues();
		row.put("title", "Bay");
		row.put("directory", video.getParent());
		row.put("resolution", "720");
		row.put("timestamp", "1");
		row.put("framesinfo", "[]");
		// The row holds one rendered video with its thumbnail, so the group in the projects list
		// has one child.
		row.put("renderedinfo", new JSONArray().put(rendered).toString());
		RuntimeEnvironment.getApplication().getContentResolver().insert(ProjectsContentProvider.CONTENT_URI, row);
		ListView list = Robolectric.buildActivity(ListView.class).setup().get();
		ExpandableListView tree = list.getExpandableListView();
		// Expanding and then idling lays out the child rows before one is clicked.
		tree.expandGroup(0);
		ShadowLooper.idleMainLooper();
		// Flat position 1 is the first child row under the expanded group header at 0.
		list.onChildClick(tree, tree.getChildAt(1), 0, 0, 0);
		// The quick-action popup is searched for the gallery label, and the matching view is
		// clicked.
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), list.getString(R.string.quick_lapseitgallery));
		Intent send = shadowOf(list).getNextStartedActivity();
		UploadView upload = Robolectric.buildActivity(UploadView.class, send).setup().get();
		assertNotNull(((ImageView) upload.findViewById(R.id.uploadThumb)).getDrawable());

		// No token yet: log in through the dialog, then back on the form
		String user = NetworkUtilsTest.signUp(unique("ivy"));
		final AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.loginUser)).setText(user);
		((EditText) login.findViewById(R.id.loginPassword)).setText("secret");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Login finishes asynchronously, so the test polls until the dialog closes.
		waitFor(() -> !login.isShowing());
		String title = "Fog over the bay " + unique("");
		((EditText) upload.findViewById(R.id.uploadTitle)).setText(title);
		((EditText) upload.findViewById(R.id.uploadDescription)).setText("A #timelapse");
		upload.findViewById(R.id.uploadButton).performClick();
		// Confirming the done dialog and idling lets the activity finish.
		waitForDialog(upload.getString(R.string.server_upload_done_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(upload.isFinishing());

		// The newest list shows it first, with its thumbnail
		GalleryListView gallery = Robolectric.buildActivity(GalleryListView.class).setup().get();
		final android.widget.ListView items = (android.widget.ListView) gallery.findViewById(R.id.gallery_list);
		// Waits until the list has loaded and this run's unique title is first, which rules out
		// uploads from earlier runs.
		waitFor(() -> items.getAdapter().getCount() > 0
				&& title.equals(((JSONObject) items.getAdapter().getItem(0)).getString("title")));
		JSONObject item = (JSONObject) items.getAdapter().getItem(0);
		assertEquals(user, item.getString("username"));
		// The thumbnail address comes from the `REQUESTS_S3_THUMBS` template, with the item's
		// `filename` as `{upload_id}`.
		assertArrayEquals(Files.readAllBytes(thumb.toPath()),
				http("GET", Main.REQUESTS_S3_THUMBS.replace("{upload_id}", item.getString("filename")), null, null));

		// Play opens the uploaded bytes
		ListAdapter adapter = items.getAdapter();
		items.performItemClick(adapter.getView(0, null, items), 0, 0);
		// Option 0 of the item dialog plays the video, which starts a view intent once its address
		// is known.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> shadowOf(gallery).peekNextStartedActivity() != null);
		Intent play = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertArrayEquals(Files.readAllBytes(video.toPath()), http("GET", play.getData().toString(), null, null));
	}

	@Test
	public void aDownServerEndsTheUploadWithAFailureMessage() throws Exception {
		// Logging in first means no login dialog appears, so the button sends at once.
		NetworkUtilsTest.logIn(NetworkUtilsTest.signUp(unique("jo")));
		// The intent is built by hand with the video path under `MediaStore`'s DATA key and the
		// thumbnail path under `thumb`.
		Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4")
				.putExtra(MediaStore.Video.Media.DATA, video.getPath()).putExtra("thumb", thumb.getPath());
		UploadView upload = Robolectric.buildActivity(UploadView.class, send).setup().get();
		((EditText) upload.findViewById(R.id.uploadTitle)).setText("Never sent");
		// Stopped just before the click, so the upload request cannot reach it.
		GalleryServer.stop();
		try {
			upload.findViewById(R.id.uploadButton).performClick();
			AlertDialog failed = waitForDialog(upload.getString(R.string.server_upload_failed_title));
			assertEquals(upload.getString(R.string.server_unreachable), shadowOf(failed).getMessage().toString());
			assertFalse(upload.isFinishing());
		} finally {
			// Restarted even on failure, because later tests expect the server to be up.
			GalleryServer.ensureStarted();
		}
	}

	/**
	 * Walks the whole view tree depth-first and clicks every `TextView` whose text matches,
	 * without stopping at the first match.
	 */
	private static void click(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			root.performClick();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				click(((ViewGroup) root).getChildAt(i), text);
		}
	}
}
