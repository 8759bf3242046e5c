package lapseit.stubs;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the camera2 device (android.hardware.camera2) under Robolectric, whose own shadows
 * know no camera, return from capture() without delivering anything, and whose DngCreator writes
 * nothing. Its nested shadows, each registered in src/test/resources/robolectric.properties, make
 * a device with a back camera "0" (2592x1944 sensor at 90 degrees, RAW capable) and a front camera
 * "1" (1600x1200 at 270, no RAW) once per application: a test may take them away. A capture on a
 * session delivers to each target ImageReader an Image of that reader's size and format (a real
 * JPEG that changes with each shot, or RAW_SENSOR 16-bit samples) and then the capture result to
 * the callback, on the given handler. DngCreator writes the RAW image as a DNG: a TIFF header and
 * one IFD with the width, length, 16 bits a sample, the CFA layout of the camera and the strip.
 */
public class ShadowCamera2 {
	/** JPEG's stream format in a StreamConfigurationMap (HAL_PIXEL_FORMAT_BLOB). */
	private static final int BLOB = 0x21;
	private static final int[][] JPEG_SIZES = {{320, 240}, {480, 360}, {640, 480}, {1280, 720}, {1920, 1080}};
	private static final Map<Surface, Reader> READERS = Collections.synchronizedMap(new HashMap<Surface, Reader>());

	private static CameraCharacteristics camera(int facing, int orientation, int width, int height, boolean raw) {
		CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = Shadow.extract(chars);
		shadow.set(CameraCharacteristics.LENS_FACING, facing);
		shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
		shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, width, height));
		shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
		shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
				new int[] {CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
		StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
		for (int[] size : JPEG_SIZES) {
			if (size[0] < width && size[1] < height) {
				sizes.addOutputSize(BLOB, new Size(size[0], size[1]));
				sizes.addOutputSize(new Size(size[0], size[1]));
			}
		}
		sizes.addOutputSize(BLOB, new Size(width, height));
		int[] caps = {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE};
		if (raw) {
			sizes.addOutputSize(ImageFormat.RAW_SENSOR, new Size(width, height));
			shadow.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT,
					CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
			caps = new int[] {caps[0], CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW};
		}
		shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, caps);
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
		return chars;
	}

	/** The device's cameras, added once for each application. */
	@Implements(CameraManager.class)
	public static class Manager extends ShadowCameraManager {
		private static Object camerasAddedFor;

		@Implementation
		protected String[] getCameraIdList() throws CameraAccessException {
			if (camerasAddedFor != RuntimeEnvironment.getApplication()) {
				camerasAddedFor = RuntimeEnvironment.getApplication();
				addCamera("0", camera(CameraMetadata.LENS_FACING_BACK, 90, 2592, 1944, true));
				addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT, 270, 1600, 1200, false));
			}
			return super.getCameraIdList();
		}
	}

	/** A capture fills every target reader, then reports its result. */
	@Implements(CameraCaptureSessionImpl.class)
	public static class Session extends ShadowCameraCaptureSessionImpl {
		@RealObject
		private CameraCaptureSessionImpl session;

		@Implementation
		protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
				Handler handler) {
			long time = SystemClock.elapsedRealtimeNanos();
			int shot = ++ShadowJpegCamera.shots;
			for (Surface target : request.getTargets()) {
				Reader reader = READERS.get(target);
				if (reader != null)
					reader.deliver(shot, time);
			}
			final TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
					.set(CaptureResult.SENSOR_TIMESTAMP, time).build();
			if (callback != null)
				handler.post(() -> callback.onCaptureCompleted(session, request, result));
			return shot;
		}
	}

	/** The reader's surface takes the camera's images; it hands out at most maxImages at once. */
	@Implements(ImageReader.class)
	public static class Reader extends ShadowImageReader {
		@RealObject
		private ImageReader reader;
		private final ArrayDeque<Image> delivered = new ArrayDeque<Image>();
		private final List<Image> acquired = new ArrayList<Image>();
		private boolean closed;

		@Implementation
		protected Surface nativeGetSurface() {
			Surface surface = super.nativeGetSurface();
			READERS.put(surface, this);
			return surface;
		}

		@Implementation
		protected synchronized Image acquireNextImage() {
			if (acquired.size() >= reader.getMaxImages())
				throw new IllegalStateException("maxImages (" + reader.getMaxImages() + ") has already been acquired");
			Image image = delivered.poll();
			if (image != null)
				acquired.add(image);
			return image;
		}

		@Implementation
		protected synchronized void close() {
			super.close();
			READERS.remove(reader.getSurface());
			closed = true;
			delivered.clear();
		}

		private void deliver(int shot, long time) {
			int width = reader.getWidth(), height = reader.getHeight();
			ByteBuffer data;
			if (reader.getImageFormat() == ImageFormat.RAW_SENSOR) {
				// 10-bit samples in 16 bits, a gradient moved by the shot number.
				data = ByteBuffer.allocateDirect(width * height * 2).order(ByteOrder.LITTLE_ENDIAN);
				for (int y = 0; y < height; y++)
					for (int x = 0; x < width; x++)
						data.putShort((short) ((x + y + shot * 64) & 0x3ff));
				data.clear();
			} else {
				data = ByteBuffer.wrap(ShadowJpegCamera.picture(width, height, shot));
			}
			synchronized (this) {
				if (closed)
					return;
				delivered.add(new Frame(this, data, time));
			}
			ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
					ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<ImageReader>(reader)));
		}
	}

	/** One image of a reader: a single plane, RAW rows of width samples of 2 bytes. */
	private static class Frame extends Image {
		private final Reader owner;
		private final ByteBuffer data;
		private final long time;

		Frame(Reader owner, ByteBuffer data, long time) {
			this.owner = owner;
			this.data = data;
			this.time = time;
		}

		@Override
		public int getFormat() {
			return owner.reader.getImageFormat();
		}

		@Override
		public int getWidth() {
			return owner.reader.getWidth();
		}

		@Override
		public int getHeight() {
			return owner.reader.getHeight();
		}

		@Override
		public long getTimestamp() {
			return time;
		}

		@Override
		public int getTransform() {
			return 0;
		}

		@Override
		public int getScalingMode() {
			return 0;
		}

		@Override
		public Plane[] getPlanes() {
			final boolean raw = getFormat() == ImageFormat.RAW_SENSOR;
			return new Plane[] {new Plane() {
				@Override
				public int getRowStride() {
					return raw ? getWidth() * 2 : 0;
				}

				@Override
				public int getPixelStride() {
					return raw ? 2 : 0;
				}

				@Override
				public ByteBuffer getBuffer() {
					return data;
				}
			}};
		}

		@Override
		public void close() {
			synchronized (owner) {
				owner.acquired.remove(this);
			}
		}
	}

	/** Writes the RAW image as a DNG with the camera's colour filter layout. */
	@Implements(DngCreator.class)
	public static class Dng {
		/** Colour (0 red, 1 green, 2 blue) of each place of the 2x2 cell, for RGGB, GRBG, GBRG, BGGR. */
		private static final int[] CFA_PATTERNS = {0x02010100, 0x01020001, 0x01000201, 0x00010102};
		private static final int BYTE = 1, SHORT = 3, LONG = 4;
		private int cfa;
		private int orientation = 1;

		@Implementation
		protected void __constructor__(CameraCharacteristics characteristics, CaptureResult result) {
			Integer arrangement = characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
			cfa = arrangement == null ? 0 : arrangement;
		}

		@Implementation
		protected void nativeSetOrientation(int orientation) {
			this.orientation = orientation;
		}

		@Implementation
		protected void nativeWriteImage(OutputStream out, int width, int height, ByteBuffer pixels, int rowStride,
				int pixelStride, long offset, boolean isDirect) throws IOException {
			int stripBytes = width * height * 2;
			int[][] tags = {{256, LONG, 1, width}, {257, LONG, 1, height}, {258, SHORT, 1, 16}, {259, SHORT, 1, 1},
					{262, SHORT, 1, 32803}, {273, LONG, 1, 0}, {274, SHORT, 1, orientation}, {277, SHORT, 1, 1},
					{278, LONG, 1, height}, {279, LONG, 1, stripBytes}, {33421, SHORT, 2, 0x00020002},
					{33422, BYTE, 4, CFA_PATTERNS[cfa]}, {50706, BYTE, 4, 0x0401}};
			int stripOffset = 8 + 2 + tags.length * 12 + 4;
			tags[5][3] = stripOffset;
			ByteBuffer dng = ByteBuffer.allocate(stripOffset + stripBytes).order(ByteOrder.LITTLE_ENDIAN);
			dng.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) tags.length);
			for (int[] tag : tags)
				dng.putShort((short) tag[0]).putShort((short) tag[1]).putInt(tag[2]).putInt(tag[3]);
			dng.putInt(0);
			ByteBuffer samples = pixels.duplicate().order(ByteOrder.LITTLE_ENDIAN);
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					dng.putShort(samples.getShort((int) offset + y * rowStride + x * pixelStride));
			out.write(dng.array());
		}
	}
}
