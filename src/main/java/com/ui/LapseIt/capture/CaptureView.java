package com.ui.LapseIt.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ui.LapseIt.LapseItApplication;
import com.ui.LapseIt.capture.helpers.CaptureMenuMore;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

import java.io.ByteArrayOutputStream;

import ui.utils.OrientationUtils;
import ui.utils.ReflectionAPI_17;

/**
 * The capture screen on android.hardware.Camera: the preview, the capture menu
 * (CaptureMenuWidget) and the capture itself (CaptureThread). StartView's new-capture button opens
 * it; ProjectView opens it with the extra captureResumeId to continue a project; a scheduled alarm
 * opens it through StartView with the type LapseItSchedule and the end time in the extra
 * ScheduleView.EXTRA_END_TIME, and the capture then starts by itself.
 */
public class CaptureView extends Activity implements CaptureInterface, SurfaceHolder.Callback {
	public static final String SCHEDULE_TYPE = "LapseItSchedule";

	/**
	 * The camera in use, its facing and its mounting orientation in degrees, which CaptureThread
	 * reads to turn the frames.
	 */
	public static int CAPTURE_CAMERA_INDEX = 0;
	public static boolean CAPTURE_CAMERA_IS_FRONT_FACING = false;
	public static int CAPTURE_CAMERA_ORIENTATION = 0;
	/** From the "shutter" setting: the shutter callback (and sound) is used for every shot. */
	public static boolean shutterEnabled = false;
	/** Whether the user was told, since home was last shown, that a capture goes on in background. */
	public static boolean screenWarningShown = false;
	/** When set, CaptureThread refreshes the onion skin after every shot, not only manual ones. */
	public static boolean saveOnionDisk = false;
	/** Set while a capture goes on with the screen paused; the camera is then kept open. */
	public static boolean isBackgroundMode = false;

	private Camera mCamera;
	private Camera.Parameters mCameraParams;
	private boolean mPreviewing, mSurfaceReady, mCompatibleMode, mScheduled;
	private int mDisplayOrientation;
	private long mEndScheduledTime;

	private RelativeLayout mContentView;
	private SurfaceHolder mSurfaceHolder;
	private ImageView mOverlay;
	private TextView mInfoView, mCamFlip;
	private SeekBar mZoomBar;
	private CaptureThread mCaptureThread;
	private CaptureMenuWidget mCaptureMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.captureview);

		mContentView = (RelativeLayout) findViewById(R.id.capture_root);
		mOverlay = (ImageView) findViewById(R.id.capture_overlay);
		mInfoView = (TextView) findViewById(R.id.capture_info);
		mCamFlip = (TextView) findViewById(R.id.capture_flip);
		mZoomBar = (SeekBar) findViewById(R.id.zoom_seekbar);
		mSurfaceHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mScheduled = SCHEDULE_TYPE.equals(getIntent().getType());
		if (mScheduled)
			mEndScheduledTime = getIntent().getLongExtra(ScheduleView.EXTRA_END_TIME, 0);

		mCamFlip.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
		mCamFlip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCaptureThread.isCapturing)
					return;
				CAPTURE_CAMERA_INDEX = (CAPTURE_CAMERA_INDEX + 1) % Camera.getNumberOfCameras();
				releaseCamera();
				reconnectCamera();
			}
		});

		mZoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mCamera == null)
					return;
				try {
					Camera.Parameters params = mCamera.getParameters();
					params.setZoom(progress);
					mCamera.setParameters(params);
					mCameraParams = params;
				} catch (Exception e) {
					LapseItApplication.crashlyticsLogException(e);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// The menu reads the mode as it is built, before the camera opens.
		mCompatibleMode = SettingsHelper.getSetting(this, "compatibility").contentEquals("enabled");
		mCaptureThread = new CaptureThread(this);
		mCaptureMenu = new CaptureMenuWidget(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isBackgroundMode = false;
		if (mCamera == null)
			reconnectCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCaptureThread.isCapturing && !isFinishing()
				&& !SettingsHelper.getSetting(this, "backgroundmode").contentEquals("disabled")) {
			// The capture goes on with the screen off or another app in front.
			isBackgroundMode = true;
			if (!screenWarningShown) {
				screenWarningShown = true;
				Toast.makeText(this, R.string.capture_background_warning, Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (mCaptureThread.isCapturing && !mCaptureThread.isPaused)
			mCaptureThread.pauseCaptureProcess();
		releaseCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the capture and timer loops if the screen goes away without stop.
		mCaptureThread.isCapturing = false;
		releaseCamera();
		isBackgroundMode = false;
	}

	@Override
	public void onBackPressed() {
		// As the fifth item: cancels before the capture starts, stops it afterwards.
		mCaptureThread.stopCaptureProcess();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.capturemenu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		CaptureMenuMore.populateMoreMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return CaptureMenuMore.optionsItemSelected(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the camera CAPTURE_CAMERA_INDEX, applies the settings (all but compatibility mode
	 * through setupCamera) and starts the preview once the surface exists.
	 */
	@Override
	public void reconnectCamera() {
		mCompatibleMode = SettingsHelper.getSetting(this, "compatibility").contentEquals("enabled");
		try {
			if (CAPTURE_CAMERA_INDEX >= Camera.getNumberOfCameras())
				CAPTURE_CAMERA_INDEX = 0;
			mCamera = Camera.open(CAPTURE_CAMERA_INDEX);
		} catch (RuntimeException e) {
			LapseItApplication.crashlyticsLogException(e);
			Toast.makeText(this, R.string.capture_camera_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(CAPTURE_CAMERA_INDEX, info);
		CAPTURE_CAMERA_IS_FRONT_FACING = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		CAPTURE_CAMERA_ORIENTATION = info.orientation;

		// The preview is turned by the mounting orientation against the display rotation; a front
		// camera is mirrored.
		int degrees = OrientationUtils.getRotationReflection(getWindowManager().getDefaultDisplay()) * 90;
		if (CAPTURE_CAMERA_IS_FRONT_FACING)
			mDisplayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
		else
			mDisplayOrientation = (info.orientation - degrees + 360) % 360;

		mCamera.setErrorCallback(mErrorCallback);
		try {
			mCamera.setDisplayOrientation(mDisplayOrientation);
			CaptureParams.cameraDefaultFocusMode = mCamera.getParameters().getFocusMode();
			if (!mCompatibleMode) {
				setupCamera();
				// A reconnect during a capture keeps the zoom it had.
				if (mCaptureThread.isCapturing && mCameraParams != null) {
					Camera.Parameters params = mCamera.getParameters();
					params.setZoom(mCameraParams.getZoom());
					mCamera.setParameters(params);
				}
			}
		} catch (Exception e) {
			LapseItApplication.crashlyticsLogException(e);
		}

		shutterEnabled = SettingsHelper.getSetting(this, "shutter").contentEquals("enabled");
		if (Build.VERSION.SDK_INT >= 17)
			ReflectionAPI_17.toggleShutterSoundEnabled(mCamera, CAPTURE_CAMERA_INDEX, shutterEnabled);

		// The zoom bar shows where the camera zooms; a running capture keeps it hidden.
		Camera.Parameters params = mCamera.getParameters();
		if (!mCaptureThread.isCapturing) {
			mZoomBar.setVisibility(params.isZoomSupported() ? View.VISIBLE : View.GONE);
			if (params.isZoomSupported()) {
				mZoomBar.setMax(params.getMaxZoom());
				mZoomBar.setProgress(params.getZoom());
			}
		}

		startPreview();
	}

	/**
	 * Applies the resolution and focus settings to the camera; the preview must be stopped.
	 */
	@Override
	public void setupCamera() {
		if (mCamera == null)
			return;
		try {
			Camera.Parameters params = mCamera.getParameters();
			Camera.Size picture = CaptureParams.getPictureSize(params, SettingsHelper.getSetting(this, "resolution"));
			if (picture != null) {
				params.setPictureSize(picture.width, picture.height);
				Camera.Size preview = CaptureParams.getPreviewSize(params, picture);
				if (preview != null)
					params.setPreviewSize(preview.width, preview.height);
			}
			params.setJpegQuality(100);
			CaptureParams.applyFocusMode(this, params);
			mCamera.setParameters(params);
		} catch (Exception e) {
			LapseItApplication.crashlyticsLogException(e);
		}
	}

	private void startPreview() {
		if (mCamera == null || !mSurfaceReady || mPreviewing)
			return;
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
			mCamera.startPreview();
			mPreviewing = true;
		} catch (Exception e) {
			LapseItApplication.crashlyticsLogException(e);
			Toast.makeText(this, R.string.capture_camera_error, Toast.LENGTH_LONG).show();
			return;
		}

		// A scheduled capture starts as a tap on the first item does, once the camera previews.
		if (mScheduled) {
			mScheduled = false;
			if (!mCaptureMenu.isShowing)
				mCaptureMenu.showMenuAnimation();
			mCaptureMenu.firstItem.performClick();
		}
	}

	@Override
	public void releaseCamera() {
		if (mCamera == null)
			return;
		try {
			if (mPreviewing)
				mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
		} catch (Exception e) {
			LapseItApplication.crashlyticsLogException(e);
		}
		mCamera = null;
		mPreviewing = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
	}

	private Camera.ErrorCallback mErrorCallback = new Camera.ErrorCallback() {
		@Override
		public void onError(int error, Camera camera) {
			// The camera service restarted: the camera must be opened again.
			if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
				mCamera = null;
				mPreviewing = false;
				reconnectCamera();
			}
		}
	};

	/**
	 * The onion skin: the preview frame after a shot is shown over the live preview, at the
	 * "onionskin" opacity in percent, so that the next shot can be lined up with it.
	 */
	private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			try {
				Camera.Parameters params = camera.getParameters();
				Camera.Size size = params.getPreviewSize();
				YuvImage frame = new YuvImage(data, params.getPreviewFormat(), size.width, size.height, null);
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				frame.compressToJpeg(new Rect(0, 0, size.width, size.height), 80, jpeg);
				Bitmap onion = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
				Matrix turn = new Matrix();
				turn.postRotate(mDisplayOrientation);
				mOverlay.setImageBitmap(Bitmap.createBitmap(onion, 0, 0, onion.getWidth(), onion.getHeight(), turn, true));
				mOverlay.setAlpha(Integer.parseInt(SettingsHelper.getSetting(CaptureView.this, "onionskin")) / 100f);
			} catch (Exception e) {
				LapseItApplication.crashlyticsLogException(e);
			}
		}
	};

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public View getCamFlip() {
		return mCamFlip;
	}

	@Override
	public CaptureMenuWidget getCaptureMenu() {
		return mCaptureMenu;
	}

	@Override
	public TextView getInfoView() {
		return mInfoView;
	}

	@Override
	public CaptureThread getCaptureThread() {
		return mCaptureThread;
	}

	@Override
	public Camera getCamera() {
		return mCamera;
	}

	@Override
	public boolean isCompatibleMode() {
		return mCompatibleMode;
	}

	@Override
	public View getZoomWidget() {
		return mZoomBar;
	}

	@Override
	public void setIsPreviewing(boolean previewing) {
		mPreviewing = previewing;
	}

	@Override
	public boolean isPreviewing() {
		return mPreviewing;
	}

	@Override
	public long getEndScheduledTime() {
		return mEndScheduledTime;
	}

	@Override
	public Rect getControllerSize() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
	}

	@Override
	public RelativeLayout getContentView() {
		return mContentView;
	}

	@Override
	public void setCurrentCameraParams(Camera.Parameters params) {
		mCameraParams = params;
	}

	@Override
	public Camera.PreviewCallback getPreviewCallback() {
		return mPreviewCallback;
	}

	@Override
	public Camera.ErrorCallback getErrorCallback() {
		return mErrorCallback;
	}

	@Override
	public View getCameraOverlay() {
		return mOverlay;
	}

	@Override
	public boolean usingCapture2() {
		return false;
	}
}
