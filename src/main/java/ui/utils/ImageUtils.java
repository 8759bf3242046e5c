package ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.ui.LapseIt.LapseItApplication;
import com.ui.LapseIt.capture.CaptureThread.CAMERA_ORIENTATION;
import com.ui.LapseIt.project.EffectsView;
import com.ui.LapseIt.settings.SettingsHelper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Decoding and drawing of frames: capture writes them through the 6-argument
 * createScaledBitmapForSize, preview and render draw them through the 11-argument one.
 */
public class ImageUtils {

	/**
	 * Project options, applied by the 11-argument form (preview and render). StartView resets
	 * them when home shows again.
	 */
	public static boolean flipX = false;
	public static boolean flipY = false;
	public static boolean applyTimestamp = false;

	public static boolean IS_HIGH_QUALITY = false;
	/**
	 * Set after a capture ran out of memory. Later decodes use 16-bit pixels.
	 */
	public static boolean IS_OUTOFMEMORY_MODE = false;
	public static boolean USE_BYTE_LOADER_DATA = readByteLoaderSetting();

	private static boolean readByteLoaderSetting() {
		Context context = LapseItApplication.getContext();
		if (context == null) {
			return true;
		}
		String value = SettingsHelper.getSetting(context, "use_byte_loader_data");
		return value == null || value.contentEquals("true");
	}

	public static BitmapFactory.Options getDecodeImageOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = IS_OUTOFMEMORY_MODE ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		options.inDither = false;
		return options;
	}

	/**
	 * The largest power of two that keeps the decoded image at least width x height. A width or
	 * height of 0 or less decodes at full size.
	 */
	private static int sampleSizeFor(int srcWidth, int srcHeight, int width, int height) {
		int sample = 1;
		if (width <= 0 || height <= 0) {
			return sample;
		}
		while (srcWidth / (sample * 2) >= width && srcHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * Decodes JPEG bytes from the camera, sampled down towards width x height. With 0, 0 the
	 * image keeps its size.
	 */
	public static Bitmap createBitmapFromData(byte[] data, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		BitmapFactory.Options decodeOptions = getDecodeImageOptions();
		decodeOptions.inSampleSize = sampleSizeFor(options.outWidth, options.outHeight, width, height);
		return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
	}

	/**
	 * Decodes a frame file sampled down towards width x height. Null when it can't be decoded.
	 */
	public static Bitmap loadScaledBitmapFromFile(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		BitmapFactory.Options decodeOptions = getDecodeImageOptions();
		decodeOptions.inSampleSize = sampleSizeFor(options.outWidth, options.outHeight, width, height);
		return BitmapFactory.decodeFile(path, decodeOptions);
	}

	/**
	 * Decodes a picked picture at most width x height: sampled down towards it, then scaled to fit.
	 */
	public static Bitmap decodeUri(Context context, Uri uri, int width, int height) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		closeQuietly(in);

		BitmapFactory.Options decodeOptions = getDecodeImageOptions();
		decodeOptions.inSampleSize = sampleSizeFor(options.outWidth, options.outHeight, width, height);
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
		closeQuietly(in);
		if (bitmap != null && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
			float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
		}
		return bitmap;
	}

	private static void closeQuietly(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void checkBitmapAndRecycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Capture form: turns the camera image by the capture orientation and fills width x height
	 * with it (cropping what overflows). Quarter turns swap the output sides. The image is drawn
	 * into canvasBitmap when it has the output size, otherwise into a new bitmap, which is
	 * returned.
	 */
	public static Bitmap createScaledBitmapForSize(Bitmap source, Bitmap canvasBitmap, int width, int height,
			CAMERA_ORIENTATION orientation, boolean recycleSource) {
		int degrees = degreesFor(orientation);
		if (degrees == 90 || degrees == 270) {
			int swap = width;
			width = height;
			height = swap;
		}
		return draw(source, canvasBitmap, width, height, degrees, null, null, Color.BLACK, true, false, false,
				recycleSource);
	}

	/**
	 * Preview and render form: draws the frame with the project's effect, flips and (when
	 * applyTimestamp is set) its timestamp on a backgroundColor frame of width x height. With
	 * crop the frame fills the output, otherwise it fits inside it. With square the output is a
	 * square of the larger side.
	 */
	public static Bitmap createScaledBitmapForSize(Bitmap source, Bitmap canvasBitmap, int width, int height,
			CAMERA_ORIENTATION orientation, EffectsView.EFFECTS effect, String timestamp, int backgroundColor,
			boolean crop, boolean square, boolean recycleSource) {
		if (square) {
			width = height = Math.max(width, height);
		}
		return draw(source, canvasBitmap, width, height, degreesFor(orientation), effect,
				applyTimestamp ? timestamp : null, backgroundColor, crop, flipX, flipY, recycleSource);
	}

	private static int degreesFor(CAMERA_ORIENTATION orientation) {
		if (orientation == null)
			return 0;
		switch (orientation) {
		case CAMERA_ORIENTATION_BACK_90:
			return 90;
		case CAMERA_ORIENTATION_FRONT_90:
			return 270;
		case CAMERA_ORIENTATION_BACK_180:
		case CAMERA_ORIENTATION_FRONT_180:
			return 180;
		default:
			return 0;
		}
	}

	private static Bitmap draw(Bitmap source, Bitmap canvasBitmap, int width, int height, int degrees,
			EffectsView.EFFECTS effect, String timestamp, int backgroundColor, boolean crop, boolean mirrorX,
			boolean mirrorY, boolean recycleSource) {
		if (source == null || source.isRecycled() || width <= 0 || height <= 0) {
			return null;
		}
		Bitmap target = canvasBitmap;
		if (target == null || target.isRecycled() || !target.isMutable() || target.getWidth() != width
				|| target.getHeight() != height) {
			target = Bitmap.createBitmap(width, height,
					IS_OUTOFMEMORY_MODE ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(target);
		canvas.drawColor(backgroundColor);

		// Size of the source once turned
		boolean quarter = degrees == 90 || degrees == 270;
		float srcW = quarter ? source.getHeight() : source.getWidth();
		float srcH = quarter ? source.getWidth() : source.getHeight();
		float scale = crop ? Math.max(width / srcW, height / srcH) : Math.min(width / srcW, height / srcH);

		Matrix matrix = new Matrix();
		matrix.postTranslate(-source.getWidth() / 2f, -source.getHeight() / 2f);
		matrix.postRotate(degrees);
		matrix.postScale(mirrorX ? -scale : scale, mirrorY ? -scale : scale);
		matrix.postTranslate(width / 2f, height / 2f);

		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		if (effect != null && effect != EffectsView.EFFECTS.NONE) {
			paint.setColorFilter(new ColorMatrixColorFilter(effect.matrix));
		}
		canvas.drawBitmap(source, matrix, paint);

		if (timestamp != null) {
			drawTimestamp(canvas, timestamp, width, height);
		}
		if (recycleSource && source != target) {
			source.recycle();
		}
		return target;
	}

	/**
	 * A frame's timestamp is its capture time in milliseconds; it is written as a date in the
	 * lower right corner. Any other text is written as it is.
	 */
	private static void drawTimestamp(Canvas canvas, String timestamp, int width, int height) {
		String text = timestamp;
		try {
			text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(timestamp)));
		} catch (NumberFormatException e) {
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(Math.max(10, height / 20));
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
		float margin = height / 40f;
		canvas.drawText(text, width - margin, height - margin, paint);
	}
}
