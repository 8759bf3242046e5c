/*
 * Builds a list of settings rows from SettingsHelper's capture, render and other item tables and
 * shows it through a two-type adapter in which header rows are disabled. A tap is routed by key.
 * Some keys open another screen or an action, keys with detail params open a single-choice dialog,
 * and number or directory keys open a text dialog. Both dialogs store the value through
 * SettingsHelper.updateSetting and then refresh the list, which reads every value again through
 * getDisplayValue.
 */
package com.ui.LapseIt.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ui.LapseIt.FaqView;
import com.ui.LapseIt.LapseItApplication;
import com.ui.LapseIt.Main;
import com.ui.LapseIt.ProVersionView;
import com.ui.LapseIt.capture.ScheduleView;
import com.ui.LapseIt.gallery.requests.GalleryGDriveDirectRequest;
import com.ui.LapseItPro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ui.utils.GeneralUtils;

/**
 * The settings screen: the capture, render and other rows of SettingsHelper, each section under
 * its header row.
 */
public class SettingsView extends Activity {

	/** Rows that take a whole number in a text field. */
	static final List<String> NUMBER_ITEMS = Arrays.asList(SettingsHelper.CAPTURE_PARAMS.INTERVAL,
			SettingsHelper.CAPTURE_PARAMS.LIMITVALUE, SettingsHelper.CAPTURE_PARAMS.DELAY,
			SettingsHelper.CAPTURE_PARAMS.DIM, SettingsHelper.RENDER_PARAMS.FPS);

	/**
	 * Each entry is {key, title string resource id in decimal}, and header rows use
	 * SettingsHelper.HEADER as their key; a row's index here is both its adapter position and its
	 * click position.
	 */
	private List<String[]> items = new ArrayList<String[]>();
	private BaseAdapter adapter;
	/**
	 * Set by the progress dialog's cancel listener, so a tutorial answer that arrives after the
	 * user backed out does not start a player.
	 */
	private boolean tutorialWasCanceled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingsview);

		// The Camera2 row goes directly after the compatibility row, not at the end, so it stays
		// inside the capture section.
		for (String[] item : SettingsHelper.CAPTURE_PARAMS.CAPTURE_ITEMS) {
			items.add(item);
			// Camera2 capture needs SDK 21: its row follows compatibility mode there.
			if (item[0].contentEquals(SettingsHelper.CAPTURE_PARAMS.COMPATIBILITY) && Build.VERSION.SDK_INT >= 21)
				items.add(new String[] {SettingsHelper.CAPTURE_PARAMS.USE_CAMERA_2, String.valueOf(R.string.settingsitem_capture_camera2)});
		}
		// Render rows, then other rows, follow the capture rows in their tables' own order.
		items.addAll(Arrays.asList(SettingsHelper.RENDER_PARAMS.RENDER_ITEMS));
		items.addAll(Arrays.asList(SettingsHelper.OTHER_PARAMS.OTHER_ITEMS));

		adapter = new SettingsAdapter();
		ListView list = (ListView) findViewById(R.id.settings_list);
		list.setAdapter(adapter);
		// Header rows never reach this listener, because isEnabled returns false for them.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String[] item = items.get(position);
				// The title is resolved here so the dialogs can show it.
				onSettingSelected(item[0], getString(Integer.parseInt(item[1])));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Other screens (capture menu, schedule) change the same settings.
		adapter.notifyDataSetChanged();
	}

	/**
	 * The value a row shows: the display name for a choice, the stored text otherwise.
	 */
	String getDisplayValue(String key) {
		// A missing setting gives an empty value, and getView then hides the value text.
		String value = SettingsHelper.getSetting(this, key);
		if (value == null)
			return "";
		// For a choice key, the stored value is matched against each param's second field and the
		// string resource in the first field is shown; a stored value found in no param falls
		// through and is shown as it is.
		String[][] params = SettingsHelper.getDetailParams(key);
		if (params != null) {
			for (String[] param : params) {
				if (param[1].contentEquals(value))
					return getString(Integer.parseInt(param[0]));
			}
		}
		return value;
	}

	/**
	 * Keys are tested in order: the action keys first, then any key with detail params gets a
	 * choice dialog, and only after that do number or directory keys get a text dialog. A key
	 * matching none of these does nothing.
	 */
	private void onSettingSelected(String key, String title) {
		if (key.contentEquals(SettingsHelper.CAPTURE_PARAMS.SCHEDULE))
			startActivity(new Intent(this, ScheduleView.class));
		else if (key.contentEquals(SettingsHelper.OTHER_PARAMS.BUY))
			startActivity(new Intent(this, ProVersionView.class));
		else if (key.contentEquals(SettingsHelper.OTHER_PARAMS.TUTORIAL))
			playTutorial();
		else if (key.contentEquals(SettingsHelper.OTHER_PARAMS.RATE))
			rate();
		else if (key.contentEquals(SettingsHelper.OTHER_PARAMS.SHARE)) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_share_subject));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.settings_share_text));
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.settingsitem_other_share)));
		}
		else if (key.contentEquals(SettingsHelper.OTHER_PARAMS.FEEDBACK)) {
			Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.settings_feedback_address)));
			// The subject carries the app version, and the body starts with two blank lines before
			// the device model and Android release, leaving room to type above them.
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Lapse It " + Main.versionName() + " feedback");
			mailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
			startActivity(Intent.createChooser(mailIntent, getString(R.string.settingsitem_other_feedback)));
		}
		else if (key.contentEquals(SettingsHelper.OTHER_PARAMS.FAQ))
			startActivity(new Intent(this, FaqView.class));
		else if (SettingsHelper.getDetailParams(key) != null)
			showChoiceDialog(key, title);
		else if (NUMBER_ITEMS.contains(key) || key.contentEquals(SettingsHelper.CAPTURE_PARAMS.DIRECTORY))
			showTextDialog(key, title);
	}

	private void showChoiceDialog(final String key, String title) {
		final String[][] params = SettingsHelper.getDetailParams(key);
		// String.valueOf turns a missing setting into the text "null", which matches no param, so
		// nothing is preselected; the same text is compared later to detect a change of limit
		// mode.
		final String current = String.valueOf(SettingsHelper.getSetting(this, key));
		String[] names = new String[params.length];
		// Stays -1, meaning no item is checked, when the stored value matches no param.
		int checked = -1;
		for (int p = 0; p < params.length; p++) {
			names[p] = getString(Integer.parseInt(params[p][0]));
			if (params[p][1].contentEquals(current))
				checked = p;
		}

		new AlertDialog.Builder(this)
			.setCustomTitle(GeneralUtils.getTitleViewForDialog(this, "<b>" + title + "</b>", true))
			.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String value = params[which][1];
					// The Lite version captures at 360p or 480p only, as StartView enforces.
					if (key.contentEquals(SettingsHelper.CAPTURE_PARAMS.RESOLUTION) && !Main.isFullVersion(SettingsView.this)
							&& !value.contentEquals("360p") && !value.contentEquals("480p")) {
						// The choice is not stored, and the dialog is already dismissed, so the
						// user reopens it after upgrading.
						startActivity(new Intent(SettingsView.this, ProVersionView.class));
						return;
					}
					SettingsHelper.updateSetting(SettingsView.this, key, value);
					// A new limit mode starts from its own default limit.
					if (key.contentEquals(SettingsHelper.CAPTURE_PARAMS.LIMITMODE) && !value.contentEquals(current)) {
						if (value.contentEquals("frames"))
							SettingsHelper.updateSetting(SettingsView.this, SettingsHelper.CAPTURE_PARAMS.LIMITVALUE, SettingsHelper.CAPTURE_PARAMS.LIMITFRAMES_DEFAULT);
						else if (value.contentEquals("timer"))
							SettingsHelper.updateSetting(SettingsView.this, SettingsHelper.CAPTURE_PARAMS.LIMITVALUE, SettingsHelper.CAPTURE_PARAMS.LIMITTIMER_DEFAULT);
					}
					// Refreshes every row, because a change of limit mode also rewrote the limit
					// value row.
					adapter.notifyDataSetChanged();
				}
			})
			.setNegativeButton(R.string.dialog_cancel, null)
			.show();
	}

	private void showTextDialog(final String key, String title) {
		// Number keys get a numeric keyboard and are parsed on save; the directory key takes free
		// text.
		final boolean isNumber = NUMBER_ITEMS.contains(key);
		final EditText input = new EditText(this);
		input.setId(R.id.settings_input);
		input.setSingleLine(true);
		if (isNumber)
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
		// A missing setting leaves the field empty.
		input.setText(SettingsHelper.getSetting(this, key));

		new AlertDialog.Builder(this)
			.setCustomTitle(GeneralUtils.getTitleViewForDialog(this, "<b>" + title + "</b>", true))
			.setView(input)
			.setPositiveButton(R.string.capture_set, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String value = input.getText().toString().trim();
					if (isNumber) {
						try {
							// Parsing and printing back normalises the input, so " 0015" is
							// trimmed, parsed and stored as "15". Text such as "abc", or a value
							// outside int range, shows a toast and keeps the old setting.
							value = String.valueOf(Integer.parseInt(value));
						} catch (NumberFormatException e) {
							GeneralUtils.createCenteredToast(SettingsView.this, getString(R.string.settings_not_a_number), Toast.LENGTH_LONG);
							return;
						}
					}
					else if (value.length() == 0)
						return;
					// Reached only with a parsed number or non-empty text, because an empty
					// directory entry returns early and keeps the stored value.
					SettingsHelper.updateSetting(SettingsView.this, key, value);
					adapter.notifyDataSetChanged();
				}
			})
			.setNegativeButton(R.string.dialog_cancel, null)
			.show();
	}

	/**
	 * Plays the tutorial video as StartView does: the server resolves the Drive file to a video
	 * URL, which any video player opens.
	 */
	private void playTutorial() {
		// Back cancels the dialog but a touch outside does not; cancelling only raises the flag,
		// and the request itself keeps running.
		final ProgressDialog parseProgress = new ProgressDialog(this);
		parseProgress.setMessage("Preparing to play !\nPlease wait ...");
		parseProgress.setCancelable(true);
		parseProgress.setCanceledOnTouchOutside(false);
		parseProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				tutorialWasCanceled = true;
			}
		});
		parseProgress.show();
		// Reset for this request, after the dialog is shown, so an earlier cancel does not
		// suppress this one.
		tutorialWasCanceled = false;

		// The fixed id names the tutorial file; the listener receives either a playable video URL
		// or a failure.
		new GalleryGDriveDirectRequest("0BzQ4aZAA5apRWnpSSnp3YXd2bEE", new GalleryGDriveDirectRequest.GalleryGDriveDirectListener() {
			@Override
			public void onGalleryDriveParsed(String videoURL) {
				// Checked because the user may already have cancelled and closed the dialog.
				if (parseProgress.isShowing())
					parseProgress.dismiss();
				// No player is started once the user has cancelled or the screen is closing.
				if (tutorialWasCanceled || isFinishing())
					return;
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(videoURL), "video/mp4");
				// startActivity throws when no app can view video/mp4, and the catch shows a toast
				// instead.
				try {
					startActivity(i);
				}
				catch (Exception e) {
					e.printStackTrace();
					GeneralUtils.createCenteredToast(SettingsView.this, "It was not possible to play the video, check your internet connection and try again.", Toast.LENGTH_LONG);
				}
			}

			@Override
			public void onGalleryDriveFailed(String errorMesssage) {
				// A failure only closes the dialog; any exception from dismiss is logged to crash
				// reporting rather than crashing the screen.
				try {
					if (parseProgress.isShowing())
						parseProgress.dismiss();
				} catch (Exception e) {
					LapseItApplication.crashlyticsLogException(e);
				}
			}
		}).execute();
	}

	/**
	 * The store is chosen by forAmazon(), the listing by isPro(); the store app link first, the
	 * web page when no app handles it.
	 */
	private void rate() {
		String packageName = Main.isPro() ? "com.ui.LapseItPro" : "com.ui.LapseIt";
		String appLink = Main.forAmazon() ? "amzn://apps/android?p=" : "market://details?id=";
		String webLink = Main.forAmazon() ? "http://www.amazon.com/gp/mas/dl/android?p=" : "https://play.google.com/store/apps/details?id=";
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink + packageName)));
		}
		catch (Exception e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink + packageName)));
		}
	}

	/**
	 * Two view types let the ListView recycle header views and row views separately, so the
	 * convertView passed to getView always matches the row's layout.
	 */
	private class SettingsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is a header and type 1 a settings row.
			return items.get(position)[0].contentEquals(SettingsHelper.HEADER) ? 0 : 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows can't be clicked or selected.
			return getItemViewType(position) == 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String[] item = items.get(position);
			String title = getString(Integer.parseInt(item[1]));
			if (getItemViewType(position) == 0) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.settingsview_header, parent, false);
				((TextView) convertView.findViewById(R.id.settingsitem_header)).setText(title);
				return convertView;
			}
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.settingsview_item, parent, false);
			((TextView) convertView.findViewById(R.id.settingsitem_title)).setText(title);
			TextView valueText = (TextView) convertView.findViewById(R.id.settingsitem_value);
			// Read on every bind, so notifyDataSetChanged shows values changed here or on other
			// screens.
			String value = getDisplayValue(item[0]);
			valueText.setText(value);
			// A row with no stored value shows only its title.
			valueText.setVisibility(value.length() > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
