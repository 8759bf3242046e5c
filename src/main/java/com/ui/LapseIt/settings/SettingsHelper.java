/*
 * Keeps the app's settings as strings in the default SharedPreferences, under keys declared in the
 * nested CAPTURE_PARAMS and RENDER_PARAMS classes. When a key has no stored value, a default is
 * chosen from API level, device model and app edition. getSetting is the read path: it asks
 * getDefaultValue for the fallback, then reworks the directory and quality keys, and a quality
 * read also sets the static ImageUtils.IS_HIGH_QUALITY flag. getDetailParams and the
 * DETAILS_PARAMS tables give the allowed choices for each key, and the *_ITEMS tables list the
 * keys shown in each settings section.
 */
package com.ui.LapseIt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.ui.LapseIt.Main;
import com.ui.LapseIt.capture.CaptureThread;
import com.ui.LapseItPro.R;

import java.io.File;

import ui.utils.ImageUtils;
import ui.utils.ReflectionAPI_19;

public class SettingsHelper {
	// <!-- CONFIGURABLE VALUES
	public static boolean USE_H264_AS_DEFAULT = true;
	public static boolean USE_DOCUMENTS_API = false;
	// encoded public key for in-app payments
	public static String IN_APP_LITE_API = "YOUR_BASE64_PUBLIC_KEY";
	// encoded public key for in-app payments
	public static String IN_APP_PRO_API = "YOUR_BASE64_PUBLIC_KEY";
	
	/**
	 * Key used in the first row of each *_ITEMS table, where the second column holds the section's
	 * header title id rather than a setting's title.
	 */
	static final String HEADER = "header";
	
	// store setting
	public static void updateSetting(Context context, String propertyName, String propertyValue) {
		// All three accessors use the context's default shared preferences file, so they read and
		// write the same store.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor prefsEd = prefs.edit();
		
		prefsEd.putString(propertyName, propertyValue);
		// commit writes synchronously before returning, so a getSetting call right after sees the
		// new value; its boolean result is not checked.
		prefsEd.commit();
	}
	
	// remove setting
	public static void removeSetting(Context context, String propertyName) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor prefsEd = prefs.edit();
		
		// Once the key is removed, the next getSetting for it returns the computed default again.
		prefsEd.remove(propertyName);
		prefsEd.commit();
	}
	
	// get setting
	public static String getSetting(Context context, String propertyName) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default is computed on every call, even when a value is stored, so reading DIRECTORY
		// can run the folder checks and mkdirs in getDefaultValue. A missing key whose default is
		// unknown yields null.
		String value = prefs.getString(propertyName, getDefaultValue(context, propertyName));
		
		if (propertyName.contentEquals(CAPTURE_PARAMS.DIRECTORY)) {
			// When this flag is set, both the stored and the default directory are ignored and the
			// fixed external storage path is returned, always ending in a slash.
			if (CaptureThread.FORCE_DEFAULT_FOLDER) {
				if (Main.isPro()) {
					value = Environment.getExternalStorageDirectory() + "/LapseItPro/";
				} else {
					value = Environment.getExternalStorageDirectory() + "/LapseIt/";
				}
			}
		}else if (propertyName.contentEquals(RENDER_PARAMS.QUALITY)) {
			try {
				// The stored quality must be numeric; otherwise parseInt throws, the catch below
				// logs it, the raw string is returned and IS_HIGH_QUALITY keeps its previous
				// value.
				String parsedValue = parseQuality(context, Integer.parseInt(value));
				// A number that matches none of the four bitrate constants, for example 12000000,
				// is replaced by BITRATE_HIGH and written back, so later reads see "10000000";
				// this call then leaves the flag false.
				if (parsedValue == "other") {
					value = String.valueOf(SettingsHelper.BITRATE_HIGH);
					updateSetting(context, propertyName, value);
				}
				// The comparison is against the localized label, so only a stored 15000000 sets
				// the flag; every quality read refreshes this flag as a side effect.
				if (parsedValue.contentEquals(context.getResources().getString(R.string.settingsitem_detail_very_high))) {
					ImageUtils.IS_HIGH_QUALITY = true;
				}else {
					ImageUtils.IS_HIGH_QUALITY = false;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	// set up default values
	public static String getDefaultValue(Context context, String propertyName) {
		// Keys are checked in the order of this chain and the first match wins; a key not listed
		// leaves the result null.
		String value = null;
		if (propertyName.contentEquals(CAPTURE_PARAMS.RESOLUTION)) {
			// The full version defaults to 720p except on one exact model name, which gets 480p,
			// and other editions always get 480p.
			if (Main.isFullVersion()) {
				if (!Build.MODEL.contentEquals("Nexus 7")) {
					value = "720p";
				}else {
					value = "480p";
				}
			}else {
				value = "480p";
			}
		}else if (propertyName.contentEquals(CAPTURE_PARAMS.INTERVAL)) {
			value = "2";
		}else if (propertyName.contentEquals(CAPTURE_PARAMS.LIMITMODE)) {
			value = "user";
		}else if (propertyName.contentEquals(CAPTURE_PARAMS.LIMITVALUE)) {
			value = "0";
		}else if (propertyName.contentEquals(CAPTURE_PARAMS.TIMESCALE)) {
			value = "seconds";
		}else if (propertyName.contentEquals(CAPTURE_PARAMS.GEOLOCATION)) {
			value = "false";
		}else if (propertyName.contentEquals(CAPTURE_PARAMS.FOCUSMODE)) {
			// This uses contains rather than equality, so any model name that includes the
			// substring gets continuous-picture focus.
			if (Build.MODEL.contains("C530")) {
				value = "continuous-picture";
			}else {
				value = "default";
			}
		}else if (propertyName.contentEquals(CAPTURE_PARAMS.DELAY)) {
			value = "500";
		}else if (propertyName.contentEquals(CAPTURE_PARAMS.SHUTTER)) {
			value = "disabled";
		}else if (propertyName.contentEquals(CAPTURE_PARAMS.COMPATIBILITY)) {
			// Only these two exact model names get the compatibility mode enabled by default.
			if (Build.MODEL.contentEquals("HTC_One_X+") || Build.MODEL.contentEquals("Nexus 7")) {
				value = "enabled";
			}else {
				value = "disabled";
			}
		}else if (propertyName.contentEquals(CAPTURE_PARAMS.DIM)) {
			value = "50";
		}else if (propertyName.contentEquals(CAPTURE_PARAMS.ONIONSKIN)) {
			value = "50";
		}else if (propertyName.contentEquals(CAPTURE_PARAMS.BACKGROUNDMODE)) {
			value = "enabled_screen";
		}else if (propertyName.contentEquals(CAPTURE_PARAMS.DIRECTORY)) {
			// check for kitkat
			if (Build.VERSION.SDK_INT >= 19) {
				File f=null;
				if (Main.isPro()) {
					f = ReflectionAPI_19.getExternalMediaDir(context, "LapseItPro");
					// The directory is used only if it is non-null, exists or can be created, and
					// is writable; any failure falls back to the fixed path. getAbsolutePath gives
					// no trailing slash while the fallbacks end with one, so callers must accept
					// both forms.
					if (f != null && (f.exists() || f.mkdirs())) {
						if (f.canWrite()) {
							value = f.getAbsolutePath();
						}else {
							value = Environment.getExternalStorageDirectory() + "/LapseItPro/" ;
						}
					}else {
						value = Environment.getExternalStorageDirectory() + "/LapseItPro/" ;
					}
				} else {
					f = ReflectionAPI_19.getExternalMediaDir(context, "LapseIt");
					if (f != null && (f.exists() || f.mkdirs())) {
						if (f.canWrite()) {
							value = f.getAbsolutePath();
						}else {
							value = Environment.getExternalStorageDirectory() + "/LapseIt/" ;
						}
					}else {
						value = Environment.getExternalStorageDirectory() + "/LapseIt/" ;
					}
				}
			}else {
				if (Main.isPro()) {
					value = Environment.getExternalStorageDirectory() + "/LapseItPro/" ;
				}else {
					value = Environment.getExternalStorageDirectory() + "/LapseIt/" ;
				}
			}
		}else if (propertyName.contentEquals(RENDER_PARAMS.ENCODER)) {
			// h264 is the default only on API 18 and up with USE_H264_AS_DEFAULT set; otherwise
			// the default is mp4.
			if (Build.VERSION.SDK_INT >= 18) {
				if (USE_H264_AS_DEFAULT) {
					value = "h264";
				} else {
					value = "mp4";
				}
			}else {
				value = "mp4";
			}
		}else if (propertyName.contentEquals(RENDER_PARAMS.FPS)) {
			value = "20";
		}else if (propertyName.contentEquals(RENDER_PARAMS.QUALITY)) {
			// The two upper branches give the same result, so API 9 and up defaults to "10000000"
			// and older levels to "3500000".
			if (Build.VERSION.SDK_INT >= 18) {
				value = String.valueOf(SettingsHelper.BITRATE_HIGH);  
			}else if (Build.VERSION.SDK_INT >= 9) {
				value = String.valueOf(SettingsHelper.BITRATE_HIGH);
			}else {
				value = String.valueOf(SettingsHelper.BITRATE_LOW);
			}
		}else if (propertyName.contentEquals(RENDER_PARAMS.PROMOENDING)) {
			// The promo ending is off by default in the full version and on otherwise.
			if (Main.isFullVersion()) {
				value = "disabled";
			}else {
				value = "enabled";
			}
		}else if (propertyName.contentEquals(RENDER_PARAMS.FILEFORMAT)) {
			value = "projectimage";
		}else if (propertyName.contentEquals(CAPTURE_PARAMS.USE_CAMERA_2)) {
			value = "disabled";
		}else if (propertyName.contentEquals("use_byte_loader_data")) {
			value = "true";
		}else if (propertyName.contentEquals("use_optimal_optimized")) {
			value = "true";
		}else if (propertyName.contentEquals("capture_adjust_size")) {
			value = "true";
		}else if (propertyName.contentEquals("video_converter_app")) {
			value = "roman10.media.converter";
		}else if (propertyName.contentEquals("preview_retains_canvas")) {
			value = "true";
		}
		
		return value;
	}
	
	
	/**
	 * parameter struct holds information [Display Name, Real value]
	 */
	public static String[][] getDetailParams(String propertyParams) {
		// Returns the shared static tables themselves, so a caller that changes an element changes
		// it for every later caller. SHUTTER, COMPATIBILITY, USE_CAMERA_2 and PROMOENDING all
		// share ENABLED_PARAMS, and keys with no fixed choice list, such as INTERVAL, DELAY, FPS
		// or DIRECTORY, get null.
		if (propertyParams.contentEquals(CAPTURE_PARAMS.GEOLOCATION)) {
			return DETAILS_PARAMS.BOOLEAN_PARAMS;
		}else if (propertyParams.contentEquals(CAPTURE_PARAMS.RESOLUTION)) {
			return DETAILS_PARAMS.RESOLUTION_PARAMS;
		}else if (propertyParams.contentEquals(CAPTURE_PARAMS.FOCUSMODE)) {
			return DETAILS_PARAMS.FOCUSMODE_PARAMS;
		}else if (propertyParams.contentEquals(CAPTURE_PARAMS.LIMITMODE)) {
			return DETAILS_PARAMS.LIMITMODE_PARAMS;
		}else if (propertyParams.contentEquals(CAPTURE_PARAMS.TIMESCALE)) {
			return DETAILS_PARAMS.TIMESCALE_PARAMS;
		}else if (propertyParams.contentEquals(CAPTURE_PARAMS.SHUTTER)) {
			return DETAILS_PARAMS.ENABLED_PARAMS;
		}else if (propertyParams.contentEquals(CAPTURE_PARAMS.COMPATIBILITY)) {
			return DETAILS_PARAMS.ENABLED_PARAMS;
		}else if (propertyParams.contentEquals(CAPTURE_PARAMS.BACKGROUNDMODE)) {
			return DETAILS_PARAMS.BACKGROUND_PARAMS;
		}else if (propertyParams.contentEquals(CAPTURE_PARAMS.USE_CAMERA_2)) {
			return DETAILS_PARAMS.ENABLED_PARAMS;
		}else if (propertyParams.contentEquals(RENDER_PARAMS.ENCODER)) {
			return DETAILS_PARAMS.ENCODER_PARAMS;
		}else if (propertyParams.contentEquals(RENDER_PARAMS.QUALITY)) {
			return DETAILS_PARAMS.QUALITY_PARAMS;
		}else if (propertyParams.contentEquals(RENDER_PARAMS.PROMOENDING)) {
			return DETAILS_PARAMS.ENABLED_PARAMS;
		}else if (propertyParams.contentEquals(RENDER_PARAMS.FILEFORMAT)) {
			return DETAILS_PARAMS.FILEFORMAT_PARAMS;
		}
		return null;
	}
	
	
	/* <!-- VALUE STRUCTURES */
	public static String VALUES_TRUE = "true";
	public static String VALUES_FALSE = "false";
	public static final String TWEET_AFTER_UPLOAD = "tweetAfterUpload";
	public static final String MARKET_RATED = "marketRated265";
	public static final String FULLVERSION = "proversion";
	/**
	 * Quality is stored as one of these exact numbers in string form; parseQuality, QUALITY_PARAMS
	 * and the reset in getSetting all depend on exact matches.
	 */
	public static final int BITRATE_VERY_HIGH = 15000000;
	public static final int BITRATE_HIGH = 10000000;
	public static final int BITRATE_MEDIUM =  7500000;
	public static final int BITRATE_LOW =  3500000;
	
	/**
	 * Maps a stored bitrate to its localized label through the context's resources, for example
	 * 10000000 to the "high" string; any other number yields the literal "other", which getSetting
	 * tests for.
	 */
	public static String parseQuality(Context context, int value) {
		String parsedValue;
		switch (value) {
		case BITRATE_VERY_HIGH:
			parsedValue = context.getResources().getString(R.string.settingsitem_detail_very_high);
			break;
		case BITRATE_HIGH:
			parsedValue = context.getResources().getString(R.string.settingsitem_detail_high);
			break;
		case BITRATE_MEDIUM:
			parsedValue = context.getResources().getString(R.string.settingsitem_detail_medium);
			break;
		case BITRATE_LOW:
			parsedValue = context.getResources().getString(R.string.settingsitem_detail_low);
			break;
		default:
			parsedValue = "other";
			break;
		}
		return parsedValue;
	}
		
	/**
	 * Each row is [label resource id, stored value]. The id is the decimal text of an R.string
	 * int, so a consumer has to parse it back to an int before resolving it. Stored values must
	 * equal the strings getDefaultValue returns, such as "h264", "default" or "enabled_screen".
	 */
	public static final class DETAILS_PARAMS {
		static final String[][] BOOLEAN_PARAMS = {
			{String.valueOf(R.string.settingsitem_detail_yes), "true"},
	        {String.valueOf(R.string.settingsitem_detail_no), "false"}};
		
		static final String[][] ENABLED_PARAMS = {
			{String.valueOf(R.string.settingsitem_detail_enabled), "enabled"},
	        {String.valueOf(R.string.settingsitem_detail_disabled), "disabled"}};
		
		static final String[][] FOCUSMODE_PARAMS = {
			{String.valueOf(R.string.settingsitem_detail_focus_default), "default"},
	        {String.valueOf(R.string.settingsitem_detail_focus_auto), "auto"},
	        {String.valueOf(R.string.settingsitem_detail_focus_continuous), "continuous-picture"},
	        {String.valueOf(R.string.settingsitem_detail_focus_fixed), "fixed"},
	        {String.valueOf(R.string.settingsitem_detail_focus_infinity), "infinity"}};
		
		static final String[][] BACKGROUND_PARAMS = {
			{String.valueOf(R.string.settingsitem_detail_background_all), "enabled_all"},
	        {String.valueOf(R.string.settingsitem_detail_background_screen), "enabled_screen"},
	        {String.valueOf(R.string.settingsitem_detail_background_disabled), "disabled"}};
		
		/**
		 * Unlike the other tables, this one is public and can be reached from outside the package.
		 */
		public static final String[][] RESOLUTION_PARAMS = {
			{String.valueOf(R.string.settingsitem_detail_fullsensor), "fullsensor"},
			{String.valueOf(R.string.settingsitem_detail_1080p), "1080p"},
			{String.valueOf(R.string.settingsitem_detail_720p), "720p"},
	        {String.valueOf(R.string.settingsitem_detail_480p), "480p"},
	        {String.valueOf(R.string.settingsitem_detail_360p), "360p"}};

		static final String[][] TIMESCALE_PARAMS = {			
			{String.valueOf(R.string.settingsitem_detail_millisecs), "milliseconds"},
	        {String.valueOf(R.string.settingsitem_detail_seconds), "seconds"},
	        {String.valueOf(R.string.settingsitem_detail_minutes), "minutes"}};
		
		static final String[][] LIMITMODE_PARAMS = {
			{String.valueOf(R.string.settingsitem_detail_user), "user"},
	        {String.valueOf(R.string.settingsitem_detail_frames), "frames"},
	        {String.valueOf(R.string.settingsitem_detail_timer), "timer"}};
		
		static final String[][] ENCODER_PARAMS = {
			{String.valueOf(R.string.settingsitem_detail_h264), "h264"},
	        {String.valueOf(R.string.settingsitem_detail_mp4), "mp4"},
	        {String.valueOf(R.string.settingsitem_detail_mov), "mov"}};
		
		
		/**
		 * The values are built from the bitrate constants, so they are the same numeric strings
		 * that getSetting parses and parseQuality matches, for example "7500000" for medium.
		 */
		static final String[][] QUALITY_PARAMS = {
			{String.valueOf(R.string.settingsitem_detail_very_high), String.valueOf(BITRATE_VERY_HIGH)},
	        {String.valueOf(R.string.settingsitem_detail_high), String.valueOf(BITRATE_HIGH)},
	        {String.valueOf(R.string.settingsitem_detail_medium), String.valueOf(BITRATE_MEDIUM)},
	        {String.valueOf(R.string.settingsitem_detail_low), String.valueOf(BITRATE_LOW)}};
		
		static final String[][] FILEFORMAT_PARAMS = {
			{String.valueOf(R.string.render_fileformat_project), "projectimage"},
	        {String.valueOf(R.string.render_fileformat_image), "onlyimage"},
	        {String.valueOf(R.string.render_fileformat_timestamp), "timestamp"}};
	}
	// END OF SECTION VALUE-STRUCTURE -->
	
	
	public static String GALLERY_USERNAME = "galleryUsername";
	public static String GALLERY_AUTHTOKEN = "galleryAuthToken";
	public static final class OTHER_PARAMS {
		public static final String BUY = "buy";
		public static final String TUTORIAL = "tutorial";
		public static final String RATE = "rate";
		public static final String SHARE = "share";
		public static final String FEEDBACK = "feedback";
		public static final String FAQ = "faq";
		/**
		 * Uses the same [key, title id] layout as the other *_ITEMS tables, with the HEADER row
		 * first.
		 */
		static final String[][] OTHER_ITEMS = {  // [key, title resource id]
			{HEADER, String.valueOf(R.string.settingsitem_other_header)},
			{BUY, String.valueOf(R.string.settingsitem_other_buy)},
			{TUTORIAL, String.valueOf(R.string.settingsitem_other_tutorial)},
			{RATE, String.valueOf(R.string.settingsitem_other_rate)},
			{SHARE, String.valueOf(R.string.settingsitem_other_share)},
			{FEEDBACK, String.valueOf(R.string.settingsitem_other_feedback)},
			{FAQ, String.valueOf(R.string.settingsitem_other_faq)}};
	}
	public static final class CAPTURE_PARAMS {
		public static final String INTERVAL = "interval";
		public static final String TIMESCALE = "timescale";
		public static final String LIMITMODE = "limitmode";
		public static final String LIMITVALUE = "limitvalue";
		public static final String DELAY = "delay";
		public static final String RESOLUTION = "resolution";
		public static final String FOCUSMODE = "focusmode";
		public static final String SHUTTER = "shutter";
		public static final String COMPATIBILITY = "compatibility";
		public static final String DIRECTORY = "directory";
		public static final String BACKGROUNDMODE = "backgroundmode";
		public static final String USE_CAMERA_2 = "use_camera2";
		public static final String GEOLOCATION = "geolocation";
		public static final String DIM = "dim";
		public static final String ONIONSKIN = "onionskin";
		public static final String SCHEDULE = "schedule";
		
		public static final String LIMITFRAMES_DEFAULT = "100";
		public static final String LIMITTIMER_DEFAULT = "600";
		
		/**
		 * GEOLOCATION, ONIONSKIN and USE_CAMERA_2 have defaults in getDefaultValue but no row
		 * here, so they are not part of this section's list.
		 */
		static final String[][] CAPTURE_ITEMS = {  // [key, title resource id]
			{HEADER, String.valueOf(R.string.settingsitem_capture_header)},
			{INTERVAL, String.valueOf(R.string.settingsitem_capture_interval)},
			{TIMESCALE, String.valueOf(R.string.settingsitem_capture_timescale)},
			{LIMITMODE, String.valueOf(R.string.settingsitem_capture_limitmode)},
			{LIMITVALUE, String.valueOf(R.string.settingsitem_capture_limitvalue)},
			{DELAY, String.valueOf(R.string.settingsitem_capture_delay)},
			{RESOLUTION, String.valueOf(R.string.settingsitem_capture_resolution)},
			{FOCUSMODE, String.valueOf(R.string.settingsitem_capture_focusmode)},
			{SHUTTER, String.valueOf(R.string.settingsitem_capture_shutter)},
			{BACKGROUNDMODE, String.valueOf(R.string.settingsitem_capture_backgroundmode)},
			{COMPATIBILITY, String.valueOf(R.string.settingsitem_capture_compability)},
			{DIM, String.valueOf(R.string.settingsitem_capture_dim)},
			{SCHEDULE, String.valueOf(R.string.settingsitem_capture_schedule)},
			{DIRECTORY, String.valueOf(R.string.settingsitem_capture_directory)}};
	}
	
	public static final class RENDER_PARAMS {
		public static final String ENCODER = "renderencoder";
		public static final String FPS = "renderfps";
		public static final String FILEFORMAT = "fileformat";
		public static final String QUALITY = "renderquality";
		public static final String PROMOENDING = "promoending";
		
		/**
		 * As in the capture list, HEADER comes first, and each key here has a default in
		 * getDefaultValue.
		 */
		static final String[][] RENDER_ITEMS = {   // [key, title resource id]
			{HEADER, String.valueOf(R.string.settingsitem_render_header)},
			{ENCODER, String.valueOf(R.string.settingsitem_render_encoder)},
			{QUALITY, String.valueOf(R.string.settingsitem_render_quality)},
			{FPS, String.valueOf(R.string.settingsitem_render_fps)},
			{FILEFORMAT, String.valueOf(R.string.settingsitem_render_fileformat)},
			{PROMOENDING, String.valueOf(R.string.settingsitem_promo_ending)}};
	}
}
