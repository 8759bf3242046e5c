package com.ui.LapseIt.capture;

import android.content.Context;
import android.hardware.Camera;

import com.ui.LapseIt.settings.SettingsHelper;

import java.util.List;

/**
 * Reads and chooses the android.hardware.Camera parameters that the capture settings control.
 */
public class CaptureParams {
	/**
	 * The focus mode the camera had when it was opened, which the "default" setting restores.
	 */
	static String cameraDefaultFocusMode;

	/**
	 * The focus mode the camera is set to, or null when it cannot be read.
	 */
	public static String getFocusMode(Camera.Parameters params) {
		try {
			return params.getFocusMode();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sets the "focusmode" setting on params when the camera supports it. "default" gives back the
	 * mode the camera was opened with.
	 */
	public static void applyFocusMode(Context context, Camera.Parameters params) {
		String mode = SettingsHelper.getSetting(context, "focusmode");
		if (mode == null || mode.contentEquals("default"))
			mode = cameraDefaultFocusMode;
		List<String> supported = params.getSupportedFocusModes();
		if (mode != null && supported != null && supported.contains(mode))
			params.setFocusMode(mode);
	}

	/**
	 * The smallest picture size that holds the resolution ("1080p", "720p", "480p", "360p",
	 * "240p"), preferring sizes of the same shape. "fullsensor", or a resolution larger than every
	 * size, gives the largest size.
	 */
	public static Camera.Size getPictureSize(Camera.Parameters params, String resolution) {
		int width, height;
		if (resolution.contentEquals("1080p")) {
			width = 1920; height = 1080;
		} else if (resolution.contentEquals("720p")) {
			width = 1280; height = 720;
		} else if (resolution.contentEquals("480p")) {
			width = 640; height = 480;
		} else if (resolution.contentEquals("360p")) {
			width = 480; height = 360;
		} else if (resolution.contentEquals("fullsensor")) {
			width = Integer.MAX_VALUE; height = Integer.MAX_VALUE;
		} else {
			width = 320; height = 240;
		}

		Camera.Size best = null, largest = null;
		for (Camera.Size size : params.getSupportedPictureSizes()) {
			if (largest == null || area(size) > area(largest))
				largest = size;
			if (size.width < width || size.height < height)
				continue;
			// Among the sizes that hold the resolution: the closest shape, then the smallest.
			float shape = shapeDiff(size, width, height);
			if (best == null || shape < shapeDiff(best, width, height) - 0.01f
					|| (shape <= shapeDiff(best, width, height) + 0.01f && area(size) < area(best)))
				best = size;
		}
		return best != null ? best : largest;
	}

	/**
	 * The preview size, up to 1920x1080, whose shape is closest to the picture size, the largest
	 * of those.
	 */
	public static Camera.Size getPreviewSize(Camera.Parameters params, Camera.Size picture) {
		Camera.Size best = null;
		for (Camera.Size size : params.getSupportedPreviewSizes()) {
			if (size.width > 1920 || size.height > 1080)
				continue;
			float shape = shapeDiff(size, picture.width, picture.height);
			if (best == null || shape < shapeDiff(best, picture.width, picture.height) - 0.01f
					|| (shape <= shapeDiff(best, picture.width, picture.height) + 0.01f && area(size) > area(best)))
				best = size;
		}
		return best;
	}

	private static float shapeDiff(Camera.Size size, int width, int height) {
		return Math.abs((float) size.width / size.height - (float) width / height);
	}

	private static int area(Camera.Size size) {
		return size.width * size.height;
	}
}
