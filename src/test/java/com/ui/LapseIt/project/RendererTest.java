package com.ui.LapseIt.project;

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
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.ui.LapseIt.providers.pro.ProjectsContentProvider;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RendererTest {
	// Codecs pass their input on, as the device's software codecs would hand encoded data
	private static final ShadowMediaCodec.CodecConfig PASS = new ShadowMediaCodec.CodecConfig(16384, 16384,
			(in, out) -> out.put(in));
	private Context context;
	private File dir;
	private Uri projectUri;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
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
			frames.put(new JSONObject().put("filename", f.getName()).put("filepath", f.getPath()).put("timestamp", 1000L * i));
		}
		ContentValues values = new ContentValues();
		values.put("title", "t");
		values.put("directory", dir.getPath());
		values.put("resolution", "480p");
		values.put("timestamp", 1L);
		values.put("framesinfo", frames.toString());
		values.put("renderedinfo", "[]");
		projectUri = context.getContentResolver().insert(ProjectsContentProvider.CONTENT_URI, values);
	}

	/** Opens the project as the projects list does and presses render; returns the closing message. */
	private String render(File soundtrack) throws Exception {
		Bundle extras = new Bundle();
		for (String column : new String[] {"_id", "timestamp", "directory", "resolution", "framesinfo", "renderedinfo"}) {
			Cursor cur = context.getContentResolver().query(projectUri, new String[] {column}, null, null, null);
			cur.moveToFirst();
			extras.putString(column, cur.getString(0));
			cur.close();
		}
		ProjectView view = Robolectric.buildActivity(ProjectView.class,
				new Intent(context, ProjectView.class).putExtras(extras)).setup().get();
		ProjectView.audioFile = soundtrack;
		view.findViewById(R.id.project_render).performClick();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, dialog.getMax());
		long end = System.currentTimeMillis() + 60000;
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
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

	private static void addEncoder(String name, MediaFormat format, int... colorFormats) {
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
						.setIsEncoder(true).setColorFormats(colorFormats).build())
				.build());
		ShadowMediaCodec.addEncoder(name, PASS);
	}

	@Test
	public void renderButtonWritesTheVideoWithItsSoundtrackAndRecordsIt() throws Exception {
		addEncoder("OMX.google.h264.encoder", MediaFormat.createVideoFormat("video/avc", 1920, 1080),
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		addEncoder("OMX.google.aac.encoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
		ShadowMediaCodec.addDecoder("audio/mpeg", PASS);
		File song = new File(context.getCacheDir(), "song.mp3");
		new FileOutputStream(song).close();
		byte[] pcm = new byte[8192];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) i;
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getAbsolutePath()),
				MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), pcm);
		long id = ContentUris.parseId(projectUri);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("renderfps_" + id, "12").commit();

		assertEquals(context.getString(R.string.render_done), render(song));

		JSONArray rendered = rendered();
		assertEquals(1, rendered.length());
		JSONObject video = rendered.getJSONObject(0);
		File mp4 = new File(video.getString("filepath"));
		assertEquals(dir.getAbsolutePath(), mp4.getParent());
		assertTrue(mp4.getName().endsWith(".mp4"));
		// The soundtrack's samples went through decoder, AAC encoder and muxer into the file
		assertTrue(mp4.length() >= pcm.length);
		assertEquals(id, video.getLong("_id"));
		assertEquals(12, video.getInt("framerate"));
		assertEquals(SettingsHelper.BITRATE_HIGH, video.getInt("quality"));
		BitmapFactory.Options thumb = new BitmapFactory.Options();
		thumb.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(video.getString("thumb"), thumb);
		assertEquals("image/jpeg", thumb.outMimeType);
		assertEquals(320, thumb.outWidth);
		assertEquals(240, thumb.outHeight);
	}

	@Test
	public void withoutAnEncoderTheRenderEndsWithAMessageAndRecordsNothing() throws Exception {
		// The device lists an AAC encoder but nothing that encodes H.264 from a surface
		addEncoder("OMX.google.aac.encoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
		addEncoder("OMX.some.h264.encoder", MediaFormat.createVideoFormat("video/avc", 1920, 1080),
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

		assertEquals(context.getString(R.string.render_noencoder), render(null));

		assertEquals(0, rendered().length());
		for (String name : dir.list())
			assertTrue(name, name.startsWith("img"));
	}
}
