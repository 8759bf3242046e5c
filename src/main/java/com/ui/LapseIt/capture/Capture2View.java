/*
 * Runs a time-lapse capture screen on the camera2 API. Opening is asynchronous: reconnectCamera
 * asks CameraManager for a device, deviceCallback stores it and builds a session, and
 * sessionCallback starts the repeating preview and fires any shot queued meanwhile. CaptureThread
 * drives capture through CaptureInterface and Capture2Service: prepareCapture adds a still
 * ImageReader to the session, and takePicture2 posts a shot to the main looper. Each delivered
 * frame goes to CaptureThread as JPEG bytes or, for RAW, is paired with its capture result and
 * written as DNG on CaptureThread's saver executor.
 */
package com.ui.LapseIt.capture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ui.LapseIt.LapseItApplication;
import com.ui.LapseIt.capture.helpers.CaptureHelpers;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ui.utils.GeneralUtils;

/**
 * Capture screen on the camera2 API: a TextureView preview, a zoom bar that moves the crop region,
 * and still captures handed to CaptureThread (JPEG) or written as DNG (RAW). Camera callbacks run
 * on the main looper, so they never race each other.
 */
@TargetApi(21)
public class Capture2View extends Activity implements CaptureInterface, Capture2Service {

	/**
	 * The last created screen; onDestroy clears it only while it still points at that screen, so
	 * an older instance being destroyed leaves a newer one in place.
	 */
	private static Capture2View instance;

	/** Vertical zoom bar: touching it sets the zoom, top is the largest. */
	public View mZoomBar;

	private RelativeLayout contentView;
	private TextureView previewView;
	private View camFlip;
	private TextView infoView;
	private CaptureMenuWidget captureMenu;
	private CaptureThread captureThread;
	/**
	 * True only while a repeating preview request runs; shoot queues the shot instead of firing
	 * when it is false.
	 */
	private boolean isPreviewing;
	/**
	 * End of a scheduled session in epoch milliseconds; 0 means no end, and limitReached then
	 * ignores it.
	 */
	private long endScheduledTime;
	/**
	 * Cleared after the first configured session starts the capture, so later session rebuilds do
	 * not start it again.
	 */
	private boolean scheduledStart;

	private Handler cameraHandler;
	private CameraManager cameraManager;
	private CameraCharacteristics characteristics;
	private CameraDevice cameraDevice;
	/**
	 * Prevents a second openCamera while one is in flight, for example when onResume comes before
	 * onOpened.
	 */
	private boolean cameraOpening;
	private CameraCaptureSession captureSession;
	private CaptureRequest.Builder previewBuilder;
	/**
	 * Kept across session rebuilds and released only when the texture is destroyed, so
	 * prepareCapture's rebuild reuses it.
	 */
	private Surface previewSurface;
	private ImageReader imageReader;
	/**
	 * Null means the full sensor; set by the zoom bar and applied to preview and still requests
	 * alike through applyControls.
	 */
	private Rect cropRegion;
	/**
	 * Records a shot asked for while no session was ready; onConfigured fires it once the session
	 * comes up.
	 */
	private boolean shotPending;
	/**
	 * Clockwise degrees, 0, 90, 180 or 270, that turn a frame upright; set in prepareCapture and
	 * read when writing the DNG orientation tag.
	 */
	private int frameRotation;
	// A DNG needs both the RAW image and the capture result, which arrive in either order.
	private Image rawImage;
	private TotalCaptureResult rawResult;

	public static Capture2View getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Camera callbacks posted to the main looper run one at a time with UI events, which is
		// why the camera fields have no locking.
		cameraHandler = new Handler(Looper.getMainLooper());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.capture2view);

		contentView = (RelativeLayout) findViewById(R.id.capture2_layout);
		previewView = (TextureView) findViewById(R.id.capture2_preview);
		camFlip = findViewById(R.id.capture2_flip);
		infoView = (TextView) findViewById(R.id.capture2_info);
		mZoomBar = findViewById(R.id.capture2_zoombar);

		previewView.setSurfaceTextureListener(surfaceListener);
		// The legacy screen toggles the menu from its camera overlay; here the preview does it.
		previewView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				captureMenu.toggleMenuAnimation();
			}
		});
		camFlip.setOnClickListener(flipListener);
		mZoomBar.setOnTouchListener(zoomListener);

		scheduledStart = CaptureView.SCHEDULE_TYPE.equals(getIntent().getType());
		// A scheduled intent without the end extra gets 0, which means no end.
		if (scheduledStart)
			endScheduledTime = getIntent().getLongExtra(ScheduleView.EXTRA_END_TIME, 0);

		cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
		captureThread = new CaptureThread(this);
		captureMenu = new CaptureMenuWidget(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CaptureView.isBackgroundMode = false;
		// Opens the camera only when it is neither open nor being opened; a capture kept running
		// through onPause in background mode still holds its device, so resume then does nothing.
		if (cameraDevice == null && !cameraOpening)
			reconnectCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// As on CaptureView: the capture goes on in background unless that setting is disabled.
		if (captureThread.isCapturing && !isFinishing()
				&& !SettingsHelper.getSetting(this, "backgroundmode").contentEquals("disabled")) {
			// In background mode the method returns before releaseCamera, so the device and
			// session stay open and frames keep coming; the warning toast shows once per process
			// because the flag is static.
			CaptureView.isBackgroundMode = true;
			if (!CaptureView.screenWarningShown) {
				CaptureView.screenWarningShown = true;
				Toast.makeText(this, R.string.capture_background_warning, Toast.LENGTH_LONG).show();
			}
			return;
		}
		// Otherwise a running, unpaused capture is paused and the device closed; because
		// isCapturing stays true, onOpened later calls prepareCapture to rebuild the still reader.
		if (captureThread.isCapturing && !captureThread.isPaused)
			captureThread.pauseCaptureProcess();
		releaseCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the capture and timer loops if the screen goes away without stop.
		captureThread.isCapturing = false;
		releaseCamera();
		CaptureView.isBackgroundMode = false;
		// See the instance field: only this screen's own reference is cleared.
		if (instance == this)
			instance = null;
	}

	@Override
	public void onBackPressed() {
		// Back ends the capture as the stop item does (or cancels when none is running).
		captureThread.stopCaptureProcess();
	}

	/* ---- camera ---- */

	@Override
	public void reconnectCamera() {
		try {
			String[] ids = cameraManager.getCameraIdList();
			if (ids.length == 0) {
				GeneralUtils.createCenteredToast(this, getString(R.string.capture2_no_camera), Toast.LENGTH_LONG);
				finish();
				return;
			}
			// An index past the list wraps to the first camera: after a flip on a two-camera
			// device the index 2 becomes 0.
			if (CaptureView.CAPTURE_CAMERA_INDEX >= ids.length)
				CaptureView.CAPTURE_CAMERA_INDEX = 0;
			String cameraId = ids[CaptureView.CAPTURE_CAMERA_INDEX];
			characteristics = cameraManager.getCameraCharacteristics(cameraId);
			// The flip button appears only when there is more than one camera to switch to.
			camFlip.setVisibility(ids.length > 1 ? View.VISIBLE : View.GONE);
			// Set before openCamera and cleared by each device callback or by the catch below.
			cameraOpening = true;
			cameraManager.openCamera(cameraId, deviceCallback, cameraHandler);
		} catch (Exception e) {
			cameraOpening = false;
			cameraFailed(e);
		}
	}

	@Override
	public void releaseCamera() {
		releaseCaptureResources();
	}

	@Override
	public void releaseCaptureResources() {
		// Drops any queued shot and resets every camera field; each release is null-checked, so
		// calling it again closes nothing further.
		shotPending = false;
		setIsPreviewing(false);
		if (captureSession != null) {
			captureSession.close();
			captureSession = null;
		}
		if (cameraDevice != null) {
			cameraDevice.close();
			cameraDevice = null;
		}
		if (imageReader != null) {
			imageReader.close();
			imageReader = null;
		}
		rawImage = null;
		rawResult = null;
	}

	/** Restarts the preview session with the current targets. */
	@Override
	public void setupCamera() {
		createSession();
	}

	private void cameraFailed(Exception e) {
		LapseItApplication.crashlyticsLogException(e);
		e.printStackTrace();
		GeneralUtils.createCenteredToast(this, getString(R.string.capture_camera_error), Toast.LENGTH_LONG);
	}

	private CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice camera) {
			cameraOpening = false;
			// A device arriving after the screen began finishing is closed at once rather than
			// kept.
			if (isFinishing()) {
				camera.close();
				return;
			}
			cameraDevice = camera;
			// Back from a pause in the middle of a capture, the still reader is set up again.
			if (captureThread.isCapturing)
				prepareCapture();
			else
				createSession();
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			cameraOpening = false;
			camera.close();
			// Only the current device resets state; a stale device, such as one from before a
			// flip, is closed without touching the new one's fields.
			if (camera == cameraDevice)
				releaseCaptureResources();
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			// An error is handled as a disconnect and then reported with its error code.
			onDisconnected(camera);
			cameraFailed(new Exception("Camera error " + error));
		}
	};

	/** A session holds the preview and, once prepareCapture has run, the still reader. */
	private void createSession() {
		SurfaceTexture texture = previewView.getSurfaceTexture();
		// Without a device or a texture there is nothing to build; whichever of onOpened and
		// onSurfaceTextureAvailable comes second calls this again.
		if (cameraDevice == null || texture == null)
			return;
		try {
			if (captureSession != null) {
				captureSession.close();
				captureSession = null;
			}
			// Marks the preview stopped during the rebuild so a shot arriving meanwhile is queued
			// by shoot.
			setIsPreviewing(false);
			// Picks the preview size once per surface: 1920x1080 if offered, else the smallest
			// covering size, else the largest.
			if (previewSurface == null) {
				Size size = chooseSize(SurfaceTexture.class, 0, 1920, 1080);
				texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
				previewSurface = new Surface(texture);
			}
			List<Surface> targets = new ArrayList<Surface>();
			targets.add(previewSurface);
			// The still reader joins the session only after prepareCapture has created it.
			if (imageReader != null)
				targets.add(imageReader.getSurface());
			cameraDevice.createCaptureSession(targets, sessionCallback, cameraHandler);
		} catch (Exception e) {
			cameraFailed(e);
		}
	}

	private CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
		@Override
		public void onConfigured(CameraCaptureSession session) {
			// The device may have been released while the session was configuring; the session is
			// then discarded.
			if (cameraDevice == null) {
				session.close();
				return;
			}
			captureSession = session;
			try {
				previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
				previewBuilder.addTarget(previewSurface);
				applyControls(previewBuilder);
				session.setRepeatingRequest(previewBuilder.build(), null, cameraHandler);
				setIsPreviewing(true);
			} catch (Exception e) {
				cameraFailed(e);
				return;
			}
			// Fires a shot that arrived while the session was being built, now that the preview
			// runs.
			if (shotPending) {
				shotPending = false;
				shoot();
			}
			// A scheduled launch starts capturing as soon as the camera shows a picture.
			if (scheduledStart) {
				scheduledStart = false;
				// Shows the menu first if it is hidden, then clicks its first item.
				if (!captureMenu.isShowing)
					captureMenu.showMenuAnimation();
				captureMenu.firstItem.performClick();
			}
		}

		@Override
		public void onConfigureFailed(CameraCaptureSession session) {
			session.close();
			cameraFailed(new Exception("Capture session configuration failed"));
		}
	};

	private void applyControls(CaptureRequest.Builder builder) {
		// Continuous-picture autofocus is set only if the camera lists it; otherwise the
		// template's autofocus mode stays.
		int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
		if (afModes != null)
			for (int mode : afModes)
				if (mode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
					builder.set(CaptureRequest.CONTROL_AF_MODE, mode);
		builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
		if (cropRegion != null)
			builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
	}

	/**
	 * The output size of the camera closest to width x height: the exact one, else the smallest
	 * that covers it, else the largest. width 0 asks for the largest. Without a configuration map
	 * the asked size is used.
	 */
	private Size chooseSize(Class<?> target, int format, int width, int height) {
		StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		Size[] sizes = null;
		if (map != null)
			sizes = target != null ? map.getOutputSizes(target) : map.getOutputSizes(format);
		if (sizes == null || sizes.length == 0)
			return new Size(width > 0 ? width : 1920, height > 0 ? height : 1080);
		// Example: asked 1280x720 with outputs 4000x3000, 1920x1080 and 1280x960, there is no
		// exact match; all three cover it, and 1280x960 has the smallest area, so it is returned.
		Size largest = sizes[0], cover = null;
		for (Size s : sizes) {
			// Areas are computed as long so large sensor sizes multiply without int overflow.
			long area = (long) s.getWidth() * s.getHeight();
			if (area > (long) largest.getWidth() * largest.getHeight())
				largest = s;
			if (s.getWidth() == width && s.getHeight() == height)
				return s;
			if (s.getWidth() >= width && s.getHeight() >= height
					&& (cover == null || area < (long) cover.getWidth() * cover.getHeight()))
				cover = s;
		}
		// With width 0 every size covers, so the largest is returned instead of the smallest
		// cover.
		return (width > 0 && cover != null) ? cover : largest;
	}

	/** True when the open camera can deliver RAW_SENSOR frames. */
	public boolean supportsRaw() {
		// False before any camera has been opened.
		if (characteristics == null)
			return false;
		int[] caps = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
		if (caps != null)
			for (int cap : caps)
				if (cap == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW)
					return true;
		return false;
	}

	/* ---- zoom ---- */

	private View.OnTouchListener zoomListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touch y maps inversely: y=0 at the top gives fraction 1 and the bottom gives 0;
			// moves past the bar's ends are clamped in setZoom. Returning true keeps move events
			// coming.
			if (v.getHeight() > 0)
				setZoom(1f - event.getY() / v.getHeight());
			return true;
		}
	};

	/** fraction 0 is no zoom, 1 the camera's largest digital zoom, centred on the active array. */
	private void setZoom(float fraction) {
		Rect active = characteristics == null ? null : characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		Float maxZoom = characteristics == null ? null : characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
		// Cameras without digital zoom, with a maximum of 1 or less, keep their crop region.
		if (active == null || maxZoom == null || maxZoom <= 1f)
			return;
		fraction = Math.max(0f, Math.min(1f, fraction));
		// Example: maxZoom 4 and fraction 0.5 give zoom 2.5; a 4000x3000 active array then gives a
		// 1600x1200 crop at left 1200, top 900.
		float zoom = 1f + fraction * (maxZoom - 1f);
		int w = (int) (active.width() / zoom), h = (int) (active.height() / zoom);
		int left = (active.width() - w) / 2, top = (active.height() - h) / 2;
		cropRegion = new Rect(left, top, left + w, top + h);
		((ImageView) mZoomBar).setImageLevel((int) (fraction * 10000));
		// Only the preview request is updated here; stills pick up cropRegion through
		// applyControls on each shot.
		if (previewBuilder != null && captureSession != null) {
			previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
			try {
				captureSession.setRepeatingRequest(previewBuilder.build(), null, cameraHandler);
			} catch (Exception e) {
				LapseItApplication.crashlyticsLogException(e);
			}
		}
	}

	/* ---- flip ---- */

	private View.OnClickListener flipListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Flipping is refused while a capture runs, since it would close the device
			// mid-capture.
			if (captureThread.isCapturing)
				return;
			// Incremented without bound; reconnectCamera wraps it to 0 once it passes the camera
			// count.
			CaptureView.CAPTURE_CAMERA_INDEX++;
			// The zoom is reset because the crop region is in the old camera's sensor coordinates.
			cropRegion = null;
			((ImageView) mZoomBar).setImageLevel(0);
			releaseCamera();
			reconnectCamera();
		}
	};

	/* ---- still capture ---- */

	/** Called by CaptureThread when capture begins: a still reader at the "resolution" setting. */
	@Override
	public void prepareCapture() {
		// Nothing to prepare before a camera's characteristics are known.
		if (characteristics == null)
			return;
		int format;
		Size size;
		// RAW always uses the largest RAW_SENSOR size; the resolution setting applies only to
		// JPEG.
		if (CaptureHelpers.USE_RAW_SENSOR) {
			format = ImageFormat.RAW_SENSOR;
			size = chooseSize(null, format, 0, 0);
		} else {
			format = ImageFormat.JPEG;
			String resolution = SettingsHelper.getSetting(this, "resolution");
			// Each setting name maps to a target size for chooseSize; any other value, including
			// an unknown one, falls to 320x240.
			if (resolution.contentEquals("fullsensor"))
				size = chooseSize(null, format, 0, 0);
			else if (resolution.contentEquals("1080p"))
				size = chooseSize(null, format, 1920, 1080);
			else if (resolution.contentEquals("720p"))
				size = chooseSize(null, format, 1280, 720);
			else if (resolution.contentEquals("480p"))
				size = chooseSize(null, format, 640, 480);
			else if (resolution.contentEquals("360p"))
				size = chooseSize(null, format, 480, 360);
			else
				size = chooseSize(null, format, 320, 240);
		}
		if (imageReader != null)
			imageReader.close();
		// Two buffers let one image stay held, such as a RAW frame waiting for its result, while
		// the next arrives.
		imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), format, 2);
		imageReader.setOnImageAvailableListener(imageListener, cameraHandler);

		// Frames come in sensor orientation; the saver turns them upright by CAPTURE_ORIENTATION.
		Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
		Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
		// getRotation returns 0 to 3, so this gives 0, 90, 180 or 270 degrees.
		int display = getWindowManager().getDefaultDisplay().getRotation() * 90;
		boolean front = facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
		int s = sensor == null ? 0 : sensor;
		// Example: a back sensor at 90 on display 0 gives (90-0+360)%360 = 90; a front sensor at
		// 270 on display 90 gives (360-360%360)%360 = 0.
		frameRotation = front ? (360 - (s + display) % 360) % 360 : (s - display + 360) % 360;
		switch (frameRotation) {
		case 0:
			CaptureThread.CAPTURE_ORIENTATION = front ? CaptureThread.CAMERA_ORIENTATION.CAMERA_ORIENTATION_FRONT_0
					: CaptureThread.CAMERA_ORIENTATION.CAMERA_ORIENTATION_BACK_0;
			break;
		case 90:
			CaptureThread.CAPTURE_ORIENTATION = front ? CaptureThread.CAMERA_ORIENTATION.CAMERA_ORIENTATION_FRONT_90
					: CaptureThread.CAMERA_ORIENTATION.CAMERA_ORIENTATION_BACK_90;
			break;
		case 180:
			CaptureThread.CAPTURE_ORIENTATION = front ? CaptureThread.CAMERA_ORIENTATION.CAMERA_ORIENTATION_FRONT_180
					: CaptureThread.CAMERA_ORIENTATION.CAMERA_ORIENTATION_BACK_180;
			break;
		// Since the sensor orientation is a multiple of 90, only 270 reaches this branch, and
		// those frames get CAMERA_ORIENTATION_NONE.
		default:
			CaptureThread.CAPTURE_ORIENTATION = CaptureThread.CAMERA_ORIENTATION.CAMERA_ORIENTATION_NONE;
		}
		// Rebuilds the session with the new reader; the preview stops until onConfigured, and
		// shots meanwhile are queued.
		createSession();
	}

	/** Called on the capture thread; the shot is taken on the camera looper. */
	@Override
	public void takePicture2() {
		// Posting moves the shot onto the main looper, where the session fields are read and
		// changed by the camera callbacks.
		cameraHandler.post(new Runnable() {
			public void run() {
				shoot();
			}
		});
	}

	private void shoot() {
		// While the session is being (re)built the shot waits for onConfigured.
		if (captureSession == null || imageReader == null || !isPreviewing) {
			// A device, session and reader are all present once isPreviewing is true, since it is
			// set only in onConfigured after the session is stored.
			shotPending = true;
			return;
		}
		try {
			CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			builder.addTarget(imageReader.getSurface());
			applyControls(builder);
			captureSession.capture(builder.build(), stillCallback, cameraHandler);
		} catch (Exception e) {
			LapseItApplication.crashlyticsLogException(e);
			e.printStackTrace();
			// A shot that cannot be submitted produces no frame, so saveImageReady is set again
			// after one second to re-arm the capture loop.
			cameraHandler.postDelayed(rearm, 1000);
		}
	}

	private Runnable rearm = new Runnable() {
		public void run() {
			captureThread.saveImageReady = true;
		}
	};

	private CameraCaptureSession.CaptureCallback stillCallback = new CameraCaptureSession.CaptureCallback() {
		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
			// JPEG frames need no result: the image listener handles them alone.
			if (CaptureHelpers.USE_RAW_SENSOR) {
				rawResult = result;
				saveRawIfReady();
			}
		}

		@Override
		public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
			// A failed capture yields no frame, so the loop is re-armed after one second as for a
			// failed submit.
			rawResult = null;
			cameraHandler.postDelayed(rearm, 1000);
		}
	};

	private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {
			Image image;
			try {
				image = reader.acquireNextImage();
			} catch (Exception e) {
				LapseItApplication.crashlyticsLogException(e);
				return;
			}
			if (image == null)
				return;
			// Elapsed time counts from the first frame, as with the legacy camera.
			if (captureThread.startedAt < 0)
				captureThread.startedAt = System.currentTimeMillis();

			// RAW frames stay open for DngCreator; DngSaveRunnable closes them after writing.
			if (image.getFormat() == ImageFormat.RAW_SENSOR) {
				rawImage = image;
				saveRawIfReady();
				return;
			}
			try {
				// Plane 0 holds the whole compressed JPEG; its bytes are copied so the image can
				// be closed in finally right away.
				ByteBuffer buffer = image.getPlanes()[0].getBuffer();
				byte[] data = new byte[buffer.remaining()];
				buffer.get(data);
				captureThread.imageSaveRunnableHelper(data);
			} catch (Exception e) {
				LapseItApplication.crashlyticsLogException(e);
				e.printStackTrace();
			} finally {
				image.close();
			}
			// JPEG frames re-arm the loop here; RAW frames do so only after their DNG is written.
			frameTaken();
		}
	};

	/** As the legacy jpegCallback: manual mode pauses after each shot, then the loop is re-armed. */
	private void frameTaken() {
		if (captureThread.isCapturing) {
			// In manual mode each frame pauses the capture, so the next shot waits for the user.
			if (captureMenu.isManual)
				captureThread.pauseCaptureProcess();
			captureThread.saveImageReady = true;
		}
	}

	private void saveRawIfReady() {
		if (rawImage == null || rawResult == null)
			return;
		// Whichever of image and result arrives second submits the pair; clearing both makes the
		// next shot start a new pair.
		captureThread.imageSaverExecutor.submit(new DngSaveRunnable(rawImage, rawResult, characteristics));
		rawImage = null;
		rawResult = null;
	}

	/** Writes one RAW frame as DNG into the project, where the provider names it .dng. */
	private class DngSaveRunnable implements Runnable {
		private Image mImage;
		private TotalCaptureResult mResult;
		private CameraCharacteristics mCharacteristics;

		DngSaveRunnable(Image image, TotalCaptureResult result, CameraCharacteristics camChars) {
			mImage = image;
			mResult = result;
			mCharacteristics = camChars;
		}

		@Override
		public void run() {
			// A capture stopped while this write was queued skips writing but still closes the
			// image.
			if (!captureThread.isCapturing) {
				mImage.close();
				return;
			}
			try {
				DngCreator dng = new DngCreator(mCharacteristics, mResult);
				// frameRotation is read when the write runs, from the last prepareCapture.
				dng.setOrientation(frameRotation == 90 ? ExifInterface.ORIENTATION_ROTATE_90
						: frameRotation == 180 ? ExifInterface.ORIENTATION_ROTATE_180
						: frameRotation == 270 ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_NORMAL);
				OutputStream out = getContentResolver().openOutputStream(captureThread.projectUri);
				dng.writeImage(out, mImage);
				out.close();
				dng.close();
				// Runs on the saver executor, so the counter changes here and the info views are
				// refreshed on the UI thread.
				captureThread.capturedFrames++;
				runOnUiThread(captureThread.updateCapturedInfo);
				runOnUiThread(captureThread.updateElapsedInfo);
			} catch (Exception e) {
				LapseItApplication.crashlyticsLogException(e);
				e.printStackTrace();
			} finally {
				mImage.close();
			}
			// The next shot waits until this image is closed: the reader holds only two.
			frameTaken();
			// Manual captures skip the limit check; stopping is posted to the UI thread.
			if (captureThread.isCapturing && !captureMenu.isManual && limitReached())
				runOnUiThread(new Runnable() {
					public void run() {
						captureThread.stopCaptureProcess();
					}
				});
		}
	}

	/** The limits CaptureThread checks after each JPEG frame, for the DNG frames written here. */
	private boolean limitReached() {
		String limitMode = SettingsHelper.getSetting(this, "limitmode");
		if (limitMode.contentEquals("timer") || limitMode.contentEquals("frames")) {
			// Example: limitmode "frames" with limitvalue 300 returns true after the 300th DNG, as
			// capturedFrames was already counted up to 300.
			int limitValue = Integer.parseInt(SettingsHelper.getSetting(this, "limitvalue"));
			if (limitMode.contentEquals("timer") ? captureThread.secsTimer >= limitValue
					: captureThread.capturedFrames >= limitValue)
				return true;
		}
		// A scheduled end time, when set, stops the capture once the clock passes it.
		return endScheduledTime != 0 && Calendar.getInstance().getTimeInMillis() > endScheduledTime;
	}

	/* ---- preview surface ---- */

	private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			createSession();
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// The preview stops with its surface; a running capture goes on with the still reader.
			if (captureSession != null && isPreviewing) {
				try {
					captureSession.stopRepeating();
				} catch (Exception e) {
					LapseItApplication.crashlyticsLogException(e);
				}
			}
			if (previewSurface != null) {
				previewSurface.release();
				previewSurface = null;
			}
			// Returning true lets TextureView release the SurfaceTexture itself.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	};

	/* ---- CaptureInterface ---- */

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public View getCamFlip() {
		return camFlip;
	}

	@Override
	public CaptureMenuWidget getCaptureMenu() {
		return captureMenu;
	}

	@Override
	public TextView getInfoView() {
		return infoView;
	}

	@Override
	public CaptureThread getCaptureThread() {
		return captureThread;
	}

	/** No android.hardware.Camera here: camera2 drives the device. */
	@Override
	public Camera getCamera() {
		return null;
	}

	@Override
	public boolean isCompatibleMode() {
		return false;
	}

	@Override
	public View getZoomWidget() {
		return mZoomBar;
	}

	@Override
	public void setIsPreviewing(boolean previewing) {
		isPreviewing = previewing;
	}

	@Override
	public boolean isPreviewing() {
		return isPreviewing;
	}

	@Override
	public long getEndScheduledTime() {
		return endScheduledTime;
	}

	@Override
	public Rect getControllerSize() {
		// The real size includes the system bars, so the rectangle spans the whole display.
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(size);
		return new Rect(0, 0, size.x, size.y);
	}

	@Override
	public RelativeLayout getContentView() {
		return contentView;
	}

	/**
	 * camera2 has no Camera.Parameters, so there is nothing to store.
	 */
	@Override
	public void setCurrentCameraParams(Camera.Parameters params) {
	}

	@Override
	public Camera.PreviewCallback getPreviewCallback() {
		return null;
	}

	@Override
	public Camera.ErrorCallback getErrorCallback() {
		return null;
	}

	@Override
	public View getCameraOverlay() {
		// The TextureView is returned as the overlay, matching the click listener set on it in
		// onCreate that toggles the menu.
		return previewView;
	}

	@Override
	public boolean usingCapture2() {
		return true;
	}
}
