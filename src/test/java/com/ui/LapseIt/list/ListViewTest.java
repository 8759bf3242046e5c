/*
 * Robolectric tests that drive the projects list screen through its content provider, its quick
 * actions and its import menu. Each test seeds rows through the pro ProjectsContentProvider, the
 * way a capture would. Every stream opened on a row adds a frame, and putRenderedVideo records a
 * video file. The test then starts the list from the host's "projects" tab, taps rows and picks
 * quick-action items by their label. It checks the started intents, dialogs, toasts, provider
 * columns and files on disk. The main looper is idled after taps and dialogs so that posted list
 * updates run before the next check.
 */
package com.ui.LapseIt.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.utils.NetworkUtilsTest.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ui.LapseIt.capture.helpers.CaptureHelpers;
import com.ui.LapseIt.project.ProjectView;
import com.ui.LapseIt.providers.pro.ProjectsContentProvider;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseIt.upload.UploadView;
import com.ui.LapseItPro.R;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListViewTest {
	/**
	 * Gives each test a fresh folder that is deleted afterwards; every project directory and
	 * imported file is made inside it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ContentResolver resolver;

	@Before
	public void setUp() {
		// All inserts, queries and stream writes go through this resolver, so the registered
		// providers handle them as they would in the app.
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Sets the app's "directory" setting to this test's temporary folder before any screen is
		// opened.
		SettingsHelper.updateSetting(RuntimeEnvironment.getApplication(), "directory", tmp.getRoot().getPath());
	}

	/** A project made as CaptureThread makes one: a row, frames written through the provider, rendered videos. */
	private Uri project(String title, int frames, String... videos) throws Exception {
		File dir = tmp.newFolder();
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("timestamp", System.currentTimeMillis());
		values.put("resolution", "720p");
		values.put("directory", dir.getPath());
		// Both JSON lists start empty; the frame writes and putRenderedVideo calls below append to
		// them.
		values.put("framesinfo", "[]");
		values.put("renderedinfo", "[]");
		Uri uri = resolver.insert(ProjectsContentProvider.CONTENT_URI, values);
		// Each output stream opened on the row uri and closed adds one frame, so frames = 2 later
		// shows as "2 frames" in the row.
		for (int i = 0; i < frames; i++) {
			OutputStream out = resolver.openOutputStream(uri);
			out.write(new byte[] {1, 2, 3});
			out.close();
		}
		for (String name : videos) {
			// The video file is created empty; the tests only check its path, its presence and its
			// removal.
			File video = new File(dir, name);
			video.createNewFile();
			ContentValues rendered = new ContentValues();
			rendered.put("_id", 1L);
			rendered.put("filename", name);
			rendered.put("filepath", video.getPath());
			rendered.put("timestamp", 0L);
			rendered.put("framerate", 25);
			rendered.put("quality", 1);
			rendered.put("thumb", "");
			// Appends the entry to the row's renderedinfo, which the list shows as a child of the
			// project's group.
			ProjectsContentProvider.putRenderedVideo(RuntimeEnvironment.getApplication(), uri, rendered);
		}
		return uri;
	}

	/**
	 * Returns the first row's value for one column, or null when the query matches no row; the
	 * delete tests rely on that null to prove the row is gone.
	 */
	private String column(Uri uri, String name) {
		Cursor cur = resolver.query(uri, new String[] {name}, null, null, null);
		String value = cur.moveToFirst() ? cur.getString(0) : null;
		cur.close();
		return value;
	}

	private static void idle() {
		// Advances the main looper's clock by 300 ms and runs every task that falls due, so
		// delayed UI work finishes before the caller looks at views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/**
	 * Looks the spec up by its tag through the TabHost shadow; the tests use the tags "projects"
	 * and "gallery".
	 */
	private static TabHost.TabSpec tab(ListHostView host, String tag) {
		ShadowTabHost tabs = Shadow.extract(host.getTabHost());
		return tabs.getSpecByTag(tag);
	}

	/** The projects list as the projects screen opens it, in its first tab. */
	private ListView openList() {
		// The host only supplies the tab's content intent; the list activity is then started
		// directly with that intent, so the returned activity is the one the tab shows.
		ListHostView host = Robolectric.buildActivity(ListHostView.class).setup().get();
		Intent projects = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tab(host, "projects"))).getContentAsIntent();
		ListView list = Robolectric.buildActivity(ListView.class, projects).setup().get();
		idle();
		return list;
	}

	/**
	 * A packed position is turned into a flat list position, and getChildAt counts from the first
	 * visible row. For example, flat 3 with first visible 0 gives child 3; a row that is not laid
	 * out gives null.
	 */
	private static View row(ListView list, long packedPosition) {
		ExpandableListView view = list.getExpandableListView();
		int flat = view.getFlatListPosition(packedPosition);
		return view.getChildAt(flat - view.getFirstVisiblePosition());
	}

	private static void tap(ListView list, long packedPosition) {
		// Idles first so the latest adapter data is laid out before the row view is looked up.
		idle();
		ExpandableListView view = list.getExpandableListView();
		int flat = view.getFlatListPosition(packedPosition);
		// Clicks with the row's view, flat position and id, as a touch would; in these tests that
		// click shows the quick action for the row.
		view.performItemClick(row(list, packedPosition), flat, view.getItemIdAtPosition(flat));
	}

	private static long group(int group) {
		// A packed position for the group itself, with no child part.
		return ExpandableListView.getPackedPositionForGroup(group);
	}

	/** The item of the shown quick action labelled with the string, or null. */
	private static TextView action(ListView list, int label) {
		// Reads the quick action shown by the last tap and compares each item's text with the
		// resolved label. Returns null when that label is not offered, which the raw-project test
		// relies on.
		ViewGroup items = (ViewGroup) list.mQuickAction.getContentView().findViewById(R.id.quickaction_container);
		for (int i = 0; i < items.getChildCount(); i++) {
			TextView item = (TextView) items.getChildAt(i);
			if (item.getText().toString().equals(list.getString(label))) {
				return item;
			}
		}
		return null;
	}

	private static void confirm() {
		// Presses the positive button of the most recent alert dialog, then idles so the work it
		// starts on the main thread runs.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void projectsScreenHasTheProjectsAndTheGalleryTabs() {
		ListHostView host = Robolectric.buildActivity(ListHostView.class).setup().get();
		// The gallery tab is checked only by the class name its intent targets, so the gallery
		// activity is never started.
		Intent gallery = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tab(host, "gallery"))).getContentAsIntent();
		assertEquals("com.ui.LapseIt.gallery.GalleryListView", gallery.getComponent().getClassName());
		assertTrue(openList().getExpandableListView().getExpandableListAdapter() instanceof ListTreeAdapter);
	}

	@Test
	public void listShowsProjectsAndTheirVideosAndFollowsTheProvider() throws Exception {
		// Two frames and one video: the list should show one group titled "Sunset" with "2 frames"
		// and one child row.
		project("Sunset", 2, "sunset.mp4");
		ListView list = openList();
		ExpandableListView view = list.getExpandableListView();
		assertEquals(1, view.getExpandableListAdapter().getGroupCount());
		View row = row(list, group(0));
		assertEquals("Sunset", ((TextView) row.findViewById(R.id.list_group_title)).getText().toString());
		assertEquals("2 frames", ((TextView) row.findViewById(R.id.list_group_frames)).getText().toString());
		assertEquals(1, view.getExpandableListAdapter().getChildrenCount(0));

		// Added while the list is open, so the list can only learn of it through the provider;
		// after idling, the later project is expected first.
		project("Clouds", 0);
		idle();
		assertEquals(2, view.getExpandableListAdapter().getGroupCount());
		assertEquals("Clouds", ((TextView) row(list, group(0)).findViewById(R.id.list_group_title)).getText().toString());
	}

	@Test
	public void projectActionsOpenExpandZipAndDelete() throws Exception {
		Uri uri = project("Sunset", 2, "sunset.mp4");
		// Read back from the row, since the directory was chosen by tmp.newFolder inside
		// project().
		String dir = column(uri, "directory");
		ListView list = openList();

		tap(list, group(0));
		action(list, R.string.quick_details).performClick();
		// Details should start ProjectView with the row id, taken from the uri's last segment, and
		// the directory as string extras.
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals(ProjectView.class.getName(), details.getComponent().getClassName());
		assertEquals(uri.getLastPathSegment(), details.getStringExtra("_id"));
		assertEquals(dir, details.getStringExtra("directory"));

		// The show and hide items toggle the group's expansion; each needs its own tap because
		// every tap shows a fresh quick action.
		tap(list, group(0));
		action(list, R.string.quick_showrendered).performClick();
		assertTrue(list.getExpandableListView().isGroupExpanded(0));
		tap(list, group(0));
		action(list, R.string.quick_hiderendered).performClick();
		assertFalse(list.getExpandableListView().isGroupExpanded(0));

		tap(list, group(0));
		// Zipping runs off the main thread, so the test polls until the chooser intent has been
		// started.
		action(list, R.string.quick_zipsend).performClick();
		final Intent[] chooser = new Intent[1];
		waitFor(() -> (chooser[0] = shadowOf(list).getNextStartedActivity()) != null);
		// The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and its stream is package.zip
		// inside the project directory.
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/zip", send.getType());
		Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(new File(dir, "package.zip").getPath(), zip.getPath());
		ZipFile entries = new ZipFile(zip.getPath());
		// Two frames plus one video give at least three entries; the test uses >= so the archive
		// may hold more.
		assertTrue(entries.size() >= 3);
		entries.close();

		tap(list, group(0));
		action(list, R.string.quick_deleteproject).performClick();
		// After confirming, the row is gone and the list is empty right away; only the video
		// file's removal is polled, since it may happen later.
		confirm();
		assertNull(column(uri, "_id"));
		assertEquals(0, list.getExpandableListView().getExpandableListAdapter().getGroupCount());
		waitFor(() -> !new File(dir, "sunset.mp4").exists());
	}

	@Test
	public void rawProjectOffersExportAndANotRenderedOne() throws Exception {
		// The static flag is on only while the project is created and is reset in finally, so
		// later tests see it off even if creation throws.
		CaptureHelpers.USE_RAW_SENSOR = true;
		Uri uri;
		try {
			uri = project("Stars", 2);
		} finally {
			CaptureHelpers.USE_RAW_SENSOR = false;
		}
		ListView list = openList();
		tap(list, group(0));
		// A raw project is expected to offer no details item, a disabled "not rendered" item and a
		// raw export item.
		assertNull(action(list, R.string.quick_details));
		assertFalse(action(list, R.string.quick_notrendered).isEnabled());
		action(list, R.string.quick_export_raw).performClick();
		TextView message = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		// The export dialog's message must name the project's directory.
		assertTrue(message.getText().toString().contains(column(uri, "directory")));
	}

	@Test
	public void videoActionsWatchPublishShareAndDelete() throws Exception {
		Uri uri = project("Sunset", 1, "sunset.mp4", "sunset.3gp");
		String dir = column(uri, "directory");
		// The media scanner has listed both videos
		Uri scanned = null;
		// The 3gp is inserted first, so scanned ends up holding the mp4's MediaStore uri, which
		// the share action must send.
		for (String name : new String[] {"sunset.3gp", "sunset.mp4"}) {
			ContentValues media = new ContentValues();
			media.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			// The row is inserted with only its MIME type; its DATA path is set by a separate
			// update.
			scanned = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, media);
			media.put(MediaStore.Video.Media.DATA, new File(dir, name).getPath());
			resolver.update(scanned, media, null, null);
		}
		ListView list = openList();
		// Expands the group so the child rows are laid out; child 0 is the mp4 because it was
		// added first.
		list.getExpandableListView().expandGroup(0);
		long mp4 = ExpandableListView.getPackedPositionForChild(0, 0);

		tap(list, mp4);
		action(list, R.string.quick_watch).performClick();
		Intent watch = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, watch.getAction());
		// Watching an mp4 opens ACTION_VIEW on the file's own path.
		assertEquals(new File(dir, "sunset.mp4").getPath(), watch.getData().getPath());

		tap(list, ExpandableListView.getPackedPositionForChild(0, 1));
		action(list, R.string.quick_watch).performClick();
		// The 3gp child shows a "Non-native extension" warning instead of starting a player.
		assertEquals("Non-native extension", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		tap(list, mp4);
		action(list, R.string.quick_lapseitgallery).performClick();
		Intent upload = shadowOf(list).getNextStartedActivity();
		assertEquals(UploadView.class.getName(), upload.getComponent().getClassName());
		// The upload screen gets the canonical path of the video in the DATA extra.
		assertEquals(new File(dir, "sunset.mp4").getCanonicalPath(), upload.getStringExtra(MediaStore.Video.Media.DATA));

		tap(list, mp4);
		action(list, R.string.quick_shareonline).performClick();
		Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Sharing sends the MediaStore uri found for the file, not a file uri.
		assertEquals(scanned, share.getParcelableExtra(Intent.EXTRA_STREAM));

		tap(list, mp4);
		action(list, R.string.quick_deleterendered).performClick();
		confirm();
		// After the delete is confirmed, only the 3gp entry is left in renderedinfo, the mp4 file
		// is removed, and the group shows one child.
		JSONArray rendered = new JSONArray(column(uri, "renderedinfo"));
		assertEquals(1, rendered.length());
		assertEquals("sunset.3gp", rendered.getJSONObject(0).getString("filename"));
		assertFalse(new File(dir, "sunset.mp4").exists());
		assertEquals(1, list.getExpandableListView().getExpandableListAdapter().getChildrenCount(0));
	}

	private ListView importVideo(File video) throws Exception {
		ListView list = openList();
		// The import menu item should start ACTION_GET_CONTENT for a result; the result is fed
		// back with a file uri for the chosen video.
		shadowOf(list).clickMenuItem(R.id.list_import);
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		// The import is still running right after the result is delivered; the toast shown at the
		// end of the task marks completion, after which the flag must be off.
		assertTrue(ListView.IS_IMPORTING);
		// The task's end shows its toast.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(ListView.IS_IMPORTING);
		idle();
		return list;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void importDecodesTheVideoFramesIntoANewProject() throws Exception {
		// An H.264 MP4 of five 64x48 frames
		File video = tmp.newFile("walk.mp4");
		// jcodec writes a real H.264 MP4 of five 64x48 frames at 25 fps; native graphics mode lets
		// BitmapFactory read back real JPEG headers.
		SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(video, 25);
		for (int i = 0; i < 5; i++)
			encoder.encodeNativeFrame(Picture.create(64, 48, ColorSpace.RGB));
		encoder.finish();
		final AtomicInteger refreshes = new AtomicInteger();
		openList();
		// Registered after the list is open, so only notifications caused by the import are
		// counted; the import must notify exactly once.
		resolver.registerContentObserver(ProjectsContentProvider.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				refreshes.incrementAndGet();
			}
		});
		ListView list = importVideo(video);

		assertEquals(1, refreshes.get());
		Cursor cur = resolver.query(ProjectsContentProvider.CONTENT_URI, new String[] {"title", "framesinfo"}, null, null, null);
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		// The new project is titled with the file name and holds one JPEG per decoded frame, each
		// still 64x48.
		assertEquals("walk.mp4", cur.getString(0));
		JSONArray frames = new JSONArray(cur.getString(1));
		cur.close();
		assertEquals(5, frames.length());
		for (int i = 0; i < frames.length(); i++) {
			BitmapFactory.Options frame = new BitmapFactory.Options();
			frame.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(frames.getJSONObject(i).getString("filepath"), frame);
			assertEquals("image/jpeg", frame.outMimeType);
			assertEquals(64, frame.outWidth);
			assertEquals(48, frame.outHeight);
		}
		assertEquals(1, list.getExpandableListView().getExpandableListAdapter().getGroupCount());
		// The done toast is formatted with the frame count, here 5.
		assertEquals(list.getString(R.string.list_import_done, frames.length()), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void importOfAFileWithoutVideoLeavesNoProject() throws Exception {
		// A text file has no video track, so no project remains and the failure toast is shown.
		ListView list = importVideo(tmp.newFile("notes.txt"));
		assertEquals(0, list.getExpandableListView().getExpandableListAdapter().getGroupCount());
		assertEquals(list.getString(R.string.list_import_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liteProviderAnswersAsTheProOne() throws Exception {
		ContentValues values = new ContentValues();
		values.put("title", "A");
		values.put("directory", tmp.newFolder().getPath());
		values.put("framesinfo", "[]");
		// The lite provider on its own uri should behave like the pro one: one stream write adds
		// one frame whose file exists.
		Uri uri = resolver.insert(com.ui.LapseIt.providers.ProjectsContentProvider.CONTENT_URI, values);
		OutputStream out = resolver.openOutputStream(uri);
		out.write(1);
		out.close();
		final File frame = new File(new JSONArray(column(uri, "framesinfo")).getJSONObject(0).getString("filepath"));
		assertTrue(frame.exists());

		ContentValues title = new ContentValues();
		title.put("title", "B");
		// The selection must match the current title: the update with "A" changes one row, a
		// delete with "A" then matches nothing, and a delete with "B" removes it.
		assertEquals(1, resolver.update(uri, title, "title=?", new String[] {"A"}));
		assertEquals(0, resolver.delete(uri, "title=?", new String[] {"A"}));
		assertEquals(1, resolver.delete(uri, "title=?", new String[] {"B"}));
		assertNull(column(uri, "title"));
		// The frame file is removed after the delete, so the test polls for it.
		waitFor(() -> !frame.exists());
	}

	@Test
	public void nonMp4VideoPlaysFromItsFileAfterTheWarning() throws Exception {
		Uri uri = project("Sunset", 1, "sunset.3gp");
		ListView list = openList();
		list.getExpandableListView().expandGroup(0);
		tap(list, ExpandableListView.getPackedPositionForChild(0, 0));
		action(list, R.string.quick_watch).performClick();
		confirm();
		Intent watch = shadowOf(list).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(column(uri, "directory"), "sunset.3gp")), watch.getData());
	}

	@Test
	public void projectQueryKeepsItsSelectionArguments() throws Exception {
		Uri uri = project("Sunset", 0);
		// The selection and its argument on an item uri must narrow the query and still find the
		// row, giving 1.
		Cursor cur = resolver.query(uri, new String[] {"title"}, "title=?", new String[] {"Sunset"}, null);
		assertEquals(1, cur.getCount());
		cur.close();
	}

	/** Both providers on their projects uri: a frame goes to the first project alone, a null selection deletes all. */
	@Test
	public void projectsUriWritesTheFirstProjectsFrameAndDeletesAll() throws Exception {
		for (Uri projects : new Uri[] {ProjectsContentProvider.CONTENT_URI, com.ui.LapseIt.providers.ProjectsContentProvider.CONTENT_URI}) {
			for (String title : new String[] {"A", "B"}) {
				ContentValues values = new ContentValues();
				values.put("title", title);
				values.put("directory", tmp.newFolder().getPath());
				values.put("framesinfo", "[]");
				resolver.insert(projects, values);
			}
			// A stream opened on the collection uri rather than on an item; the frame must go to
			// the first row by _id.
			OutputStream out = resolver.openOutputStream(projects);
			out.write(1);
			out.close();
			// Sorted by _id, so row 0 is the first project inserted, "A", and row 1 keeps its
			// empty list "[]".
			Cursor cur = resolver.query(projects, new String[] {"framesinfo"}, null, null, "_id");
			cur.moveToFirst();
			final File frame = new File(new JSONArray(cur.getString(0)).getJSONObject(0).getString("filepath"));
			cur.moveToNext();
			assertEquals("[]", cur.getString(0));
			cur.close();
			// A null selection on the collection uri deletes both rows, giving 2.
			assertEquals(2, resolver.delete(projects, null, null));
			waitFor(() -> !frame.exists());
		}
	}
}
