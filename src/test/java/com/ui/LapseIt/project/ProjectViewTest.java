/*
 * Robolectric tests for the project preview screen, run with native graphics so real JPEG files
 * can be written, decoded and checked pixel by pixel. project() writes solid-colour 64x48 frames
 * and inserts a row through the pro provider. open() starts ProjectView with that row's id but an
 * empty framesinfo extra, so the frames it shows must be read from the row. Tests click controls,
 * idle or poll the main looper, and compare the preview's centre pixel with a tolerance. Playback,
 * trim, effect and flip state is held in statics, so reset() clears it before each test and
 * restore() turns ENFORCE_FPS back on.
 */
package com.ui.LapseIt.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ui.LapseIt.capture.Capture2View;
import com.ui.LapseIt.capture.CaptureView;
import com.ui.LapseIt.providers.pro.ProjectsContentProvider;
import com.ui.LapseItPro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ui.utils.ImageUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectViewTest {
	/**
	 * The frame colours; JPEG compression shifts them slightly, so tests compare with near()
	 * rather than equality.
	 */
	private static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE;
	private Context context;

	@Before
	public void reset() {
		context = RuntimeEnvironment.getApplication();
		// These statics survive from one test to the next in the same JVM; clearing them keeps a
		// test from starting on another test's frame, effect or soundtrack.
		ProjectView.currentProjectId = 0;
		ProjectView.forcePortrait = false;
		ProjectView.audioFile = null;
		ProjectPreview.currentFrame = 0;
		ProjectPreview.isLooping = false;
		// Off here; the fixed-rate playback test turns it on itself.
		ProjectPreview.ENFORCE_FPS = false;
		EffectsView.currentEffect = EffectsView.EFFECTS.NONE;
		ImageUtils.flipX = ImageUtils.flipY = ImageUtils.applyTimestamp = false;
	}

	@After
	public void restore() {
		// Leaves ENFORCE_FPS true after every test.
		ProjectPreview.ENFORCE_FPS = true;
	}

	/** Frames 64x48 of the given colours (a null colour lists a file that is missing), in a row made by the provider. */
	private long project(Integer... colours) throws Exception {
		File dir = new File(context.getFilesDir(), "p" + SystemClock.uptimeMillis());
		dir.mkdirs();
		JSONArray frames = new JSONArray();
		for (int i = 0; i < colours.length; i++) {
			File f = new File(dir, "img" + i + ".jpg");
			// A null colour writes no file but still lists the entry, so the project refers to a
			// frame that is missing.
			if (colours[i] != null) {
				Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
				b.eraseColor(colours[i]);
				FileOutputStream out = new FileOutputStream(f);
				b.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			}
			// Timestamps are 1000 ms apart: 0, 1000, 2000 for three frames.
			frames.put(new JSONObject().put("filename", f.getName()).put("filepath", f.getPath()).put("timestamp", 1000L * i));
		}
		ContentValues values = new ContentValues();
		values.put("title", "t");
		values.put("directory", dir.getPath());
		values.put("resolution", "240p");
		values.put("timestamp", 1L);
		values.put("framesinfo", frames.toString());
		values.put("renderedinfo", "[]");
		Uri uri = context.getContentResolver().insert(ProjectsContentProvider.CONTENT_URI, values);
		// The new row's id is the last segment of the uri the provider returns.
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** Opened as CaptureThread opens it: the row's extras with an empty framesinfo. */
	private ProjectView open(long id) {
		Bundle extras = new Bundle();
		extras.putString("_id", String.valueOf(id));
		extras.putString("timestamp", "1");
		extras.putString("directory", context.getFilesDir().getPath());
		extras.putString("resolution", "240p");
		extras.putString("framesinfo", "[]");
		extras.putString("renderedinfo", "[]");
		return Robolectric.buildActivity(ProjectView.class, new Intent(context, ProjectView.class).putExtras(extras))
				.setup().get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idles so the UI changes the click posts are applied before the caller checks views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap shown(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.previewimage)).getDrawable()).getBitmap();
	}

	private static int centre(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/**
	 * Each channel must differ by less than 30; for example, a decoded pixel of (250, 5, 3) counts
	 * as RED.
	 */
	private static boolean near(int colour, int expected) {
		return Math.abs(Color.red(colour) - Color.red(expected)) < 30 && Math.abs(Color.green(colour) - Color.green(expected)) < 30
				&& Math.abs(Color.blue(colour) - Color.blue(expected)) < 30;
	}

	/**
	 * Polls every 20 ms for up to 10 s, idling the main looper each round so that updates posted
	 * from the playback or rotate work show up, and fails with "timed out" if the condition never
	 * holds.
	 */
	private static void waitUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.call());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void opensOnFirstFrameWithCountAndProgress() throws Exception {
		ProjectView.forcePortrait = true;
		ProjectView view = open(project(RED, GREEN, BLUE));
		assertEquals("3 frames", text(view, R.id.project_frames));
		assertTrue(near(centre(shown(view)), RED));
		// Three frames give a progress range of 0 to 2, the last frame index, and playback starts
		// on frame 0.
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.previewprogress);
		assertEquals(0, progress.getProgress());
		assertEquals(2, progress.getMax());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, view.getRequestedOrientation());
	}

	@Test
	public void emptyProjectShowsNoFrames() throws Exception {
		ProjectView view = open(project());
		assertEquals(view.getString(R.string.project_no_frames), text(view, R.id.project_frames));
		// With no frames, play, square and effects are disabled and the preview has no image.
		for (int id : new int[] {R.id.project_play, R.id.project_square, R.id.project_effects_button})
			assertFalse(view.findViewById(id).isEnabled());
		assertNull(((ImageView) view.findViewById(R.id.previewimage)).getDrawable());
	}

	@Test
	public void reopeningKeepsTheFrameAndFallsBackToFirstWhenOutOfRange() throws Exception {
		long id = project(RED, GREEN, BLUE);
		// The same project id as before keeps the remembered frame, so index 2 shows BLUE.
		ProjectView.currentProjectId = id;
		ProjectPreview.currentFrame = 2;
		assertTrue(near(centre(shown(open(id))), BLUE));
		// Index 3 is past the last frame (0 to 2), so the view falls back to frame 0 and resets
		// progress.
		ProjectPreview.currentFrame = 3;
		ProjectView view = open(id);
		assertTrue(near(centre(shown(view)), RED));
		assertEquals(0, ((ProgressBar) view.findViewById(R.id.previewprogress)).getProgress());
	}

	@Test
	public void playsAtProjectRatePausesAndRunsBackwards() throws Exception {
		long id = project(RED, GREEN, BLUE);
		// The per-project key "renderfps_<id>" sets the preview rate, here 12 fps.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("renderfps_" + id, "12").commit();
		final ProjectView view = open(id);
		assertEquals(12f, ProjectPreview.PREVIEW_FPS, 0f);
		click(view, R.id.project_loop);
		assertTrue(ProjectPreview.isLooping);
		// While playing, the button reads "Pause" and render is disabled; a second click pauses
		// playback.
		click(view, R.id.project_play);
		assertEquals("Pause", text(view, R.id.project_play));
		assertFalse(view.findViewById(R.id.project_render).isEnabled());
		click(view, R.id.project_play);
		assertTrue(ProjectPreview.isPaused);
		assertEquals("Play", text(view, R.id.project_play));

		// Looping is switched off first so backwards playback stops by itself, ending on the first
		// frame.
		click(view, R.id.project_loop);
		click(view, R.id.project_backwards);
		assertTrue(ProjectPreview.isBackwards);
		click(view, R.id.project_play);
		waitUntil(() -> !ProjectPreview.isPreviewning && text(view, R.id.project_play).equals("Play"));
		// Backwards ends on the first frame
		assertTrue(near(centre(shown(view)), RED));
	}

	@Test
	public void fixedRatePlaybackGoesOnPastAMissingFrame() throws Exception {
		// With the fixed rate enforced at 4 fps and the middle file missing, playback must still
		// reach the last frame, BLUE.
		long id = project(RED, null, BLUE);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("renderfps_" + id, "4").commit();
		final ProjectView view = open(id);
		ProjectPreview.ENFORCE_FPS = true;
		click(view, R.id.project_play);
		waitUntil(() -> !ProjectPreview.isPreviewning && text(view, R.id.project_play).equals("Play"));
		assertTrue(near(centre(shown(view)), BLUE));
	}

	@Test
	public void newFrameRateIsStoredForTheProject() throws Exception {
		long id = project(RED, GREEN);
		ProjectView view = open(id);
		click(view, R.id.project_fps);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The test expects the eighth item of the rate dialog to mean 24 fps; it is stored as the
		// string "24" under the project's key and shown as "24 fps".
		shadowOf(dialog).clickOnItem(7);
		assertEquals("24", PreferenceManager.getDefaultSharedPreferences(context).getString("renderfps_" + id, null));
		assertEquals(24f, ProjectPreview.PREVIEW_FPS, 0f);
		assertEquals("24 fps", text(view, R.id.project_fps));
	}

	@Test
	public void trimBoundsPlaybackAndResets() throws Exception {
		final ProjectView view = open(project(RED, GREEN, BLUE));
		click(view, R.id.project_trim_button);
		assertEquals(View.VISIBLE, view.findViewById(R.id.project_trim).getVisibility());
		SeekBar start = (SeekBar) view.findViewById(R.id.project_trim_start);
		SeekBar end = (SeekBar) view.findViewById(R.id.project_trim_end);
		// Moving the end bar to 0 sets the end frame to 0; then the end goes to 1 and the start is
		// asked for 2.
		shadowOf(end).getOnSeekBarChangeListener().onProgressChanged(end, 0, true);
		assertEquals(0, TrimWidget.getEndFrame());
		shadowOf(end).getOnSeekBarChangeListener().onProgressChanged(end, 1, true);
		shadowOf(start).getOnSeekBarChangeListener().onProgressChanged(start, 2, true);
		// The start stops at the end
		assertEquals(1, TrimWidget.getStartFrame());
		assertEquals(1, TrimWidget.getEndFrame());

		// Playback within the trimmed range 1..1 ends on frame 1, GREEN.
		click(view, R.id.project_play);
		waitUntil(() -> !ProjectPreview.isPreviewning && text(view, R.id.project_play).equals("Play"));
		assertTrue(near(centre(shown(view)), GREEN));
		assertEquals(1, ProjectPreview.getCurrentFrame());

		// Closing the trim panel hides it and resets the range to the whole project, 0 to 2.
		click(view, R.id.project_trim_button);
		assertEquals(View.GONE, view.findViewById(R.id.project_trim).getVisibility());
		assertEquals(0, TrimWidget.getStartFrame());
		assertEquals(2, TrimWidget.getEndFrame());
	}

	@Test
	public void squareAndEffectChangeWhatIsDrawn() throws Exception {
		ProjectView view = open(project(RED));
		// Square mode makes the 64x48 frame 64x64, and a pixel near the top edge must have an
		// exact colour; the finally block turns square off again so the effect check below sees a
		// 48-pixel-high frame.
		click(view, R.id.project_square);
		try {
			Bitmap b = shown(view);
			assertEquals(64, b.getWidth());
			assertEquals(64, b.getHeight());
			assertEquals(-14342875, b.getPixel(32, 2));
		} finally {
			click(view, R.id.project_square);
		}
		click(view, R.id.project_effects_button);
		EffectsView effects = (EffectsView) view.findViewById(R.id.project_effects);
		// Effect buttons are children of EffectsView in enum order, so the GRAYSCALE ordinal picks
		// its button.
		effects.getChildAt(EffectsView.EFFECTS.GRAYSCALE.ordinal()).performClick();
		assertEquals(EffectsView.EFFECTS.GRAYSCALE, EffectsView.currentEffect);
		int c = centre(shown(view));
		assertEquals(Color.red(c), Color.green(c));
		assertEquals(Color.green(c), Color.blue(c));
		assertEquals(48, shown(view).getHeight());
	}

	@Test
	public void soundtrackIsPickedAndItsWaveformDrawn() throws Exception {
		// RendererTest builds a song file of 100 frames at level 96; its length is given in the
		// comment on the touch check below.
		File song = RendererTest.song(context, 100, 96);

		ProjectView view = open(project(RED));
		click(view, R.id.project_sound_button);
		Intent pick = shadowOf(view).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		// The pick result sets both the static audio uri and the audio file.
		shadowOf(view).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
		assertEquals(Uri.fromFile(song), ProjectView.audioUri);
		assertEquals(song, ProjectView.audioFile);

		final SoundTrackView track = (SoundTrackView) view.findViewById(R.id.project_soundtrack);
		assertEquals(View.VISIBLE, track.getVisibility());
		final Bitmap drawn = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
		// The waveform shows once the track is decoded: the frames' level, 96 of 128, spans 3/4 of the height
		waitUntil(() -> {
			// Lays out and draws the track at 100x40 on each poll until the waveform colour
			// appears; 3/4 of 40 is 30 rows, so y 6 is inside it and y 3 is not.
			track.layout(0, 0, 100, 40);
			track.draw(new Canvas(drawn));
			return drawn.getPixel(60, 6) == 0xFF33B5E5;
		});
		assertFalse(drawn.getPixel(60, 3) == 0xFF33B5E5);

		// x = 25 on a 100-pixel-wide track is a quarter of the way in: 2612 ms / 4 = 653 ms.
		track.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 25, 10, 0));
		// A quarter into the song's 2612 ms (100 frames of 1152 samples at 44.1 kHz)
		assertEquals(653f, ProjectView.audioPosition, 1f);
	}

	@Test
	public void rotateTurnsFramesAndReportsMissingOne() throws Exception {
		long id = project(RED, GREEN, null);
		final ProjectView view = open(id);
		// Rotating shows a progress dialog; the missing third frame leads to the failure toast
		// once it closes.
		click(view, R.id.project_rotate);
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		waitUntil(() -> !progress.isShowing());
		assertEquals(view.getString(R.string.project_rotate_failed), ShadowToast.getTextOfLatestToast());
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// Frame 1 was rotated on disk, 64x48 becoming 48x64, and the preview is now 64 pixels
		// high.
		BitmapFactory.decodeFile(ProjectPreview.getInstance().getFramesList().get(1).filepath, o);
		assertEquals(48, o.outWidth);
		assertEquals(64, o.outHeight);
		assertEquals(64, shown(view).getHeight());
	}

	@Test
	public void continueCaptureOpensTheChosenCaptureScreenWithTheProject() throws Exception {
		long id = project(RED);
		ProjectView view = open(id);
		// By default, continuing opens CaptureView with the project id as captureResumeId and
		// finishes this screen.
		click(view, R.id.project_continue);
		Intent next = shadowOf(view).getNextStartedActivity();
		assertEquals(CaptureView.class.getName(), next.getComponent().getClassName());
		assertEquals(String.valueOf(id), next.getStringExtra("captureResumeId"));
		assertTrue(view.isFinishing());

		// With "use_camera2" set to "enabled", the same button opens Capture2View instead.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("use_camera2", "enabled").commit();
		view = open(id);
		click(view, R.id.project_continue);
		assertEquals(Capture2View.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void previewRetainsCanvasFollowsTheSetting() throws Exception {
		long id = project(RED);
		open(id);
		// With no setting the preview keeps its canvas; the string "false" turns this off on the
		// next open.
		assertTrue(ProjectPreview.PREVIEW_RETAINS_CANVAS);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preview_retains_canvas", "false").commit();
		open(id);
		assertFalse(ProjectPreview.PREVIEW_RETAINS_CANVAS);
	}
}
