package com.ui.LapseIt.capture.helpers;

/**
 * State shared by the capture screens, the capture thread and the projects provider.
 */
public class CaptureHelpers {
	/**
	 * When set, Capture2View also captures the raw sensor data and frames are written as .dng.
	 * StartView clears it each time home is shown, and choosing a resolution clears it.
	 */
	public static boolean USE_RAW_SENSOR = false;
}
