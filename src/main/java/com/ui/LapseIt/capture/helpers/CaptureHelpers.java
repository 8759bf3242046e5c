package com.ui.LapseIt.capture.helpers;

/**
 * State shared by the capture screens, the capture thread and the projects provider.
 */
public class CaptureHelpers {
	/**
	 * When set, Capture2View captures the raw sensor data instead of JPEG and frames are written as .dng.
	 * StartView clears it each time home is shown, and choosing a resolution clears it.
	 */
	public static boolean USE_RAW_SENSOR = false;
}
