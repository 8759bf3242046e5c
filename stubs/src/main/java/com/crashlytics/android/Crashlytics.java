package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporting service, which is not served: it reports to
 * android.util.Log instead of a remote service.
 */
public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
		Log.i(TAG, "crash reporting to the log for " + context.getPackageName());
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "logged exception", throwable);
	}

	public static void setString(String key, String value) {
		Log.i(TAG, key + "=" + value);
	}
}
