/*
 * Exercises the gallery activities against the local GalleryServer over real requests, so each
 * step that sends one is followed by a waitFor poll. Users are created through UploadFormView's
 * sign-up, which stores the username and auth token in settings; the test keeps every user's token
 * in a map, so logIn and logOut switch the active user by rewriting those two settings. Uploads go
 * through UploadServiceGDrive with a video body equal to the title's first word, which lets the
 * play test compare the bytes it downloads. Lists are checked by item id and by unique tags, not
 * by absolute counts, except after searches for those tags.
 */
package com.ui.LapseIt.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.utils.NetworkUtilsTest.unique;
import static ui.utils.NetworkUtilsTest.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ui.LapseIt.LapseItApplication;
import com.ui.LapseIt.gallery.requests.GalleryLikesRequestTask;
import com.ui.LapseIt.list.ListHostView;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseIt.upload.UploadFormView;
import com.ui.LapseIt.upload.UploadServiceGDrive;
import com.ui.LapseItPro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import lapseit.stubs.GalleryServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * The gallery screens against the gallery server stand-in. Users sign up through UploadFormView,
 * videos go up through UploadServiceGDrive, likes, comments and follows through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	private Context app;
	/**
	 * Each token is saved right after its sign-up, because a later sign-up overwrites the stored
	 * one.
	 */
	private final Map<String, String> tokens = new HashMap<String, String>();

	@Before
	public void setUp() {
		// Called before each test because one test stops the server and restarts it only in a
		// finally block.
		GalleryServer.ensureStarted();
		app = LapseItApplication.getContext();
	}

	@Test
	public void galleryTabListsEachOrderAndSearchesAndSurvivesADownServer() throws Exception {
		// Both titles carry this tag, so a search for it must return exactly these two items.
		String tag = unique("t");
		signUp("ann");
		JSONObject a = upload("Alps " + tag);
		// bob signs up after ann's upload, so b is bob's and bob is now the stored user.
		String bob = signUp("bob");
		JSONObject b = upload("Bay " + tag);
		ListHostView host = Robolectric.buildActivity(ListHostView.class).setup().get();
		ShadowTabHost tabs = Shadow.extract(host.getTabHost());
		// The list is launched with the content intent of the host's "gallery" tab, so it gets the
		// same extras the tab gives it.
		Intent tab = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getSpecByTag("gallery"))).getContentAsIntent();
		GalleryListView gallery = Robolectric.buildActivity(GalleryListView.class, tab).setup().get();

		// Entry 0 lists b, the later upload, ahead of a.
		sort(gallery, 0);
		assertBefore(gallery, b, a);
		// The thumbnail comes from the server through ImageLoader
		final ImageView thumb = (ImageView) row(gallery, b).findViewById(R.id.gallerycustomitem_image);
		waitFor(() -> thumb.getDrawable() != null);

		// Liked by bob, a then leads b in orders 1 and 2.
		like(a);
		sort(gallery, 1);
		assertBefore(gallery, a, b);
		sort(gallery, 2);
		assertBefore(gallery, a, b);
		// The feed: one's own and the followed users' uploads
		sort(gallery, 4);
		assertTrue(position(gallery, b) >= 0);
		assertEquals(-1, position(gallery, a));

		search(gallery, tag);
		assertEquals(2, list(gallery).getAdapter().getCount());
		search(gallery, "none" + tag);
		assertEquals(0, list(gallery).getAdapter().getCount());
		// A search with no match shows the gallery_empty text.
		assertEquals(gallery.getString(R.string.gallery_empty), emptyText(gallery));

		// Logged out, the feed asks to log in
		logOut();
		// Switching to 0 and back to 4 changes the selection, since setting a spinner to its
		// current entry may not fire a selection event.
		sort(gallery, 0);
		sort(gallery, 4);
		waitFor(() -> loginDialogShown());
		// Logging in there lists the feed again
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.loginUser)).setText(bob);
		((EditText) login.findViewById(R.id.loginPassword)).setText("secret");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> position(gallery, b) >= 0);

		// The finally block restarts the server even if an assertion fails, so later tests can
		// still reach it.
		GalleryServer.stop();
		try {
			sort(gallery, 0);
			waitFor(() -> gallery.getString(R.string.gallery_unreachable).equals(emptyText(gallery)));
			assertEquals(0, list(gallery).getAdapter().getCount());
		} finally {
			GalleryServer.ensureStarted();
		}
	}

	@Test
	public void anItemPlaysFromDriveCountsTheVisitAndOpensCommentsLikesAndProfile() throws Exception {
		String ann = signUp("ann");
		JSONObject a = upload("Dunes " + unique("t"));
		JSONObject b = upload("Fjord " + unique("t"));
		GalleryListView gallery = Robolectric.buildActivity(GalleryListView.class).setup().get();
		sort(gallery, 0);
		assertBefore(gallery, b, a);

		// Dialog entry 0 plays the video: a view intent for video/mp4 whose URL serves the
		// uploaded bytes.
		choose(gallery, a, 0);
		waitFor(() -> shadowOf(gallery).peekNextStartedActivity() != null);
		Intent play = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/mp4", play.getType());
		InputStream video = new URL(play.getData().toString()).openStream();
		assertEquals("Dunes", new String(video.readAllBytes(), "UTF-8"));
		video.close();
		// The visit counts in the most viewed order
		sort(gallery, 0);
		sort(gallery, 3);
		waitFor(() -> position(gallery, a) >= 0 && position(gallery, a) < position(gallery, b));

		// Entries 1 to 3 open the comments, the likes and the uploader's profile; the comments
		// screen gets the item's JSON as "item".
		choose(gallery, a, 1);
		Intent comments = shadowOf(gallery).getNextStartedActivity();
		assertEquals(GalleryCommentsView.class.getName(), comments.getComponent().getClassName());
		assertEquals(a.getLong("id"), new JSONObject(comments.getStringExtra("item")).getLong("id"));
		choose(gallery, a, 2);
		assertEquals(GalleryLikesView.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
		choose(gallery, a, 3);
		Intent profile = shadowOf(gallery).getNextStartedActivity();
		assertEquals(ann, profile.getStringExtra("profileUser"));
		assertTrue(profile.getBooleanExtra("standalone", false));
	}

	@Test
	public void commentsShowTagsPostAndNeedALogin() throws Exception {
		String ann = signUp("ann");
		JSONObject a = upload("Storm #sky #clouds");
		logOut();
		GalleryCommentsView view = Robolectric.buildActivity(GalleryCommentsView.class,
				new Intent(app, GalleryCommentsView.class).putExtra("item", a.toString())).setup().get();
		final TextView tags = (TextView) view.findViewById(R.id.gallery_comments_tags);
		waitFor(() -> tags.getVisibility() == View.VISIBLE);
		assertEquals("#sky #clouds", tags.getText().toString());
		final ListView list = (ListView) view.findViewById(R.id.gallery_comments_list);
		// Row 0 holds the item itself, so a count of 1 means that no comments exist yet.
		waitFor(() -> ((GalleryCommentsAdapter) list.getAdapter()).mResultJSON != null);
		assertEquals(1, list.getAdapter().getCount());

		EditText text = (EditText) view.findViewById(R.id.gallery_comments_text);
		// Blank text is refused with a toast and opens no dialog.
		text.setText("   ");
		Dialog before = ShadowDialog.getLatestDialog();
		view.findViewById(R.id.gallery_comments_send).performClick();
		assertEquals(view.getString(R.string.gallery_comment_empty), ShadowToast.getTextOfLatestToast());
		assertSame(before, ShadowDialog.getLatestDialog());

		text.setText("Great light");
		// While logged out, sending opens the login dialog and posts nothing.
		view.findViewById(R.id.gallery_comments_send).performClick();
		waitFor(() -> loginDialogShown());
		assertEquals(1, list.getAdapter().getCount());

		logIn(ann);
		// The text is still "Great light", so this send posts it and then clears the field.
		view.findViewById(R.id.gallery_comments_send).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("", text.getText().toString());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Great light", ((TextView) row.findViewById(R.id.gallery_comments_comment)).getText().toString());
		assertEquals("@" + ann, ((TextView) row.findViewById(R.id.gallery_comments_username)).getText().toString());
		View header = list.getAdapter().getView(0, null, list);
		// The header's comment count now reads "1".
		assertEquals("1", ((TextView) header.findViewById(R.id.gallerycustomitem_comments)).getText().toString());

		row.findViewById(R.id.gallery_comments_avatar).performClick();
		assertEquals(ann, shadowOf(view).getNextStartedActivity().getStringExtra("profileUser"));
	}

	@Test
	public void theWordExceptionInATitleTagOrCommentIsNoError() throws Exception {
		signUp("ann");
		String tag = unique("t");
		// The word appears in the title, a tag and, below, a comment; the search still finds the
		// item and the comment still posts.
		JSONObject a = upload("Surf without exception #exception " + tag);
		GalleryListView gallery = Robolectric.buildActivity(GalleryListView.class).setup().get();
		search(gallery, tag);
		assertEquals(1, list(gallery).getAdapter().getCount());

		GalleryCommentsView view = Robolectric.buildActivity(GalleryCommentsView.class,
				new Intent(app, GalleryCommentsView.class).putExtra("item", a.toString())).setup().get();
		final TextView tags = (TextView) view.findViewById(R.id.gallery_comments_tags);
		waitFor(() -> tags.getVisibility() == View.VISIBLE);
		final ListView list = (ListView) view.findViewById(R.id.gallery_comments_list);
		((EditText) view.findViewById(R.id.gallery_comments_text)).setText("An exception to the rule");
		view.findViewById(R.id.gallery_comments_send).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void likesToggleWithTheHeaderButtonAndRowsFollow() throws Exception {
		String ann = signUp("ann");
		JSONObject a = upload("Lake " + unique("t"));
		String bob = signUp("bob");
		final GalleryLikesView view = Robolectric.buildActivity(GalleryLikesView.class,
				new Intent(app, GalleryLikesView.class).putExtra("item", a.toString())).setup().get();
		final ListView list = (ListView) view.findViewById(R.id.gallery_likes_list);
		waitFor(() -> ((GalleryLikesAdapter) list.getAdapter()).mResultJSON != null);
		assertFalse(view.wasLiked);

		// bob is the stored user; liking adds his row after the header, the button switches to the
		// unlike icon and his own row reads "You".
		view.headerRightButton.performClick();
		waitFor(() -> view.wasLiked);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(R.drawable.ic_menu_unlike, shadowOf(view.headerRightButton.getDrawable()).getCreatedFromResId());
		assertEquals("You", followButton(list).getText().toString());

		view.headerRightButton.performClick();
		waitFor(() -> !view.wasLiked && list.getAdapter().getCount() == 1);
		assertEquals(R.drawable.ic_menu_like, shadowOf(view.headerRightButton.getDrawable()).getCreatedFromResId());

		view.headerRightButton.performClick();
		waitFor(() -> view.wasLiked);
		// Seen by ann, bob's row offers to follow him
		logIn(ann);
		view.refreshData("Loading");
		waitFor(() -> !view.wasLiked);
		assertEquals("Follow", followButton(list).getText().toString());
		followButton(list).performClick();
		waitFor(() -> "Unfollow".equals(followButton(list).getText().toString()));
		followButton(list).performClick();
		waitFor(() -> "Follow".equals(followButton(list).getText().toString()));
	}

	@Test
	public void profileShowsTheUserTheirVideosFollowAndEditForOneself() throws Exception {
		String ann = signUp("ann");
		JSONObject a = upload("Pier " + unique("t"));
		signUp("bob");
		// The adapter is static, so it is cleared here; otherwise the wait below could see one
		// left by an earlier test.
		GalleryProfileView.profileAdapter = null;
		// Seen by bob with "standalone" set: edit is hidden, back is shown, and follow appears
		// once the profile loads.
		GalleryProfileView view = Robolectric.buildActivity(GalleryProfileView.class, new Intent(app, GalleryProfileView.class)
				.putExtra("profileUser", ann).putExtra("standalone", true)).setup().get();
		final Button follow = (Button) view.findViewById(R.id.gallery_profile_follow);
		waitFor(() -> follow.getVisibility() == View.VISIBLE);
		assertEquals("Ann", ((TextView) view.findViewById(R.id.gallery_profile_fullname)).getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.gallery_profile_edit).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.gallery_profile_back).getVisibility());
		waitFor(() -> GalleryProfileView.profileAdapter.getCount() == 1);
		assertEquals(a.getLong("id"), GalleryProfileView.profileAdapter.getItem(0).getLong("id"));

		assertEquals("Follow", follow.getText().toString());
		follow.performClick();
		waitFor(() -> "Unfollow".equals(follow.getText().toString()));
		follow.performClick();
		waitFor(() -> "Follow".equals(follow.getText().toString()));

		// Oneself
		logIn(ann);
		// Seen by ann herself: edit is shown, follow is hidden, and edit opens UploadFormView with
		// her data as JSON.
		GalleryProfileView own = Robolectric.buildActivity(GalleryProfileView.class, new Intent(app, GalleryProfileView.class)
				.putExtra("profileUser", ann)).setup().get();
		final View edit = own.findViewById(R.id.gallery_profile_edit);
		waitFor(() -> edit.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, own.findViewById(R.id.gallery_profile_follow).getVisibility());
		edit.performClick();
		Intent form = shadowOf(own).getNextStartedActivity();
		assertEquals(UploadFormView.class.getName(), form.getComponent().getClassName());
		JSONObject data = new JSONObject(form.getStringExtra("profileData"));
		assertEquals(ann + "@example.com", data.getString("email"));
		assertEquals("Ann", data.getString("firstname"));
	}

	// Helpers

	/** Likes an upload through the app's request task as the stored user. */
	private void like(JSONObject item) throws Exception {
		// The one-slot array carries the callback's result out of the listener: a JSONObject on
		// success, the message string on failure.
		final Object[] done = new Object[1];
		new GalleryLikesRequestTask(app, new GalleryLikesRequestTask.GalleryLikesRequestListener() {
			public void onGalleryLikesResult(JSONObject data) {
				done[0] = data;
			}

			public void onGalleryLikesFailed(int errorCode, String errorMessage) {
				done[0] = errorMessage;
			}
		}, item.getString("id"), false).execute();
		waitFor(() -> done[0] != null);
		assertTrue(done[0] instanceof JSONObject);
	}

	/** Signs a new user up through UploadFormView, which stores the user and token. */
	private String signUp(String name) throws Exception {
		// The first name is the given name capitalized, so "ann" becomes "Ann", which the profile
		// test checks.
		final String user = unique(name);
		UploadFormView form = Robolectric.buildActivity(UploadFormView.class).setup().get();
		((EditText) form.findViewById(R.id.uploadUserUser)).setText(user);
		((EditText) form.findViewById(R.id.uploadUserPw)).setText("secret");
		((EditText) form.findViewById(R.id.uploadUserPwConfirm)).setText("secret");
		((EditText) form.findViewById(R.id.uploadUserEmail)).setText(user + "@example.com");
		((EditText) form.findViewById(R.id.uploadUserFirstname)).setText(name.substring(0, 1).toUpperCase() + name.substring(1));
		((CheckBox) form.findViewById(R.id.checkFormAgree)).setChecked(true);
		form.findViewById(R.id.uploadSignButton).performClick();
		// Sign-up has finished once the stored username equals the new user.
		waitFor(() -> user.equals(SettingsHelper.getSetting(app, SettingsHelper.GALLERY_USERNAME)));
		tokens.put(user, SettingsHelper.getSetting(app, SettingsHelper.GALLERY_AUTHTOKEN));
		return user;
	}

	private void logIn(String user) {
		SettingsHelper.updateSetting(app, SettingsHelper.GALLERY_USERNAME, user);
		SettingsHelper.updateSetting(app, SettingsHelper.GALLERY_AUTHTOKEN, tokens.get(user));
	}

	private void logOut() {
		SettingsHelper.removeSetting(app, SettingsHelper.GALLERY_USERNAME);
		SettingsHelper.removeSetting(app, SettingsHelper.GALLERY_AUTHTOKEN);
	}

	/** Uploads a video (its bytes are the title's first word) as the stored user. */
	private JSONObject upload(String title) throws Exception {
		// Each upload gets a new temporary folder; "Dunes x" gives a video whose bytes are
		// "Dunes", with a 64 by 48 JPEG thumbnail at quality 90.
		File dir = Files.createTempDirectory("gallery").toFile();
		File video = new File(dir, "clip.mp4");
		Files.write(video.toPath(), title.split(" ")[0].getBytes("UTF-8"));
		File thumb = new File(dir, "clip.jpg");
		FileOutputStream out = new FileOutputStream(thumb);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		final Object[] done = new Object[1];
		new UploadServiceGDrive(app, video.getPath(), thumb.getPath(), title, "", new UploadServiceGDrive.UploadListener() {
			public void onUploadProgress(int percent) {
			}

			public void onUploadDone(JSONObject result) {
				done[0] = result;
			}

			public void onUploadFailed(int errorCode, String errorMessage) {
				done[0] = errorMessage;
			}
		}).execute();
		waitFor(() -> done[0] != null);
		// After a failed upload this slot holds the error string, so the cast throws and the test
		// stops there.
		return (JSONObject) done[0];
	}

	private static boolean loginDialogShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The login dialog is told apart from the item dialogs by its loginUser field.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.loginUser) != null;
	}

	private static ListView list(Activity gallery) {
		return (ListView) gallery.findViewById(R.id.gallery_list);
	}

	private static String emptyText(Activity gallery) {
		return ((TextView) gallery.findViewById(R.id.gallery_list_empty)).getText().toString();
	}

	/** Picks an order in the sort spinner and waits for its list. */
	private static void sort(GalleryListView gallery, int entry) throws Exception {
		((Spinner) gallery.findViewById(R.id.gallery_sort_spinner)).setSelection(entry);
		// The 50 ms idle lets the spinner's posted selection run; the wait then lasts until the
		// empty text no longer reads loading.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		waitFor(() -> !gallery.getString(R.string.gallery_loading).equals(emptyText(gallery)));
	}

	private static void search(GalleryListView gallery, String query) throws Exception {
		((EditText) gallery.findViewById(R.id.gallery_search_text)).setText(query);
		gallery.findViewById(R.id.gallery_search_button).performClick();
		waitFor(() -> !gallery.getString(R.string.gallery_loading).equals(emptyText(gallery)));
	}

	/**
	 * Finds the row by id and returns -1 when the item is absent.
	 */
	private static int position(Activity gallery, JSONObject item) throws Exception {
		ListView list = list(gallery);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((JSONObject) list.getAdapter().getItem(i)).getLong("id") == item.getLong("id"))
				return i;
		return -1;
	}

	private static void assertBefore(Activity gallery, JSONObject first, JSONObject second) throws Exception {
		// A missing second item gives -1, so the order check fails.
		assertTrue(position(gallery, first) >= 0);
		assertTrue(position(gallery, first) < position(gallery, second));
	}

	private static View row(Activity gallery, JSONObject item) throws Exception {
		ListView list = list(gallery);
		// Builds a fresh row view from the adapter rather than reading one on screen.
		return list.getAdapter().getView(position(gallery, item), null, list);
	}

	/** Taps the item in the list and picks an entry of its dialog. */
	private static void choose(Activity gallery, JSONObject item, int entry) throws Exception {
		// The item click opens a dialog of actions, and the entry index picks one: 0 play, 1
		// comments, 2 likes, 3 profile.
		shadowOf(list(gallery)).performItemClick(position(gallery, item));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
	}

	private static Button followButton(ListView list) {
		// Row 0 holds the item, so row 1 is the first liker.
		return (Button) list.getAdapter().getView(1, null, list).findViewById(R.id.gallery_new_profile_follow_button);
	}
}
