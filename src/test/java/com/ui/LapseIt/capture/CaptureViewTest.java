/*
 * Drives the capture activity under Robolectric with native graphics. Each test writes settings
 * first, builds the activity through open(), taps its menu items and then waits in real time while
 * frames are saved on the capture thread's executor and their results are posted back to the main
 * looper. Progress is read from fields of the capture thread and from the project's framesinfo
 * column through the content resolver. tearDown stops the capture and drains both the looper and
 * the saver executor, so late frame callbacks stay inside the test that produced them.
 */
package com.ui.LapseIt.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ui.LapseIt.StartView;
import com.ui.LapseIt.project.ProjectView;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lapseit.stubs.GalleryServer;
import lapseit.stubs.ShadowJpegCamera;

import org.json.JSONArray;
import org.junit.After;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureViewTest {
	static {
		// Runs once, when the class loads and before any test, so the activities built here can
		// already reach the server.
		GalleryServer.ensureStarted();
	}

	/**
	 * Each test gets its own output folder, which setUp writes to the "directory" setting and
	 * JUnit removes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Context ctx;
	/**
	 * Set by open() and read by every helper; a second open() in one test replaces it, so tearDown
	 * drains only the last activity.
	 */
	private CaptureView screen;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// This static field outlives each test in the same JVM, and the flip test leaves it at 1,
		// so it is put back to the first camera here.
		CaptureView.CAPTURE_CAMERA_INDEX = 0;
		// Static as well, so it is reset here rather than carried over from an earlier test.
		CaptureThread.FORCE_DEFAULT_FOLDER = false;
		set("directory", tmp.getRoot().getPath());
		set("delay", "0");
		set("interval", "100");
		set("timescale", "milliseconds");
		set("resolution", "720p");
	}

	@After
	public void tearDown() throws Exception {
		// Nothing needs draining when no activity was opened.
		if (screen == null)
			return;
		// Frames still being saved post to this test's looper, not the next one's.
		screen.getCaptureThread().isCapturing = false;
		// Waiting up to five seconds on an empty submitted task gives earlier saves on the
		// executor time to get through, and a second round covers a save that the first looper
		// idle only just queued.
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			screen.getCaptureThread().imageSaverExecutor.submit(new Runnable() {
				public void run() {
				}
			}).get(5, java.util.concurrent.TimeUnit.SECONDS);
		}
		// Delivers whatever the last saves posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A frame is saved well before the next is taken, so a stop lands on an exact count. */
	private void slowSmallFrames() {
		set("interval", "1");
		set("timescale", "seconds");
		set("resolution", "360p");
	}

	/**
	 * Tests call this before open() so that the activity starts with these values.
	 */
	private void set(String name, String value) {
		SettingsHelper.updateSetting(ctx, name, value);
	}

	/**
	 * setup() runs the activity through its start-up callbacks, the shadow camera's surfaces are
	 * then created on its view, and the looper idle lets posted preview start-up run before the
	 * test checks anything.
	 */
	private CaptureView open(Intent intent) {
		screen = Robolectric.buildActivity(CaptureView.class, intent).setup().get();
		ShadowJpegCamera.createSurfaces(screen.getContentView());
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private CaptureView open() {
		return open(new Intent(ctx, CaptureView.class));
	}

	/**
	 * Idling after the click lets handlers that the click posted run before the test asserts.
	 */
	private void tap(int item) {
		screen.findViewById(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on the preview shows the menu, which hides when a capture starts. */
	private void showMenu() {
		// The overlay is clicked only when the menu is hidden, so a call while the menu already
		// shows changes nothing.
		if (!screen.getCaptureMenu().isShowing)
			screen.getCameraOverlay().performClick();
	}

	private void choose(PopupMenu menu, int id) {
		// Calls the popup's listener directly with the item found by id, as a user's selection
		// would.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
	}

	private String label(int item) {
		// Each menu item is a layout whose label is the child TextView with the capturemenulabel
		// id.
		return ((TextView) screen.findViewById(item).findViewById(R.id.capturemenulabel)).getText().toString();
	}

	private static ShadowCamera camera(Camera camera) {
		return (ShadowCamera) Shadow.extract(camera);
	}

	/**
	 * Polls for up to 15 seconds, sleeping 20 ms and idling the main looper each round so that
	 * main-thread callbacks from background saves arrive; the final check means a success on the
	 * last moment still passes.
	 */
	private static void waitUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.call());
	}

	/**
	 * Unlike waitUntil, always waits the full period while keeping the looper drained, so it can
	 * show that nothing changes.
	 */
	private static void pass(long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Before a capture starts, projectUri is null and this counts as zero frames; otherwise it
	 * parses the framesinfo JSON text of the first row.
	 */
	private JSONArray frames() throws Exception {
		Uri uri = screen.getCaptureThread().projectUri;
		if (uri == null)
			return new JSONArray();
		Cursor c = ctx.getContentResolver().query(uri, new String[] {"framesinfo"}, null, null, null);
		c.moveToFirst();
		JSONArray frames = new JSONArray(c.getString(0));
		c.close();
		return frames;
	}

	/**
	 * For example, framesAtLeast(paused + 2) waits for two frames taken after a resume.
	 */
	private Callable<Boolean> framesAtLeast(final int n) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return frames().length() >= n;
			}
		};
	}

	private Callable<Boolean> finished() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		};
	}

	/**
	 * Tests compare this by identity to show that no new dialog appeared.
	 */
	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * getNextStartedActivity consumes the intent it returns, so this check can be made only once
	 * for each start; the project id is the last segment of projectUri.
	 */
	private void assertOpensProject() {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProjectView.class.getName(), next.getComponent().getClassName());
		assertEquals(String.valueOf(screen.getCaptureThread().projectUri.getLastPathSegment()), next.getStringExtra("_id"));
	}

	/** The screen StartView's new-capture button opens. */
	@Test
	public void homeButtonOpensPreviewMenuInfoFlipAndZoom() {
		// The intent that StartView's button starts is the one used to open capture, so it must
		// carry everything CaptureView needs.
		StartView home = Robolectric.buildActivity(StartView.class).setup().get();
		home.findViewById(R.id.btn_newcapture).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(CaptureView.class.getName(), intent.getComponent().getClassName());
		open(intent);

		assertTrue(camera(screen.getCamera()).isPreviewing());
		// The labels follow setUp's settings: interval 100 with timescale milliseconds reads
		// "Every 100 ms", and resolution 720p reads "720P".
		assertEquals("Capture", label(R.id.capturemenu_firstitem));
		assertEquals("Every 100 ms", label(R.id.capturemenu_seconditem));
		assertEquals("720P", label(R.id.capturemenu_thirditem));
		assertEquals("More", label(R.id.capturemenu_forthitem));
		assertEquals("Cancel", label(R.id.capturemenu_fifthitem));
		assertEquals(ctx.getString(R.string.capture_info_ready), screen.getInfoView().getText().toString());
		assertEquals(View.VISIBLE, screen.getCamFlip().getVisibility());

		SeekBar zoom = (SeekBar) screen.findViewById(R.id.zoom_seekbar);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		assertEquals(30, zoom.getMax());
		// Moving the seek bar must reach the camera's zoom parameter.
		zoom.setProgress(12);
		assertEquals(12, screen.getCamera().getParameters().getZoom());
	}

	/** Frames every interval into a new project; pause, continue, stop. */
	@Test
	public void captureSavesNumberedFramesPausesAndStops() throws Exception {
		set("interval", "1");
		set("timescale", "seconds");
		// A one-second interval means three frames take about three seconds.
		open();
		tap(R.id.capturemenu_firstitem);
		// framesinfo grows as a frame's file opens; capturedFrames once it is written.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen.getCaptureThread().capturedFrames >= 3;
			}
		});

		File dir = screen.getCaptureThread().projectDir;
		// The project folder is named as a four-digit year, then dot-separated two-digit fields,
		// an underscore, and three more dot-separated two-digit fields.
		assertTrue(dir.getName().matches("\\d{4}\\.\\d\\d\\.\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d"));
		assertTrue(new File(dir, ".nomedia").exists());
		String id = screen.getCaptureThread().projectUri.getLastPathSegment();
		for (int i = 1; i <= 3; i++) {
			BitmapFactory.Options size = new BitmapFactory.Options();
			size.inJustDecodeBounds = true;
			// Frame files are numbered from 1 and padded to eight digits; the "0000000" prefix
			// here holds only for frames 1 to 9.
			byte[] jpeg = Files.readAllBytes(new File(dir, "Proj" + id + "_img0000000" + i + ".jpg").toPath());
			BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
			// Checking the product accepts either orientation of 720 by 1280.
			assertEquals(720 * 1280, size.outWidth * size.outHeight);
		}
		// The info line shows the frame count and mm:ss, for example "3F • 00:03".
		assertTrue(screen.getInfoView().getText().toString().matches("\\d+F • \\d\\d:\\d\\d"));
		assertEquals("Stop", label(R.id.capturemenu_fifthitem));

		showMenu();
		// While capturing, the first item pauses instead of starting.
		tap(R.id.capturemenu_firstitem);
		assertTrue(screen.getCaptureThread().isPaused);
		long length = screen.getCaptureThread().captureLength;
		pass(1000);
		// Counting only after one second lets a frame that was already being saved at pause time
		// land first; the count must then hold for a further 1.5 seconds.
		int paused = frames().length();
		pass(1500);
		assertEquals(paused, frames().length());
		pass(1500);

		// The capture has been paused for about four seconds: 1000 + 1500 + 1500 ms.
		long resumed = System.currentTimeMillis();
		tap(R.id.capturemenu_firstitem);
		// At one frame per second, two new frames take about two seconds.
		waitUntil(framesAtLeast(paused + 2));
		// The four seconds paused are not capture time
		assertTrue(screen.getCaptureThread().captureLength - length < System.currentTimeMillis() - resumed + 2000);

		showMenu();
		// While capturing, the fifth item reads Stop; it finishes the activity and opens the
		// project.
		tap(R.id.capturemenu_fifthitem);
		assertTrue(screen.isFinishing());
		assertOpensProject();
	}

	/** Stop while a frame is being saved (held here past two seconds) keeps that frame. */
	@Test
	public void stopDuringASaveStillWritesTheFrame() throws Exception {
		slowSmallFrames();
		open();
		tap(R.id.capturemenu_firstitem);
		waitUntil(framesAtLeast(1));
		final CountDownLatch saving = new CountDownLatch(1), release = new CountDownLatch(1);
		// Output is discarded, but the first "Image size" log line blocks the thread that logs it
		// for up to ten seconds, which holds one frame's save partway through.
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				if (line.contains("Image size") && saving.getCount() > 0) {
					saving.countDown();
					try {
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		// The finally block always releases the held thread and restores the log stream, even when
		// a wait times out.
		int before = -1;
		try {
			waitUntil(() -> saving.getCount() == 0);
			// Read while the held frame is not yet counted.
			before = screen.getCaptureThread().capturedFrames;
			showMenu();
			tap(R.id.capturemenu_fifthitem);
			// Advances the looper's clock by two seconds, so work that the stop posts with a delay
			// runs while the save is still held.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		} finally {
			release.countDown();
			ShadowLog.stream = null;
		}
		// Returns once the released save and anything queued before this task have run.
		screen.getCaptureThread().imageSaverExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
		// Exactly one more frame: the held one, and none after the stop.
		assertEquals(before + 1, screen.getCaptureThread().capturedFrames);
		assertEquals(before + 1, frames().length());
	}

	/** Cancel before starting. */
	@Test
	public void cancelBeforeStartClosesCanceled() {
		open();
		// Before starting, the fifth item reads Cancel and ends the activity with RESULT_CANCELED.
		tap(R.id.capturemenu_fifthitem);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	/** The interval dialog, its floor and empty field, refusal while capturing, Manual. */
	@Test
	public void intervalDialogStoresFloorsAndManualTakesOneFramePerTap() throws Exception {
		open();
		tap(R.id.capturemenu_seconditem);
		((EditText) dialog().findViewById(R.id.timevalue)).setText("50");
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// 50 ms is below the floor and is stored as 100.
		assertEquals("100", SettingsHelper.getSetting(ctx, "interval"));
		assertEquals("Every 100 ms", label(R.id.capturemenu_seconditem));

		tap(R.id.capturemenu_seconditem);
		((EditText) dialog().findViewById(R.id.timevalue)).setText("");
		dialog().findViewById(R.id.radioseconds).performClick();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("1", SettingsHelper.getSetting(ctx, "interval"));
		assertEquals("seconds", SettingsHelper.getSetting(ctx, "timescale"));
		assertEquals("Every 1 s", label(R.id.capturemenu_seconditem));

		tap(R.id.capturemenu_seconditem);
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Manual", label(R.id.capturemenu_seconditem));

		// In Manual mode a tap takes one frame, and the wait of 1.5 seconds shows that no interval
		// frames follow.
		tap(R.id.capturemenu_firstitem);
		waitUntil(framesAtLeast(1));
		pass(1500);
		assertEquals(1, frames().length());

		AlertDialog before = dialog();
		tap(R.id.capturemenu_seconditem);
		assertEquals("Can't do that while capturing", ShadowToast.getTextOfLatestToast());
		// The refusal shows a toast and opens no new dialog.
		assertTrue(before == dialog());

		// Each further tap on the first item takes one more frame instead of pausing.
		tap(R.id.capturemenu_firstitem);
		waitUntil(framesAtLeast(2));
		pass(1500);
		assertEquals(2, frames().length());
	}

	/** The resolution dialog, and its refusals. */
	@Test
	public void resolutionDialogStoresAppliesAndRestartsPreview() throws Exception {
		open();
		tap(R.id.capturemenu_thirditem);
		dialog().findViewById(R.id.captureres_first).performClick();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("360p", SettingsHelper.getSetting(ctx, "resolution"));
		assertEquals("360P", label(R.id.capturemenu_thirditem));
		// The first choice is 360p, so the picture is 640 wide.
		assertEquals(640, screen.getCamera().getParameters().getPictureSize().width);
		assertTrue(camera(screen.getCamera()).isPreviewing());

		tap(R.id.capturemenu_firstitem);
		waitUntil(framesAtLeast(1));
		showMenu();
		tap(R.id.capturemenu_thirditem);
		assertEquals("Can't do that while capturing", ShadowToast.getTextOfLatestToast());
		// Stops the capture thread before the next open() replaces screen, because tearDown drains
		// only the last activity.
		screen.getCaptureThread().isCapturing = false;

		set("compatibility", "enabled");
		open();
		// With compatibility mode on, the resolution item reads "Compat." and refuses with a
		// toast.
		assertEquals("Compat.", label(R.id.capturemenu_thirditem));
		tap(R.id.capturemenu_thirditem);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("compatibility mode"));
	}

	/** More holds compatibility mode, shutter sound and focus mode, stored and applied. */
	@Test
	public void moreMenuStoresAndAppliesItsSettings() {
		open();
		tap(R.id.capturemenu_forthitem);
		PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals(5, more.getMenu().findItem(R.id.menu_capture_focus).getSubMenu().size());

		// Choosing shutter stores "enabled" and turns on the camera's shutter sound.
		choose(more, R.id.menu_capture_shutter);
		assertEquals("enabled", SettingsHelper.getSetting(ctx, "shutter"));
		assertTrue(camera(screen.getCamera()).isShutterSoundEnabled());

		choose(more, focusItem("fixed"));
		assertEquals("fixed", SettingsHelper.getSetting(ctx, "focusmode"));
		assertEquals("fixed", screen.getCamera().getParameters().getFocusMode());

		// Turning compatibility on also restarts the preview.
		choose(more, R.id.menu_capture_compat);
		assertEquals("enabled", SettingsHelper.getSetting(ctx, "compatibility"));
		assertTrue(screen.isCompatibleMode());
		assertEquals("Compat.", label(R.id.capturemenu_thirditem));
		assertTrue(camera(screen.getCamera()).isPreviewing());
	}

	/**
	 * Focus submenu ids are Menu.FIRST plus the row index in getDetailParams, whose second column
	 * holds the mode value; a mode in row 2 gives Menu.FIRST + 2, and -1 matches no item.
	 */
	private static int focusItem(String mode) {
		String[][] modes = SettingsHelper.getDetailParams("focusmode");
		for (int i = 0; i < modes.length; i++)
			if (modes[i][1].equals(mode))
				return android.view.Menu.FIRST + i;
		return -1;
	}

	/** Both limits stop the capture by themselves and open the project. */
	@Test
	public void framesAndTimerLimitsStopByThemselves() throws Exception {
		// With slow, small frames, a frame limit of 3 stops the capture on exactly three frames.
		slowSmallFrames();
		set("limitmode", "frames");
		set("limitvalue", "3");
		open();
		tap(R.id.capturemenu_firstitem);
		waitUntil(finished());
		assertEquals(3, frames().length());
		assertOpensProject();

		set("limitmode", "timer");
		set("limitvalue", "2");
		open();
		tap(R.id.capturemenu_firstitem);
		long start = System.currentTimeMillis();
		waitUntil(finished());
		// A timer limit of 2 means the capture runs for at least 2000 ms.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertOpensProject();
	}

	/** The flip button switches cameras. */
	@Test
	public void flipSwitchesBetweenCameras() {
		open();
		Camera back = screen.getCamera();
		// The old camera is released and camera 1 opens as front facing; the second flip goes back
		// to camera 0.
		screen.getCamFlip().performClick();
		assertTrue(camera(back).isReleased());
		assertEquals(1, CaptureView.CAPTURE_CAMERA_INDEX);
		assertTrue(CaptureView.CAPTURE_CAMERA_IS_FRONT_FACING);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(camera(screen.getCamera()).isPreviewing());
		screen.getCamFlip().performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertFalse(CaptureView.CAPTURE_CAMERA_IS_FRONT_FACING);
	}

	/** captureResumeId appends to the project, numbering after its frames. */
	@Test
	public void resumeAppendsAfterTheProjectsFrames() throws Exception {
		slowSmallFrames();
		set("limitmode", "frames");
		set("limitvalue", "2");
		open();
		tap(R.id.capturemenu_firstitem);
		waitUntil(finished());
		Uri project = screen.getCaptureThread().projectUri;
		File dir = screen.getCaptureThread().projectDir;

		set("limitvalue", "4");
		// The frame limit counts the project's total: two frames already exist, so two more bring
		// it to 4, and the new files continue the numbering.
		open(new Intent(ctx, CaptureView.class).putExtra("captureResumeId", project.getLastPathSegment()));
		tap(R.id.capturemenu_firstitem);
		waitUntil(finished());
		assertEquals(project, screen.getCaptureThread().projectUri);
		assertEquals(4, frames().length());
		assertTrue(new File(dir, "Proj" + project.getLastPathSegment() + "_img00000004.jpg").exists());
		// A single folder in the output directory shows that resuming created no second project.
		assertEquals(1, dir.getParentFile().list().length);
	}

	/** Scheduled start and end, through the alarm and StartView. */
	@Test
	public void scheduleAlarmOpensCaptureThatStartsAndEndsByItself() throws Exception {
		ScheduleView schedule = Robolectric.buildActivity(ScheduleView.class).setup().get();
		// With the default fields, setting the schedule registers one alarm in the future.
		schedule.findViewById(R.id.schedule_set).performClick();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(StartView.class.getName(), fired.getComponent().getClassName());
		// The end time is one hour (3600000 ms) after the trigger.
		assertEquals(3600000, fired.getLongExtra(ScheduleView.EXTRA_END_TIME, 0) - alarm.triggerAtTime);

		// Moving the end to 1.5 seconds from now lets the scheduled capture end quickly; StartView
		// turns this intent into a CaptureView start typed SCHEDULE_TYPE.
		fired.putExtra(ScheduleView.EXTRA_END_TIME, System.currentTimeMillis() + 1500);
		StartView home = Robolectric.buildActivity(StartView.class, fired).setup().get();
		Intent capture = shadowOf(home).getNextStartedActivity();
		assertEquals(CaptureView.class.getName(), capture.getComponent().getClassName());
		assertEquals(CaptureView.SCHEDULE_TYPE, capture.getType());

		// A scheduled capture starts without a tap and ends once the end time has passed.
		open(capture);
		waitUntil(framesAtLeast(1));
		waitUntil(finished());
		assertTrue(System.currentTimeMillis() > screen.getEndScheduledTime());
		assertOpensProject();
	}

	/** A frame that cannot be written shows the toast and the capture goes on. */
	@Test
	public void unwritableFrameShowsToastAndCaptureGoesOn() throws Exception {
		slowSmallFrames();
		open();
		tap(R.id.capturemenu_firstitem);
		waitUntil(framesAtLeast(1));
		// A plain file with the project folder's name makes the next frame's write fail.
		File dir = screen.getCaptureThread().projectDir, moved = new File(dir.getPath() + ".moved");
		assertTrue(dir.renameTo(moved));
		assertTrue(dir.createNewFile());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// Either toast text is accepted.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("(Invalid 'Output Folder'|This image could not be saved).*"));
		assertTrue(dir.delete());
		assertTrue(moved.renameTo(dir));
		int before = frames().length();
		// With the folder restored, the capture must go on and add two more frames.
		waitUntil(framesAtLeast(before + 2));
	}
}
