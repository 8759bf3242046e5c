package lapseit.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device camera (android.hardware.Camera) under Robolectric, whose own shadow
 * hands empty JPEG data to the picture callbacks. This one is a device with a back camera (id 0,
 * mounted at 90 degrees) and a front camera (id 1, at 270) unless a test adds its own camera
 * infos, picture sizes up to 2592x1944, zoom and the usual focus modes. As a device does, it
 * stops the preview to take a picture, refuses to take one without a preview, and delivers the
 * shutter and a real JPEG of the picture size (a plain colour that changes with each shot, and
 * the shot's number) on the main looper. Autofocus reports success on the main looper.
 * Registered for the launcher and every test in src/test/resources/robolectric.properties.
 */
@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {
	private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};

	/** Pictures taken by every camera since the test started. */
	public static int shots;

	@RealObject
	private Camera camera;

	private static void ensureCameras() {
		if (ShadowCamera.getNumberOfCameras() > 0)
			return;
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		back.canDisableShutterSound = true;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		front.canDisableShutterSound = true;
		ShadowCamera.addCameraInfo(1, front);
	}

	@Implementation
	protected static int getNumberOfCameras() {
		ensureCameras();
		return ShadowCamera.getNumberOfCameras();
	}

	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
		ensureCameras();
		ShadowCamera.getCameraInfo(cameraId, cameraInfo);
	}

	@Implementation
	protected static Camera open(int cameraId) {
		ensureCameras();
		if (cameraId >= ShadowCamera.getNumberOfCameras())
			throw new RuntimeException("Fail to connect to camera service");
		Camera opened = ShadowCamera.open(cameraId);
		Camera.Parameters params = opened.getParameters();
		if (params.get("zoom-supported") == null) {
			params.set("picture-size-values", "640x480,1280x720,1920x1080,2592x1944");
			params.set("preview-size-values", "640x480,1280x720,1920x1080");
			params.set("zoom-supported", "true");
			params.set("max-zoom", "30");
			params.set("zoom", "0");
			params.set("focus-mode-values", "auto,continuous-picture,fixed,infinity");
			params.set("focus-mode", "auto");
			params.set("jpeg-quality", "90");
		}
		return opened;
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		if (!isPreviewing())
			throw new RuntimeException("takePicture failed");
		stopPreview();
		Camera.Size size = camera.getParameters().getPictureSize();
		final byte[] data = picture(size.width, size.height, ++shots);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (shutter != null)
					shutter.onShutter();
				if (raw != null)
					raw.onPictureTaken(null, camera);
				if (jpeg != null)
					jpeg.onPictureTaken(data, camera);
			}
		});
	}

	@Implementation
	protected void autoFocus(final Camera.AutoFocusCallback callback) {
		super.autoFocus(callback);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (hasRequestedAutoFocus())
					invokeAutoFocusCallback(true, camera);
			}
		});
	}

	/** A real JPEG of width x height: a plain colour that changes with number, and the number. */
	static byte[] picture(int width, int height, int number) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(COLOURS[number % COLOURS.length]);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(height / 4f);
		new Canvas(bitmap).drawText(String.valueOf(number), width / 10f, height / 2f, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		bitmap.recycle();
		return out.toByteArray();
	}

	/**
	 * Tells the SurfaceViews under view that their surface exists, with the view's size, as the
	 * window system does once a screen is shown: a camera preview can start only then.
	 */
	public static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, holder.getRequestedFormat(), view.getWidth(), view.getHeight());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				createSurfaces(((ViewGroup) view).getChildAt(i));
		}
	}
}
