package ui.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;

/**
 * Keeps a screen in the orientation it has while something must not be interrupted by a rotation
 * (a capture, a request in progress).
 */
public class OrientationUtils {
	public static void lockScreen(Activity activity) {
		if (Build.VERSION.SDK_INT >= 9) {
			activity.setRequestedOrientation(ReflectionAPI_9.getScreenOrientation(activity));
		} else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public static void unlockScreen(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * The display rotation: 0, 1 (90 degrees), 2 (180) or 3 (270).
	 */
	@SuppressWarnings("deprecation")
	public static int getRotationReflection(Display display) {
		if (Build.VERSION.SDK_INT >= 8)
			return display.getRotation();
		return display.getOrientation();
	}
}
