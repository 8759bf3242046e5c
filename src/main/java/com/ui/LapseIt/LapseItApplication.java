/*
 * Sets up the process before any activity runs. It keeps the application context in a static field
 * for code that has no Context of its own, and passes itself to ReflectionAPI_9.loadCrashlytics.
 * It also gives the shared ImageLoader singleton default options that cache images in memory and
 * on disk.
 */
package com.ui.LapseIt;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ui.utils.ReflectionAPI_9;

public class LapseItApplication extends Application {
	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		ReflectionAPI_9.loadCrashlytics(this);

		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
			.defaultDisplayImageOptions(options)
			.build());
	}

	/**
	 * Null until onCreate has run; Main.isPro and Main.versionName read it.
	 */
	public static Context getContext() {
		return mContext;
	}

	/**
	 * Sends a caught exception to Crashlytics as a non-fatal report.
	 */
	public static void crashlyticsLogException(Throwable e) {
		Crashlytics.logException(e);
	}
}
