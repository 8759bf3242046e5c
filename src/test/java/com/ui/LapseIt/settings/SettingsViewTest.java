/*
 * Robolectric tests of the settings screen, opened from the home screen's settings button as a
 * user would. Rows are found by key: each adapter item is a `String[]` whose first element is the
 * key. `tap` clicks a row and returns the activity it started, and `enter` types into the input
 * dialog and confirms. Assertions read stored values through `SettingsHelper.getSetting` and the
 * shown text through a freshly built row view. The last test also follows the tutorial row to the
 * stub gallery server.
 */
package com.ui.LapseIt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ui.LapseIt.FaqView;
import com.ui.LapseIt.ProVersionView;
import com.ui.LapseIt.StartView;
import com.ui.LapseIt.StartViewTest;
import com.ui.LapseIt.capture.ScheduleView;
import com.ui.LapseItPro.R;

import java.util.concurrent.Callable;

import lapseit.stubs.GalleryServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {
	private SettingsView activity;
	private ListView list;

	/** Opens the settings as the home screen's settings button does. */
	@Before
	public void openFromHome() {
		// The tutorial row fetches from the stub server, so it must be running before any screen
		// opens.
		GalleryServer.ensureStarted();
		StartView home = Robolectric.buildActivity(StartView.class).setup().get();
		home.findViewById(R.id.btn_settings).performClick();
		// The intent the home screen actually started is used, so the settings get whatever extras
		// it set.
		activity = Robolectric.buildActivity(SettingsView.class, shadowOf(home).getNextStartedActivity()).setup().get();
		list = (ListView) activity.findViewById(R.id.settings_list);
	}

	private int position(String key) {
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			if (((String[]) list.getAdapter().getItem(p))[0].contentEquals(key))
				return p;
		}
		// An unknown key fails the test, naming the key.
		throw new AssertionError(key);
	}

	private String rowText(int position, int id) {
		// A null convert view makes the adapter inflate a new row, so the text reflects the
		// current stored value.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private Intent tap(String key) {
		int p = position(key);
		// The position doubles as the item id.
		list.performItemClick(null, p, p);
		// Null when the row opened a dialog instead of a screen.
		return shadowOf(activity).getNextStartedActivity();
	}

	private void enter(String key, String text) {
		tap(key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.settings_input)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs work the click posted, such as a toast, before the test checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsTheSectionsWithTitlesAndValues() {
		String[] headers = { activity.getString(R.string.settingsitem_capture_header),
				activity.getString(R.string.settingsitem_render_header), activity.getString(R.string.settingsitem_other_header) };
		int found = 0;
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			// Disabled rows are the section headers, expected in the order capture, render, other.
			if (!list.getAdapter().isEnabled(p))
				assertEquals(headers[found++], rowText(p, R.id.settingsitem_header));
		}
		assertEquals(3, found);
		assertEquals(activity.getString(R.string.settingsitem_capture_interval), rowText(position("interval"), R.id.settingsitem_title));
		// With no stored value, the interval row shows its default of 2.
		assertEquals("2", rowText(position("interval"), R.id.settingsitem_value));
		assertEquals(activity.getString(R.string.settingsitem_detail_high), rowText(position("renderquality"), R.id.settingsitem_value));
	}

	@Test
	public void aChoiceRowStoresTheRealValue() {
		tap("timescale");
		// Choice item 2 is stored as `minutes`, while the row shows the localised label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("minutes", SettingsHelper.getSetting(activity, "timescale"));
		assertEquals(activity.getString(R.string.settingsitem_detail_minutes), rowText(position("timescale"), R.id.settingsitem_value));

		// A new limit mode starts from its own default limit.
		tap("limitmode");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("frames", SettingsHelper.getSetting(activity, "limitmode"));
		// Switching the limit mode replaces the limit value with that mode's default.
		assertEquals(SettingsHelper.CAPTURE_PARAMS.LIMITFRAMES_DEFAULT, SettingsHelper.getSetting(activity, "limitvalue"));
	}

	@Test
	public void numberAndFolderRowsTakeText() {
		enter("interval", "5");
		assertEquals("5", SettingsHelper.getSetting(activity, "interval"));
		// Entering an interval leaves the time scale at `seconds`.
		assertEquals("seconds", SettingsHelper.getSetting(activity, "timescale"));
		assertEquals("5", rowText(position("interval"), R.id.settingsitem_value));

		String folder = activity.getCacheDir() + "/frames";
		enter("directory", folder);
		assertEquals(folder, SettingsHelper.getSetting(activity, "directory"));
	}

	@Test
	public void aNumberRowRefusesText() {
		enter("renderfps", "fast");
		assertEquals(activity.getString(R.string.settings_not_a_number), ShadowToast.getTextOfLatestToast());
		// Text that is not a number is refused, and the frame rate keeps its default of 20.
		assertEquals("20", SettingsHelper.getSetting(activity, "renderfps"));
	}

	@Test
	public void scheduleAndOtherRowsOpenTheirScreens() throws Exception {
		assertEquals(ScheduleView.class.getName(), tap("schedule").getComponent().getClassName());
		assertEquals(ProVersionView.class.getName(), tap("buy").getComponent().getClassName());
		assertEquals(FaqView.class.getName(), tap("faq").getComponent().getClassName());
		assertEquals("market://details?id=com.ui.LapseItPro", tap("rate").getDataString());

		// Share and feedback start a chooser, so the real intent is read from its `EXTRA_INTENT`.
		Intent share = tap("share").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		Intent mail = tap("feedback").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:"));

		tap("tutorial");
		// The dialog stays up while the tutorial's address is fetched; `waitUntil` then polls
		// until a play intent is started.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		final Intent[] play = new Intent[1];
		StartViewTest.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return (play[0] = shadowOf(activity).getNextStartedActivity()) != null;
			}
		});
		assertEquals(StartViewTest.SERVER + "/drive/v2/files/" + StartViewTest.TUTORIAL_ID + "?alt=media", play[0].getDataString());
		assertEquals("video/mp4", play[0].getType());
	}
}
