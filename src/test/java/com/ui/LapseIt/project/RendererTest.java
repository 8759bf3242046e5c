/*
 * Robolectric tests that press the project screen's render button on a project row inserted
 * through the projects content provider. The tests check what reached the stubbed GPU
 * (`MediaDevice.Gpu.textures`), the bytes of the output file, the JSON written back to
 * `renderedinfo` and the thumbnail. `setUp` writes three coloured JPEG frames and the provider
 * row, and `open` rebuilds the extras the projects list would pass. The `render` helpers then
 * press the button and pump the main looper until a toast closes the run. The `mixingShown` field
 * is set inside that loop and read by the first test afterwards.
 */
package com.ui.LapseIt.project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ui.LapseIt.providers.pro.ProjectsContentProvider;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import lapseit.stubs.MediaDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RendererTest {
	private Context context;
	private File dir;
	private Uri projectUri;
	private boolean mixingShown;

	/** An MP3 as encoders write it: frames of 128 kbit/s, 44.1 kHz, joint stereo (417 bytes), each its number then level. */
	static File song(Context context, int frames, int level) throws IOException {
		// Zero frames gives an empty file; the rest of each frame, after its five header bytes,
		// stays at `level`.
		byte[] bytes = new byte[frames * 417];
		Arrays.fill(bytes, (byte) level);
		for (int i = 0; i < frames; i++)
			System.arraycopy(new byte[] {-1, -5, -112, 68, (byte) i}, 0, bytes, i * 417, 5);
		// The name is fixed, so a second call in the same test overwrites the first song.
		File song = new File(context.getCacheDir(), "song.mp3");
		Files.write(song.toPath(), bytes);
		return song;
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// These statics outlive a single activity, so each one is reset to keep one test's
		// soundtrack, direction or effect out of the next.
		ProjectView.currentProjectId = 0;
		ProjectView.audioFile = null;
		ProjectPreview.isBackwards = false;
		EffectsView.currentEffect = EffectsView.EFFECTS.NONE;

		// A project of three 64x48 frames, in a row made by the provider
		dir = new File(context.getFilesDir(), "p" + SystemClock.uptimeMillis());
		dir.mkdirs();
		JSONArray frames = new JSONArray();
		int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
		for (int i = 0; i < colours.length; i++) {
			File f = new File(dir, "img" + i + ".jpg");
			Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			b.eraseColor(colours[i]);
			FileOutputStream out = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			// Timestamps are 0, 1000 and 2000 ms, in the order red, green, blue.
			frames.put(new JSONObject().put("filename", f.getName()).put("filepath", f.getPath()).put("timestamp", 1000L * i));
		}
		ContentValues values = new ContentValues();
		values.put("title", "t");
		values.put("directory", dir.getPath());
		values.put("resolution", "480p");
		values.put("timestamp", 1L);
		values.put("framesinfo", frames.toString());
		// `renderedinfo` starts as an empty array, so its length after a render counts the videos
		// recorded.
		values.put("renderedinfo", "[]");
		projectUri = context.getContentResolver().insert(ProjectsContentProvider.CONTENT_URI, values);
	}

	/** Opens the project as the projects list does and presses render; returns the closing message. */
	private String render(File soundtrack) throws Exception {
		return render(open(), soundtrack, 3);
	}

	/**
	 * Each column is queried on its own and stored with `getString`, so `_id` and `timestamp`
	 * reach the activity as strings.
	 */
	private ProjectView open() {
		Bundle extras = new Bundle();
		for (String column : new String[] {"_id", "timestamp", "directory", "resolution", "framesinfo", "renderedinfo"}) {
			Cursor cur = context.getContentResolver().query(projectUri, new String[] {column}, null, null, null);
			cur.moveToFirst();
			extras.putString(column, cur.getString(0));
			cur.close();
		}
		// `setup()` takes the activity through create, start and resume, so its buttons are ready
		// to click.
		return Robolectric.buildActivity(ProjectView.class, new Intent(context, ProjectView.class).putExtras(extras)).setup().get();
	}

	/**
	 * `frames` is the progress maximum the dialog must show: 3 for the whole project, 2 after a
	 * trim.
	 */
	private String render(ProjectView view, File soundtrack, int frames) throws Exception {
		ProjectView.audioFile = soundtrack;
		view.findViewById(R.id.project_render).performClick();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(frames, dialog.getMax());
		// Wall-clock deadline of 60 s; if no toast comes by then, the loop stops and the dialog
		// check below fails.
		long end = System.currentTimeMillis() + 60000;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		// One task at a time, so that each message the dialog shows is seen
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
			// When the looper is idle, the short sleep gives background render work time to post
			// its next task.
			if (looper.isIdle())
				Thread.sleep(5);
			else
				looper.runOneTask();
			// Read after every single task, so a mixing message replaced by the next one is still
			// caught.
			mixingShown |= message.getText().toString().equals(context.getString(R.string.render_mixing));
		}
		assertTrue(!dialog.isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	private JSONArray rendered() throws Exception {
		Cursor cur = context.getContentResolver().query(projectUri, new String[] {"renderedinfo"}, null, null, null);
		cur.moveToFirst();
		JSONArray array = new JSONArray(cur.getString(0));
		cur.close();
		return array;
	}

	@Test
	public void renderButtonWritesTheVideoWithItsSoundtrackAndRecordsIt() throws Exception {
		File song = song(context, 100, 0);
		EffectsView.currentEffect = EffectsView.EFFECTS.NEGATIVE;
		long id = ContentUris.parseId(projectUri);
		// Frame rate is stored per project under `renderfps_` plus the row id; 12 fps over 3
		// frames gives the 250 ms below.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("renderfps_" + id, "12").commit();

		assertEquals(context.getString(R.string.render_done), render(song));
		assertTrue(mixingShown);
		// GL was handed the three frames in order, turned negative
		int[] drawn = {Color.CYAN, Color.MAGENTA, Color.YELLOW};
		assertEquals(3, MediaDevice.Gpu.textures.size());
		for (int i = 0; i < 3; i++)
			assertTrue(near(MediaDevice.Gpu.textures.get(i), drawn[i]));

		JSONArray rendered = rendered();
		assertEquals(1, rendered.length());
		JSONObject video = rendered.getJSONObject(0);
		File mp4 = new File(video.getString("filepath"));
		assertEquals(dir.getAbsolutePath(), mp4.getParent());
		assertTrue(mp4.getName().endsWith(".mp4"));
		// The muxer wrote the samples that reached it: through decoder and AAC encoder, the song's
		// frames up to the video's 250 ms (10 frames of 26 ms), and no video since GL draws nothing
		assertArrayEquals(Arrays.copyOf(Files.readAllBytes(song.toPath()), 10 * 417), Files.readAllBytes(mp4.toPath()));
		assertEquals(id, video.getLong("_id"));
		assertEquals(12, video.getInt("framerate"));
		// No quality preference was set, so the recorded quality is `SettingsHelper.BITRATE_HIGH`.
		assertEquals(SettingsHelper.BITRATE_HIGH, video.getInt("quality"));
		BitmapFactory.Options thumb = new BitmapFactory.Options();
		thumb.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(video.getString("thumb"), thumb);
		assertEquals("image/jpeg", thumb.outMimeType);
		// The thumbnail is 320x240, although the source frames are 64x48.
		assertEquals(320, thumb.outWidth);
		assertEquals(240, thumb.outHeight);
	}

	/**
	 * Compares the centre pixel only, allowing a summed channel difference under 30 for JPEG loss;
	 * e.g. (250,5,3) against red (255,0,0) gives 5+5+3 = 13, a match.
	 */
	private static boolean near(Bitmap b, int colour) {
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		return Math.abs(Color.red(c) - Color.red(colour)) + Math.abs(Color.green(c) - Color.green(colour))
				+ Math.abs(Color.blue(c) - Color.blue(colour)) < 30;
	}

	@Test
	public void backwardsWithTrimRendersTheFramesThePreviewShows() throws Exception {
		ProjectView view = open();
		view.findViewById(R.id.project_backwards).performClick();
		view.findViewById(R.id.project_trim_button).performClick();
		SeekBar end = (SeekBar) view.findViewById(R.id.project_trim_end);
		// Calling the listener directly moves the end handle to position 1, keeping the first two
		// reversed frames.
		shadowOf(end).getOnSeekBarChangeListener().onProgressChanged(end, 1, true);
		// Positions 0..1 of the reversed frames: blue, then green, which the end handle shows
		assertTrue(near(((BitmapDrawable) ((ImageView) view.findViewById(R.id.previewimage)).getDrawable()).getBitmap(), Color.GREEN));

		// No soundtrack here; the dialog maximum of 2 shows that the trim reached the renderer.
		assertEquals(context.getString(R.string.render_done), render(view, null, 2));
		assertEquals(2, MediaDevice.Gpu.textures.size());
		assertTrue(near(MediaDevice.Gpu.textures.get(0), Color.BLUE));
		assertTrue(near(MediaDevice.Gpu.textures.get(1), Color.GREEN));
	}

	@Test
	public void withoutAnEncoderTheRenderEndsWithAMessageAndRecordsNothing() throws Exception {
		// A device without the H.264 encoder: its other codecs stay listed
		MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
		ShadowMediaCodecList.reset();
		for (MediaCodecInfo codec : codecs)
			if (!codec.isEncoder() || !codec.getSupportedTypes()[0].equals("video/avc"))
				ShadowMediaCodecList.addCodec(codec);

		assertEquals(context.getString(R.string.render_noencoder), render(null));

		// No video is recorded, and the folder still holds only the `img` frames, so no partial
		// mp4 or thumbnail remains.
		assertEquals(0, rendered().length());
		for (String name : dir.list())
			assertTrue(name, name.startsWith("img"));
	}
}
