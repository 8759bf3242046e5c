/*
 * Runs one render as an AsyncTask. On the UI thread it collects the trimmed frames in played order
 * and shows a progress dialog. The background thread draws each frame with the current effect into
 * a reused bitmap and feeds it, along with the soundtrack, to RendererCodec. The result message
 * comes back to the UI thread as a toast. Size, frame rate and bit rate are fixed before encoding,
 * and the rendered row is added only after the loop ends without error.
 */
package com.ui.LapseIt.project;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.ui.LapseIt.LapseItApplication;
import com.ui.LapseIt.capture.CaptureThread;
import com.ui.LapseIt.providers.pro.ProjectsContentProvider;
import com.ui.LapseIt.providers.pro.ProjectsContentProvider.RENDERED_COLUMNS;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ui.utils.GeneralUtils;
import ui.utils.ImageUtils;

/**
 * Renders the project's trimmed frames, with its effect and soundtrack, to an mp4 in the project
 * folder through RendererCodec, and records it as a rendered video of the project.
 */
public class Renderer {
	// The colour around frames that don't fill the video, as in the preview
	static final int BACKGROUND_COLOR = -14342875;
	private static final int THUMB_WIDTH = 320;

	private ProjectView mProjectView;
	private Context mContext;
	private ProgressDialog mProgressDialog;
	/**
	 * Set by changeProcessingMix and cleared after each frame, so the mixing message is posted at
	 * most once per frame.
	 */
	private volatile boolean isMixing;

	public Renderer(ProjectView projectView) {
		mProjectView = projectView;
		mContext = projectView.getApplicationContext();
	}

	public void render() {
		new RenderTask().execute();
	}

	/**
	 * Called by RendererCodec while the soundtrack is being mixed up to the frames written.
	 */
	public void changeProcessingMix() {
		if (!isMixing) {
			isMixing = true;
			mProjectView.runOnUiThread(new Runnable() {
				public void run() {
					mProgressDialog.setMessage(mContext.getString(R.string.render_mixing));
				}
			});
		}
	}

	private class RenderTask extends AsyncTask<Void, Integer, Integer> {
		private ArrayList<FrameModel> frames = new ArrayList<FrameModel>();

		@Override
		protected void onPreExecute() {
			// Backwards takes the trimmed positions of the reversed list, as the preview plays them
			ArrayList<FrameModel> allFrames = ProjectPreview.getInstance().getPlayedFramesList();
			if (allFrames != null) {
				// The bound also stops at the list's end. A null or empty list leaves frames
				// empty, and the render ends with render_noframes.
				for (int i = TrimWidget.getStartFrame(); i <= TrimWidget.getEndFrame() && i < allFrames.size(); i++) {
					frames.add(allFrames.get(i));
				}
			}
			mProgressDialog = new ProgressDialog(mProjectView);
			mProgressDialog.setTitle(R.string.render_title);
			mProgressDialog.setMessage(mContext.getString(R.string.render_progress));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(frames.size());
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		/**
		 * Returns the message that ends the render.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			if (frames.isEmpty()) {
				return R.string.render_noframes;
			}
			Uri projectUri = ContentUris.withAppendedId(ProjectsContentProvider.CONTENT_URI, ProjectView.currentProjectId);
			Cursor cur = mContext.getContentResolver().query(projectUri, new String[] {"directory"}, null, null, null);
			cur.moveToFirst();
			File directory = new File(cur.getString(0));
			cur.close();
			// Named from the local time to the second; the thumbnail sits beside the video under
			// the same name.
			String name = "LapseIt_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			File videoFile = new File(directory, name + ".mp4");
			File thumbFile = new File(directory, name + "_thumb.jpg");

			// The video takes the size of the frames, the larger side squared when quadratic
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(frames.get(0).filepath, bounds);
			int width = bounds.outWidth;
			int height = bounds.outHeight;
			if (ProjectView.getQuadratic()) {
				// A 640x480 frame in square mode gives a 640x640 video.
				width = height = Math.max(width, height);
			}
			// Encoders take even sides only
			width -= width % 2;
			// For example, 1081x721 becomes 1080x720.
			height -= height % 2;
			int frameRate = readFrameRate();
			int bitRate = Integer.parseInt(SettingsHelper.getSetting(mContext, SettingsHelper.RENDER_PARAMS.QUALITY));

			RendererCodec codec = new RendererCodec();
			Bitmap canvasBitmap = null;
			try {
				if (!codec.initRender(videoFile, width, height, frameRate, bitRate, ProjectView.audioFile, (long) ProjectView.audioPosition)) {
					videoFile.delete();
					return R.string.render_noencoder;
				}
				try {
					for (int i = 0; i < frames.size(); i++) {
						FrameModel frame = frames.get(i);
						// Frames that fail to decode are left out of the video and of the progress
						// count.
						Bitmap source = ImageUtils.loadScaledBitmapFromFile(frame.filepath, width, height);
						if (source == null) {
							Log.e("trace", "Skipping unreadable frame " + frame.filepath);
							continue;
						}
						// The returned canvas is passed back in as the next frame's canvas
						// argument.
						canvasBitmap = ImageUtils.createScaledBitmapForSize(source, canvasBitmap, width, height,
								CaptureThread.CAMERA_ORIENTATION.CAMERA_ORIENTATION_NONE, EffectsView.currentEffect,
								frame.timestamp, BACKGROUND_COLOR, false, false, true);
						// The thumbnail comes only from the first frame drawn; failing to write it
						// fails the whole render.
						if (!thumbFile.exists()) {
							saveThumb(canvasBitmap, thumbFile);
						}
						codec.drawTextureFromFile(canvasBitmap, false, i == frames.size() - 1);
						// Audio is written after every frame, so the soundtrack keeps pace with
						// the frames written.
						codec.writeAudioTrack(Renderer.this);
						isMixing = false;
						publishProgress(i + 1);
					}
				} finally {
					codec.finishRender();
				}
			} catch (Throwable t) {
				// Any Throwable, out-of-memory errors included, is logged and reported as
				// render_failed, and no row is recorded.
				LapseItApplication.crashlyticsLogException(t);
				return R.string.render_failed;
			} finally {
				ImageUtils.checkBitmapAndRecycle(canvasBitmap);
			}

			ContentValues values = new ContentValues();
			values.put(RENDERED_COLUMNS._ID, ProjectView.currentProjectId);
			values.put(RENDERED_COLUMNS.FILENAME, videoFile.getName());
			values.put(RENDERED_COLUMNS.FILEPATH, videoFile.getAbsolutePath());
			values.put(RENDERED_COLUMNS.TIMESTAMP, System.currentTimeMillis());
			values.put(RENDERED_COLUMNS.FRAMERATE, frameRate);
			values.put(RENDERED_COLUMNS.QUALITY, bitRate);
			values.put(RENDERED_COLUMNS.THUMB, thumbFile.getAbsolutePath());
			ProjectsContentProvider.putRenderedVideo(mContext, projectUri, values);
			return R.string.render_done;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// This restores the render message after a mixing message set by changeProcessingMix.
			mProgressDialog.setMessage(mContext.getString(R.string.render_progress));
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Integer message) {
			mProgressDialog.dismiss();
			GeneralUtils.createCenteredToast(mProjectView, mContext.getString(message), Toast.LENGTH_LONG);
		}
	}

	/**
	 * The project's own frame rate, else the render setting.
	 */
	private int readFrameRate() {
		String fps = SettingsHelper.getSetting(mContext, SettingsHelper.RENDER_PARAMS.FPS);
		// A per-project value under the key with "_" and the project id appended overrides the
		// global setting; 29.97 rounds to 30.
		fps = PreferenceManager.getDefaultSharedPreferences(mContext).getString(SettingsHelper.RENDER_PARAMS.FPS + "_" + ProjectView.currentProjectId, fps);
		return Math.round(Float.parseFloat(fps));
	}

	private static void saveThumb(Bitmap frame, File thumbFile) throws IOException {
		// A 1280x720 canvas gives a 320x180 thumbnail.
		Bitmap thumb = Bitmap.createScaledBitmap(frame, THUMB_WIDTH, THUMB_WIDTH * frame.getHeight() / frame.getWidth(), true);
		FileOutputStream out = new FileOutputStream(thumbFile);
		try {
			thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} finally {
			out.close();
			thumb.recycle();
		}
	}
}
