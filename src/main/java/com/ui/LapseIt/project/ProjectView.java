/*
 * Sets up the project screen from the row's _id, reads the row's framesinfo JSON into FrameModel
 * entries and hands them to ProjectPreview. Every control tap then goes through one click handler.
 * Much of the state is static and shared: the project id, soundtrack file and start, the preview
 * size and the square flag are read by Renderer and the preview. The soundtrack is dropped only
 * when a different project opens. Rotation and the soundtrack pick report back through callbacks,
 * after which the preview size is re-read or the soundtrack shown.
 */
package com.ui.LapseIt.project;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ui.LapseIt.capture.Capture2View;
import com.ui.LapseIt.capture.CaptureView;
import com.ui.LapseIt.providers.pro.ProjectsContentProvider;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.utils.GeneralUtils;
import ui.utils.RotateImageUtils;

/**
 * A project's frames: preview, playback options, trim, look, soundtrack, rotation, and from
 * here capture goes on or the video is rendered. Opened with the row's extras (_id, timestamp,
 * directory, resolution, framesinfo, renderedinfo); the frames are read from the row itself.
 */
public class ProjectView extends Activity {

	/**
	 * Id of the project opened last; onCreate compares the incoming _id with it to decide whether
	 * soundtrack, frame position and trim carry over.
	 */
	public static long currentProjectId = 0;
	/**
	 * Read in onCreate before the layout is set; when true the screen is locked to portrait.
	 */
	public static boolean forcePortrait = false;
	public static Uri audioUri;
	public static File audioFile;
	/**
	 * Where the soundtrack starts, in milliseconds into the track.
	 */
	public static float audioPosition = 0f;

	private static ProjectView projectView;
	/**
	 * Starts at 320x240 and is replaced by updatePreviewRect once a project with frames loads.
	 */
	private static Rect previewRect = new Rect(0, 0, 320, 240);
	private static boolean quadratic = false;

	private static final int SOUNDTRACK_REQUEST = 1;
	private static final int[] FRAME_RATES = { 1, 2, 5, 10, 12, 15, 20, 24, 25, 30, 60 };

	private JSONArray framesInfo = new JSONArray();
	private ArrayList<FrameModel> framesList = new ArrayList<FrameModel>();
	private ProjectPreview projectPreview;
	private TextView framesText;
	private Button fpsButton, loopButton, backwardsButton, squareButton;
	private View effectsScroll;
	private SoundTrackView soundTrackView;
	private ProgressDialog rotateDialog;

	public static ProjectView getProjectView() {
		return projectView;
	}

	/**
	 * The size frames are drawn at in the preview.
	 */
	public static Rect getPreviewRect() {
		return previewRect;
	}

	/**
	 * True when preview and render put the frames in a square.
	 */
	public static boolean getQuadratic() {
		return quadratic;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored statically so getProjectView returns the screen that is currently live.
		projectView = this;
		if (forcePortrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.projectview);

		// Reopening the project shown last keeps its frame, trim and soundtrack.
		long projectId = Long.parseLong(getIntent().getExtras().getString("_id"));
		boolean sameProject = projectId == currentProjectId;
		currentProjectId = projectId;
		// A different project drops the soundtrack picked for the previous one.
		if (!sameProject) {
			audioUri = null;
			audioFile = null;
			audioPosition = 0f;
		}

		String retainsCanvas = SettingsHelper.getSetting(this, "preview_retains_canvas");
		// Only the exact text "true" turns canvas retaining on; a missing setting counts as off.
		ProjectPreview.PREVIEW_RETAINS_CANVAS = retainsCanvas != null && retainsCanvas.contentEquals("true");

		projectPreview = ProjectPreview.setupInstance((ViewGroup) findViewById(R.id.project_root));

		framesText = (TextView) findViewById(R.id.project_frames);
		fpsButton = (Button) findViewById(R.id.project_fps);
		loopButton = (Button) findViewById(R.id.project_loop);
		backwardsButton = (Button) findViewById(R.id.project_backwards);
		squareButton = (Button) findViewById(R.id.project_square);
		effectsScroll = findViewById(R.id.project_effects_scroll);
		soundTrackView = (SoundTrackView) findViewById(R.id.project_soundtrack);

		int[] buttons = { R.id.project_play, R.id.project_fps, R.id.project_loop, R.id.project_backwards,
				R.id.project_trim_button, R.id.project_square, R.id.project_effects_button, R.id.project_sound_button,
				R.id.project_rotate, R.id.project_continue, R.id.project_render };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(controlsClickHandler);
		}

		fpsButton.setText(getString(R.string.project_fps_value, (int) ProjectPreview.PREVIEW_FPS));
		loopButton.setSelected(ProjectPreview.isLooping);
		squareButton.setSelected(quadratic);
		// This comes before loadFrames, so the buttons that loadFrames disables for an empty
		// project stay disabled.
		ProjectControls.toggleButtonStatus(true);

		loadFrames(sameProject);

		// A soundtrack kept from the same project is shown again without being picked.
		if (audioFile != null) {
			showSoundtrack();
		}
	}

	/**
	 * Reads the frames of the row and shows the first one, or the one shown last when
	 * keepPosition is set.
	 */
	private void loadFrames(boolean keepPosition) {
		// Both lists are reset first, so a missing row or malformed JSON leaves no frames instead
		// of the previous project's frames.
		framesInfo = new JSONArray();
		framesList.clear();
		Cursor cur = getContentResolver().query(ContentUris.withAppendedId(ProjectsContentProvider.CONTENT_URI,
				currentProjectId), new String[] { "framesinfo" }, null, null, null);
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					framesInfo = new JSONArray(cur.getString(0));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			cur.close();
		}
		for (int i = 0; i < framesInfo.length(); i++) {
			JSONObject frame = framesInfo.optJSONObject(i);
			// Entries that are not objects are skipped. Missing keys become empty strings through
			// optString.
			if (frame != null) {
				framesList.add(new FrameModel(frame.optString("filepath"), frame.optString("timestamp")));
			}
		}

		int count = framesList.size();
		TrimWidget.setFramesCount(count);
		if (keepPosition) {
			// Trim stays on only when the kept range is narrower than the whole project. With 10
			// frames, start 0 and end 9 turn it off, while start 2 keeps it on.
			TrimWidget.setTrimEnabled(TrimWidget.getStartFrame() > 0 || TrimWidget.getEndFrame() < count - 1);
		} else {
			TrimWidget.setTrimEnabled(false);
		}
		framesText.setText(count > 0 ? getString(R.string.project_frames_count, count)
				: getString(R.string.project_no_frames));
		int[] frameButtons = { R.id.project_play, R.id.project_trim_button, R.id.project_square, R.id.project_effects_button,
				R.id.project_rotate, R.id.project_render };
		for (int id : frameButtons) {
			// With no frames these stay disabled, while continue and sound remain usable.
			findViewById(id).setEnabled(count > 0);
		}

		if (count > 0) {
			updatePreviewRect();
			// The same project resumes at the preview's current frame, a new one at frame 0.
			// Backwards is applied after the list is set.
			projectPreview.setupPreview(framesList, keepPosition ? ProjectPreview.getCurrentFrame() : 0);
			ProjectPreview.setBackwards(backwardsButton.isSelected());
		}
	}

	/**
	 * The first frame's size, made smaller to fit the screen.
	 */
	private void updatePreviewRect() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is decoded, so outWidth and outHeight are filled without allocating
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(framesList.get(0).filepath, options);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// If the file can't be read the bounds stay non-positive, and a 4:3 box of the screen
		// width is used instead.
		int width = options.outWidth > 0 ? options.outWidth : metrics.widthPixels;
		int height = options.outHeight > 0 ? options.outHeight : metrics.widthPixels * 3 / 4;
		// The scale never exceeds 1, so small frames keep their size. A 1920x1080 frame on a
		// 1080x1920 screen gets min(0.5625, 1.78) = 0.5625 and becomes 1080x608.
		float scale = Math.min(1f, Math.min((float) metrics.widthPixels / width, (float) metrics.heightPixels / height));
		previewRect = new Rect(0, 0, Math.round(width * scale), Math.round(height * scale));
	}

	private View.OnClickListener controlsClickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.project_play:
				// A tap while playing pauses. A tap while stopped or paused switches the bar to
				// its playing state before playback starts.
				if (ProjectPreview.isPreviewning && !ProjectPreview.isPaused) {
					ProjectPreview.pausePreview();
				} else {
					ProjectControls.toggleButtonStatus(false);
					projectPreview.playPreview();
				}
				break;
			case R.id.project_fps:
				showFrameRateDialog();
				break;
			case R.id.project_loop:
				loopButton.setSelected(!loopButton.isSelected());
				ProjectPreview.setLoop(loopButton.isSelected());
				break;
			case R.id.project_backwards:
				backwardsButton.setSelected(!backwardsButton.isSelected());
				ProjectPreview.setBackwards(backwardsButton.isSelected());
				break;
			case R.id.project_trim_button:
				TrimWidget.setTrimEnabled(!TrimWidget.isTrimEnabled());
				break;
			case R.id.project_square:
				quadratic = !quadratic;
				squareButton.setSelected(quadratic);
				// Square only changes how frames are drawn, so the current frame is redrawn
				// instead of reloaded.
				ProjectPreview.redrawCurrentFrame();
				break;
			case R.id.project_effects_button:
				effectsScroll.setVisibility(effectsScroll.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				break;
			case R.id.project_sound_button:
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("audio/*");
				startActivityForResult(Intent.createChooser(pick, getString(R.string.project_soundtrack_pick)),
						SOUNDTRACK_REQUEST);
				break;
			case R.id.project_rotate:
				rotateFrames();
				break;
			case R.id.project_continue:
				continueCapture();
				break;
			case R.id.project_render:
				// Each tap makes a new Renderer, which collects the trimmed frames itself.
				new Renderer(ProjectView.this).render();
				break;
			default:
				break;
			}
		}
	};

	private void showFrameRateDialog() {
		String[] labels = new String[FRAME_RATES.length];
		// -1 leaves no item checked when the current rate, cut to an int, is not one of
		// FRAME_RATES.
		int checked = -1;
		for (int i = 0; i < FRAME_RATES.length; i++) {
			labels[i] = getString(R.string.project_fps_value, FRAME_RATES[i]);
			if (FRAME_RATES[i] == (int) ProjectPreview.PREVIEW_FPS) {
				checked = i;
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.project_fps_title)
				.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Stored as renderfps_<id>, which playback and render read.
						ProjectPreview.setFrameRate(FRAME_RATES[which]);
						// PREVIEW_FPS is set as well, so the button label and the checked item in
						// this dialog follow the choice.
						ProjectPreview.PREVIEW_FPS = FRAME_RATES[which];
						fpsButton.setText(getString(R.string.project_fps_value, FRAME_RATES[which]));
						dialog.dismiss();
					}
				}).show();
	}

	private void rotateFrames() {
		rotateDialog = new ProgressDialog(this);
		rotateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		rotateDialog.setMessage(getString(R.string.project_rotate_progress));
		rotateDialog.setCancelable(false);
		rotateDialog.setMax(framesInfo.length());
		rotateDialog.show();
		// The task works on the raw framesinfo entries and reports through rotateListener; the
		// dialog's maximum is their count.
		new RotateImageUtils(framesInfo, rotateListener).execute();
	}

	private RotateImageUtils.RotateImageListener rotateListener = new RotateImageUtils.RotateImageListener() {
		// Steps after the first come from the background thread.
		public void rotateImagesStep(final int currentStep, int totalSteps) {
			runOnUiThread(new Runnable() {
				public void run() {
					// The null check drops progress steps that run after rotateFinished has closed
					// the dialog.
					if (rotateDialog != null) {
						rotateDialog.setProgress(currentStep);
					}
				}
			});
		}

		public void rotateImagesSuccess() {
			rotateFinished();
		}

		public void rotateImagesFailed() {
			rotateFinished();
			GeneralUtils.createCenteredToast(ProjectView.this, getString(R.string.project_rotate_failed),
					Toast.LENGTH_LONG);
		}
	};

	private void rotateFinished() {
		rotateDialog.dismiss();
		rotateDialog = null;
		// The first frame's size is read again because rotation can change its width and height.
		updatePreviewRect();
		ProjectPreview.redrawCurrentFrame();
	}

	/**
	 * Opens the capture screen the use_camera2 setting names, adding frames to this project.
	 */
	private void continueCapture() {
		String useCamera2 = SettingsHelper.getSetting(this, "use_camera2");
		Intent i;
		// Camera2 is used only on API 21 or later and only when the setting reads "enabled";
		// otherwise the older capture screen opens.
		if (Build.VERSION.SDK_INT >= 21 && useCamera2 != null && useCamera2.contentEquals("enabled"))
			i = new Intent(this, Capture2View.class);
		else
			i = new Intent(this, CaptureView.class);
		i.putExtra("captureResumeId", String.valueOf(currentProjectId));
		startActivity(i);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result with no uri leaves the current soundtrack unchanged.
		if (requestCode == SOUNDTRACK_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
			setSoundtrack(data.getData());
		}
	}

	/**
	 * A file uri is used where it is, other content is copied to the cache first.
	 */
	private void setSoundtrack(Uri uri) {
		try {
			File file;
			if ("file".equals(uri.getScheme())) {
				file = new File(uri.getPath());
			} else {
				// Every copy goes to the same cache file, so a new pick overwrites the previous
				// copy.
				file = new File(getCacheDir(), "soundtrack");
				InputStream in = getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				in.close();
				out.close();
			}
			// A file uri that points to a missing path is rejected here, before any static state
			// changes.
			if (!file.exists()) {
				throw new IOException("No audio at " + uri);
			}
			audioUri = uri;
			audioFile = file;
			audioPosition = 0f;
			showSoundtrack();
		} catch (IOException e) {
			e.printStackTrace();
			GeneralUtils.createCenteredToast(this, getString(R.string.project_soundtrack_failed), Toast.LENGTH_LONG);
		}
	}

	private void showSoundtrack() {
		soundTrackView.setVisibility(View.VISIBLE);
		soundTrackView.setAudio(audioFile);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a running preview is paused, so a paused or stopped one is left alone.
		if (ProjectPreview.isPreviewning && !ProjectPreview.isPaused) {
			ProjectPreview.pausePreview();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops playback and frees the preview bitmap. projectView stays set, since a preview
		// thread still finishing posts through it.
		if (projectView == this) {
			// The check skips cleanup when a newer instance of this screen has already taken over
			// the shared preview.
			ProjectPreview.setFinished();
		}
		super.onDestroy();
	}
}
