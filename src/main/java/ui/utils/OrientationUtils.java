package ui.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Display;

/**
 * Keeps a screen in the orientation it has while something must not be interrupted by a rotation
 * (a capture, a request in progress).
 */
public class OrientationUtils {
	public static void lockScreen(Activity activity) {
		activity.setRequestedOrientation(ReflectionAPI_9.getScreenOrientation(activity));
	}

	public static void unlockScreen(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * The display rotation: 0, 1 (90 degrees), 2 (180) or 3 (270).
	 */
	public static int getRotationReflection(Display display) {
		return display.getRotation();
	}
}
