/*
 * Robolectric tests of the Camera2 capture screen, run with native graphics so that saved frames
 * are real images. setUp resets the static camera index and RAW flag and writes fresh capture
 * settings. open builds Capture2View and hands its TextureView a surface, which starts the
 * preview, and tap opens the capture menu when needed and clicks an item. Tests then wait on the
 * CaptureThread's capturedFrames counter and check the files saved in the project folder, the menu
 * labels and the activity the screen starts. tearDown stops capturing and drains the saver, so no
 * work carries into the next test.
 */
package com.ui.LapseIt.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ui.LapseIt.StartView;
import com.ui.LapseIt.StartViewTest;
import com.ui.LapseIt.capture.helpers.CaptureHelpers;
import com.ui.LapseIt.project.ProjectView;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseIt.settings.SettingsView;
import com.ui.LapseItPro.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import lapseit.stubs.GalleryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Capture2ViewTest {
	static {
		// Starts the local server once when the class loads.
		GalleryServer.ensureStarted();
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Context ctx;
	private Capture2View screen;
	private ActivityController<Capture2View> controller;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// Statics keep their values from test to test, so each test starts on camera 0 with RAW
		// off.
		CaptureView.CAPTURE_CAMERA_INDEX = 0;
		CaptureHelpers.USE_RAW_SENSOR = false;
		set("directory", tmp.getRoot().getPath());
		set("delay", "0");
		set("resolution", "480p");
		set("interval", "1");
	}

	@After
	public void tearDown() throws Exception {
		if (screen == null)
			return;
		// Frames still being saved post to this test's looper, not the next one's.
		screen.getCaptureThread().isCapturing = false;
		// Waits on an empty task submitted after isCapturing is cleared, and only then idles to
		// run what the saves posted to the main looper.
		screen.getCaptureThread().imageSaverExecutor.submit(() -> { }).get();
		idle();
	}

	private void set(String name, String value) {
		SettingsHelper.updateSetting(ctx, name, value);
	}

	/** Opens the screen and hands its TextureView a surface, as the window would. */
	private Capture2View open(Intent intent) {
		controller = Robolectric.buildActivity(Capture2View.class, intent).setup();
		screen = controller.get();
		TextureView preview = (TextureView) screen.getCameraOverlay();
		// Robolectric gives the TextureView no window surface, so the test makes one and calls the
		// listener itself with a 480×800 size.
		SurfaceTexture texture = new SurfaceTexture(false);
		preview.setSurfaceTexture(texture);
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 800);
		// Runs the camera-open and preview callbacks posted to the main looper.
		idle();
		return screen;
	}

	private Capture2View open() {
		return open(new Intent(ctx, Capture2View.class));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int item) {
		// The items only respond while the menu is showing, and tapping the camera overlay opens
		// it.
		if (!screen.getCaptureMenu().isShowing)
			screen.getCameraOverlay().performClick();
		screen.findViewById(item).performClick();
		idle();
	}

	private String label(int item) {
		return ((TextView) screen.findViewById(item).findViewById(R.id.capturemenulabel)).getText().toString();
	}

	/**
	 * Reads a private field of the screen by name. The caller's target type fixes T, so a wrong
	 * type fails with a ClassCastException at the call site.
	 */
	private <T> T field(String name) {
		return ReflectionHelpers.getField(screen, name);
	}

	private CaptureThread waitFrames(int frames) throws Exception {
		CaptureThread thread = screen.getCaptureThread();
		// Goes through StartViewTest.waitUntil, so it gives up after 15 s.
		StartViewTest.waitUntil(() -> thread.capturedFrames >= frames);
		return thread;
	}

	private static void pass(long millis) throws Exception {
		// Keeps the main looper running for millis while the capture goes on, sleeping 20 ms
		// between idles.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; idle())
			Thread.sleep(20);
	}

	private File frame(int number, String type) {
		CaptureThread thread = screen.getCaptureThread();
		// Project 7, frame 3 and ".jpg" give Proj7_img00000003.jpg; the fixed run of zeros fits
		// frame numbers 1 to 9 only.
		return new File(thread.projectDir, "Proj" + thread.projectUri.getLastPathSegment() + "_img0000000" + number + type);
	}

	private PopupMenu more() {
		tap(R.id.capturemenu_forthitem);
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private void chooseRaw(PopupMenu menu) {
		// Calls the popup's listener directly with the RAW item, as choosing it in the shown menu
		// would.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_capture_raw));
	}

	/** Settings, Use Camera2, enabled: New capture opens Capture2View, which previews, builds its menu and zooms. */
	@Test
	public void settingCamera2OpensCapture2WhichPreviewsAndZoomsTheCropRegion() {
		StartView home = Robolectric.buildActivity(StartView.class).setup().get();
		home.findViewById(R.id.btn_settings).performClick();
		SettingsView settings = Robolectric.buildActivity(SettingsView.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = (ListView) settings.findViewById(R.id.settings_list);
		// Scans the settings rows, each a String[] whose first entry is the key, for use_camera2.
		// The next check requires the row before it to be the compatibility row.
		int row = 0;
		while (!((String[]) list.getAdapter().getItem(row))[0].equals("use_camera2"))
			row++;
		assertEquals("compatibility", ((String[]) list.getAdapter().getItem(row - 1))[0]);
		list.performItemClick(null, row, row);
		// Item 0 of the choice dialog stores "enabled".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("enabled", SettingsHelper.getSetting(ctx, "use_camera2"));
		home.findViewById(R.id.btn_newcapture).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Capture2View.class.getName(), intent.getComponent().getClassName());
		open(intent);

		assertTrue(Capture2View.getInstance() == screen);
		assertTrue(screen.isPreviewing());
		assertTrue(screen.getCaptureMenu().getParent() == screen.getContentView());
		assertEquals("Capture", label(R.id.capturemenu_firstitem));
		assertEquals("480P", label(R.id.capturemenu_thirditem));

		long now = SystemClock.uptimeMillis();
		// A touch down at x = 5 on the zoom bar sets the crop region asserted next. It also raises
		// the bar's drawable to level 10000, the top of a Drawable's 0 to 10000 level range.
		screen.mZoomBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 0, 0));
		assertEquals(new Rect(972, 729, 1620, 1215), field("cropRegion"));
		assertEquals(10000, ((ImageView) screen.mZoomBar).getDrawable().getLevel());
	}

	/** A capture at 720p saves numbered frames; pause holds; the frames limit stops it and opens the project. */
	@Test
	public void captureSavesFramesPausesAndTheFramesLimitStopsIt() throws Exception {
		set("resolution", "720p");
		set("limitmode", "frames");
		set("limitvalue", "5");
		open();
		tap(R.id.capturemenu_firstitem);

		ImageReader reader = field("imageReader");
		assertEquals(ImageFormat.JPEG, reader.getImageFormat());
		assertEquals(CaptureThread.CAMERA_ORIENTATION.CAMERA_ORIENTATION_BACK_90, CaptureThread.CAPTURE_ORIENTATION);
		CaptureThread thread = waitFrames(3);
		for (int i = 1; i <= 3; i++) {
			BitmapFactory.Options size = new BitmapFactory.Options();
			size.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(frame(i, ".jpg").getPath(), size);
			// The check compares width times height, so it holds whether the frame is saved
			// landscape or portrait: 1280×720 and 720×1280 both give 921,600.
			assertEquals(1280 * 720, size.outWidth * size.outHeight);
		}
		assertEquals("Stop", label(R.id.capturemenu_fifthitem));

		tap(R.id.capturemenu_firstitem);
		assertTrue(thread.isPaused);
		assertEquals("Capture", label(R.id.capturemenu_firstitem));
		// After the pause, 1.5 s lets any save already under way land. The count taken then must
		// not change over the next 1.5 s, and the info line starts with it followed by F.
		pass(1500);
		int paused = thread.capturedFrames;
		assertTrue(screen.getInfoView().getText().toString().startsWith(paused + "F"));
		pass(1500);
		assertEquals(paused, thread.capturedFrames);
		tap(R.id.capturemenu_firstitem);
		assertFalse(thread.isPaused);

		// With limitmode frames and limitvalue 5, the screen finishes by itself after the fifth
		// frame. It frees the camera and the image reader and opens the project, passing its id as
		// "_id".
		StartViewTest.waitUntil(() -> screen.isFinishing());
		assertEquals(5, thread.capturedFrames);
		assertNull(field("cameraDevice"));
		assertNull(field("imageReader"));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProjectView.class.getName(), next.getComponent().getClassName());
		assertEquals(thread.projectUri.getLastPathSegment(), next.getStringExtra("_id"));
	}

	/** More toggles RAW; the label and title follow, DNG frames hold the RAW samples, stop says export. */
	@Test
	public void moreMenuTogglesRawForDngFramesAndExportMessage() throws Exception {
		open();
		PopupMenu menu = more();
		assertEquals("Enable RAW", menu.getMenu().findItem(R.id.menu_capture_raw).getTitle().toString());
		chooseRaw(menu);
		assertTrue(CaptureHelpers.USE_RAW_SENSOR);
		assertEquals("RAW", label(R.id.capturemenu_thirditem));
		assertEquals("Disable RAW", more().getMenu().findItem(R.id.menu_capture_raw).getTitle().toString());

		tap(R.id.capturemenu_firstitem);
		ImageReader reader = field("imageReader");
		assertEquals(ImageFormat.RAW_SENSOR, reader.getImageFormat());
		waitFrames(2);
		// Choosing RAW again while capturing leaves it on.
		chooseRaw(more());
		assertTrue(CaptureHelpers.USE_RAW_SENSOR);

		// Stopping a RAW capture toasts the export message and opens no project.
		tap(R.id.capturemenu_fifthitem);
		assertTrue(screen.isFinishing());
		assertEquals("RAW capture completed, go to the projects list to export it !", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		for (int i = 1; i <= 2; i++) {
			// Each DNG is read as little-endian TIFF. The first int is the header, and the int at
			// byte 4 is the offset of the first IFD, whose 16-bit entry count is followed by
			// 12-byte entries.
			ByteBuffer dng = ByteBuffer.wrap(Files.readAllBytes(frame(i, ".dng").toPath())).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(0x002a4949, dng.getInt(0));
			Map<Integer, Integer> tags = new HashMap<Integer, Integer>();
			// Entry n starts at ifd + 2 + 12n, with its tag in the first two bytes and its value
			// at byte 8 of the entry, that is at ifd + 10 + 12n. Masking with 0xffff keeps tags
			// above 32767 positive.
			for (int ifd = dng.getInt(4), n = 0; n < dng.getShort(ifd); n++)
				tags.put(dng.getShort(ifd + 2 + n * 12) & 0xffff, dng.getInt(ifd + 10 + n * 12));
			// Tag 256 gives the width, 257 the height and 258 the bits per sample, while 279 gives
			// the byte count and 273 the offset of the pixel data. At 16 bits a 4000×3000 frame
			// takes 24,000,000 bytes, and an offset plus count equal to the file size puts that
			// data at the end of the file.
			assertEquals(reader.getWidth(), (int) tags.get(256));
			assertEquals(reader.getHeight(), (int) tags.get(257));
			assertEquals(16, (int) tags.get(258));
			assertEquals(reader.getWidth() * reader.getHeight() * 2, (int) tags.get(279));
			assertEquals(dng.capacity(), tags.get(273) + tags.get(279));
		}
	}

	/** The front camera, which has no RAW, refuses it. */
	@Test
	public void theFrontCameraRefusesRaw() {
		open();
		// Flipping switches to the front camera, which offers no RAW.
		screen.getCamFlip().performClick();
		idle();
		chooseRaw(more());
		assertFalse(CaptureHelpers.USE_RAW_SENSOR);
		assertEquals(ctx.getString(R.string.capture2_raw_unsupported), ShadowToast.getTextOfLatestToast());
		assertEquals("480P", label(R.id.capturemenu_thirditem));
	}

	/** Without a camera the screen says so and closes. */
	@Test
	public void withoutACameraTheScreenCloses() throws Exception {
		CameraManager cameras = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
		// Removes every camera, so the screen finds none when it opens.
		for (String id : cameras.getCameraIdList())
			shadowOf(cameras).removeCamera(id);
		open();
		assertTrue(screen.isFinishing());
		assertEquals(ctx.getString(R.string.capture2_no_camera), ShadowToast.getTextOfLatestToast());
	}

	/** A scheduled launch starts by itself; leaving pauses and frees the camera, coming back sets the still up again. */
	@Test
	public void scheduledLaunchStartsAndLeavingPausesThenReopensTheStill() throws Exception {
		set("backgroundmode", "disabled");
		long end = System.currentTimeMillis() + 60000;
		// A schedule-type intent with an end time one minute ahead makes the screen start
		// capturing on its own. With backgroundmode disabled, pausing the activity must pause the
		// capture and close the camera.
		open(new Intent(ctx, Capture2View.class).setType(CaptureView.SCHEDULE_TYPE).putExtra(ScheduleView.EXTRA_END_TIME, end));
		StartViewTest.waitUntil(() -> screen.getCaptureThread().isCapturing);
		CaptureThread thread = screen.getCaptureThread();
		assertEquals(end, screen.getEndScheduledTime());

		controller.pause();
		assertTrue(thread.isPaused);
		assertNull(field("cameraDevice"));
		// Resuming opens the camera again and rebuilds the image reader at the 480p size from
		// setUp, 640 pixels wide.
		controller.resume();
		idle();
		assertNotNull(field("cameraDevice"));
		assertEquals(640, ((ImageReader) field("imageReader")).getWidth());
		assertTrue(screen.isPreviewing());
	}
}
