package com.ui.LapseIt;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.view.WindowManager;
import android.widget.TextView;

import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

import ui.utils.GeneralUtils;

/**
 * The what's-new dialog. It is shown once for each versionName; the version it was shown for is
 * kept in the "recentchanges" setting.
 */
public class RecentChanges {
	static final String SHOWN_VERSION = "recentchanges";

	public static void setupRecentChanges(Activity activity) {
		String version = Main.versionName();
		if (version.contentEquals(String.valueOf(SettingsHelper.getSetting(activity, SHOWN_VERSION))))
			return;
		// Stored before showing, so a failed show does not bring the dialog back on every resume.
		SettingsHelper.updateSetting(activity, SHOWN_VERSION, version);

		TextView title = GeneralUtils.getTitleViewForDialog(activity,
				"<b>" + activity.getString(R.string.recentchanges_title).replace("XXX", version) + "</b>", true);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity)
			.setCustomTitle(title)
			.setMessage(Html.fromHtml(activity.getString(R.string.recentchanges_message)))
			.setPositiveButton(R.string.dialog_understand, null);
		try {
			alertBuilder.show();
		}
		catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}
}
