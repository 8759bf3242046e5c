package com.ui.LapseIt.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ui.LapseIt.StartView;
import com.ui.LapseIt.capture.helpers.CaptureHelpers;
import com.ui.LapseIt.project.ProjectView;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Capture2ViewTest {
	static {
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
		CaptureView.CAPTURE_CAMERA_INDEX = 0;
		CaptureHelpers.USE_RAW_SENSOR = false;
		set("directory", tmp.getRoot().getPath());
		set("delay", "0");
		set("resolution", "480p");
		set("use_camera2", "enabled");
	}

	@After
	public void tearDown() {
		if (screen != null)
			screen.getCaptureThread().isCapturing = false;
	}

	private void set(String name, String value) {
		SettingsHelper.updateSetting(ctx, name, value);
	}

	/** A back camera mounted at 90 degrees, 4x digital zoom, RAW when asked. */
	private void addCamera(boolean raw) {
		CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = Shadow.extract(chars);
		shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
		shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
		shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
				raw ? new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW} : new int[0]);
		shadowOf((CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", chars);
	}

	/** Opens the screen and hands its TextureView a surface, as the window would. */
	private Capture2View open(Intent intent) {
		controller = Robolectric.buildActivity(Capture2View.class, intent).setup();
		screen = controller.get();
		TextureView preview = (TextureView) screen.getCameraOverlay();
		SurfaceTexture texture = new SurfaceTexture(false);
		preview.setSurfaceTexture(texture);
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 800);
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
		if (!screen.getCaptureMenu().isShowing)
			screen.getCameraOverlay().performClick();
		screen.findViewById(item).performClick();
		idle();
	}

	private String label(int item) {
		return ((TextView) screen.findViewById(item).findViewById(R.id.capturemenulabel)).getText().toString();
	}

	private <T> T field(String name) {
		return ReflectionHelpers.getField(screen, name);
	}

	private CaptureThread waitCapturing() throws InterruptedException {
		CaptureThread thread = screen.getCaptureThread();
		for (int i = 0; i < 750 && !thread.isCapturing; i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(thread.isCapturing);
		return thread;
	}

	private PopupMenu more() {
		tap(R.id.capturemenu_forthitem);
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private void chooseRaw(PopupMenu menu) {
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_capture_raw));
	}

	/** Job 1: home opens Capture2View, which opens the camera, previews, builds its menu and zooms. */
	@Test
	public void homeOpensCapture2WhichPreviewsAndZoomsTheCropRegion() {
		addCamera(false);
		StartView home = Robolectric.buildActivity(StartView.class).setup().get();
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
		screen.mZoomBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 0, 0));
		assertEquals(new Rect(1500, 1125, 2500, 1875), field("cropRegion"));
		assertEquals(10000, ((ImageView) screen.mZoomBar).getDrawable().getLevel());
	}

	/** Jobs 2 and 4: record sets up the still JPEG at the resolution; pause, continue, stop. */
	@Test
	public void recordPreparesStillCapturePausesContinuesAndStopClosesCamera() throws Exception {
		addCamera(false);
		open();
		tap(R.id.capturemenu_firstitem);

		ImageReader reader = field("imageReader");
		assertEquals(640, reader.getWidth());
		assertEquals(480, reader.getHeight());
		assertEquals(ImageFormat.JPEG, reader.getImageFormat());
		assertEquals(CaptureThread.CAMERA_ORIENTATION.CAMERA_ORIENTATION_BACK_90, CaptureThread.CAPTURE_ORIENTATION);
		assertTrue(screen.isPreviewing());
		CaptureThread thread = waitCapturing();
		assertEquals("Pause", label(R.id.capturemenu_firstitem));
		assertEquals("Stop", label(R.id.capturemenu_fifthitem));

		tap(R.id.capturemenu_firstitem);
		assertTrue(thread.isPaused);
		assertEquals("Capture", label(R.id.capturemenu_firstitem));
		tap(R.id.capturemenu_firstitem);
		assertFalse(thread.isPaused);

		tap(R.id.capturemenu_fifthitem);
		assertTrue(screen.isFinishing());
		assertNull(field("cameraDevice"));
		assertNull(field("imageReader"));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProjectView.class.getName(), next.getComponent().getClassName());
		assertEquals(thread.projectUri.getLastPathSegment(), next.getStringExtra("_id"));
	}

	/** Job 3: More toggles RAW; the label and title follow, the still is RAW, stop says export. */
	@Test
	public void moreMenuTogglesRawForRawStillsAndExportMessage() throws Exception {
		addCamera(true);
		open();
		PopupMenu menu = more();
		assertEquals("Enable RAW", menu.getMenu().findItem(R.id.menu_capture_raw).getTitle().toString());
		chooseRaw(menu);
		assertTrue(CaptureHelpers.USE_RAW_SENSOR);
		assertEquals("RAW", label(R.id.capturemenu_thirditem));
		assertEquals("Disable RAW", more().getMenu().findItem(R.id.menu_capture_raw).getTitle().toString());

		tap(R.id.capturemenu_firstitem);
		assertEquals(ImageFormat.RAW_SENSOR, ((ImageReader) field("imageReader")).getImageFormat());
		waitCapturing();
		chooseRaw(more());
		assertTrue(CaptureHelpers.USE_RAW_SENSOR);

		tap(R.id.capturemenu_fifthitem);
		assertTrue(screen.isFinishing());
		assertEquals("RAW capture completed, go to the projects list to export it !", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	/** Job 3: a camera without RAW refuses it. */
	@Test
	public void rawIsRefusedWhenTheCameraHasNone() {
		addCamera(false);
		open();
		chooseRaw(more());
		assertFalse(CaptureHelpers.USE_RAW_SENSOR);
		assertEquals(ctx.getString(R.string.capture2_raw_unsupported), ShadowToast.getTextOfLatestToast());
		assertEquals("480P", label(R.id.capturemenu_thirditem));
	}

	/** Job 4: a scheduled launch starts by itself; leaving pauses and frees the camera, coming back sets the still up again. */
	@Test
	public void scheduledLaunchStartsAndLeavingPausesThenReopensTheStill() throws Exception {
		addCamera(false);
		set("backgroundmode", "disabled");
		long end = System.currentTimeMillis() + 60000;
		open(new Intent(ctx, Capture2View.class).setType(CaptureView.SCHEDULE_TYPE).putExtra(ScheduleView.EXTRA_END_TIME, end));
		CaptureThread thread = waitCapturing();
		assertEquals(end, screen.getEndScheduledTime());

		controller.pause();
		assertTrue(thread.isPaused);
		assertNull(field("cameraDevice"));
		controller.resume();
		idle();
		assertNotNull(field("cameraDevice"));
		assertEquals(640, ((ImageReader) field("imageReader")).getWidth());
		assertTrue(screen.isPreviewing());
	}
}
