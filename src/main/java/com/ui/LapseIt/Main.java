/*
 * Holds app-wide constants and edition checks: gallery URL templates built on one base address,
 * the store flavour flag, and tests of whether full-version features are unlocked. The checks and
 * versionName read the package through LapseItApplication's static context, so they need that
 * application's onCreate to have run first.
 */
package com.ui.LapseIt;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ui.LapseIt.settings.SettingsHelper;

public class Main {
	// The gallery server. The system property lapseit.server points it at another host.
	public static final String REQUESTS_EC2_URL = System.getProperty("lapseit.server", "http://localhost:8080");
	/**
	 * The {upload_id}, {filename} and {username} parts are literal placeholders in the template,
	 * not filled here.
	 */
	public static final String REQUESTS_S3_THUMBS = REQUESTS_EC2_URL + "/thumbs/{upload_id}.jpg";
	public static final String REQUESTS_S3_THUMBS_OLD = REQUESTS_EC2_URL + "/thumbs/old/{filename}.jpg";
	public static final String REQUESTS_S3_AVATAR = REQUESTS_EC2_URL + "/avatars/{username}.jpg";

	// Set once the full version was bought in this run
	public static boolean FULL_VERSION = false;

	private static final boolean FOR_AMAZON = false;

	public static boolean isPro() {
		return LapseItApplication.getContext().getPackageName().contentEquals("com.ui.LapseItPro");
	}

	/**
	 * True for the Pro package name or when FULL_VERSION was set in this process.
	 */
	public static boolean isFullVersion() {
		return isPro() || FULL_VERSION;
	}

	/**
	 * Adds the stored FULLVERSION setting; String.valueOf turns a null setting into "null", which
	 * fails the comparison instead of throwing.
	 */
	public static boolean isFullVersion(Context context) {
		return isFullVersion() || SettingsHelper.VALUES_TRUE.contentEquals(String.valueOf(SettingsHelper.getSetting(context, SettingsHelper.FULLVERSION)));
	}

	public static boolean forAmazon() {
		return FOR_AMAZON;
	}

	public static String versionName() {
		Context context = LapseItApplication.getContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup yields an empty name, which RecentChanges then compares like
			// any other version.
			return "";
		}
	}
}
