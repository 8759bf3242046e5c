/*
 * Robolectric tests of the start screen. Each test launches StartView through the full
 * create-to-resume setup, clicks one of its buttons or menu items, and checks the activity it asks
 * to start, the toast or the dialog it shows. Promo codes and the tutorial video come from the
 * local GalleryServer, whose base address SERVER holds. waitUntil polls while idling the main
 * looper, so results posted back from background work get delivered. Settings such as the capture
 * folder are written through SettingsHelper before a click to steer which path the screen takes.
 */
package com.ui.LapseIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.ui.LapseIt.capture.Capture2View;
import com.ui.LapseIt.capture.CaptureView;
import com.ui.LapseIt.capture.ScheduleView;
import com.ui.LapseIt.list.ListHostView;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseIt.settings.SettingsView;
import com.ui.LapseItPro.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lapseit.stubs.GalleryServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartViewTest {
	/**
	 * Id of the tutorial file; the played URL must contain it.
	 */
	public static final String TUTORIAL_ID = "0BzQ4aZAA5apRWnpSSnp3YXd2bEE";
	/**
	 * Evaluated when the class loads, so the server runs before any test; the returned value is
	 * the base for the test's URLs.
	 */
	public static final String SERVER = GalleryServer.ensureStarted();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * setup() drives the activity through create, start and resume, so its views and first dialogs
	 * exist on return.
	 */
	private StartView launch() {
		return Robolectric.buildActivity(StartView.class).setup().get();
	}

	/**
	 * Takes the next started intent off the shadow's queue, or null when none is left; each intent
	 * is returned only once.
	 */
	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/**
	 * Polls every 20 ms for up to 15 s, idling the main looper between checks so callbacks posted
	 * by background work can run. It fails with "timed out" once the deadline passes, and
	 * Capture2ViewTest reuses it.
	 */
	public static void waitUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void homeShowsProVersionAndWhatsNewOncePerVersion() {
		StartView activity = launch();
		assertFalse(Main.versionName().isEmpty());
		assertEquals("Lapse It " + Main.versionName() + " • Pro", ((TextView) activity.findViewById(R.id.start_lapseittext)).getText().toString());
		assertEquals(activity.getString(R.string.start_proedition), ((TextView) activity.findViewById(R.id.start_gopro)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_fullversion).getVisibility());
		// The first launch shows one dialog. A second launch of the same version adds none, so the
		// count stays at 1.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		launch();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void newCaptureMakesTheFolderAndOpensTheChosenCamera() {
		StartView activity = launch();
		// The folder does not exist yet; the click has to create it before the capture screen is
		// started.
		File folder = new File(tmp.getRoot(), "LapseItPro");
		SettingsHelper.updateSetting(activity, "directory", folder.getPath());
		activity.findViewById(R.id.btn_newcapture).performClick();
		assertTrue(folder.isDirectory());
		assertEquals(CaptureView.class.getName(), className(next(activity)));

		// With use_camera2 enabled, the same button picks Capture2View instead of CaptureView.
		SettingsHelper.updateSetting(activity, "use_camera2", "enabled");
		activity.findViewById(R.id.btn_newcapture).performClick();
		assertEquals(Capture2View.class.getName(), className(next(activity)));
	}

	@Test
	public void aFolderThatCannotBeMadeOpensNothing() throws Exception {
		StartView activity = launch();
		// The path lies under a regular file, so no folder can be made there. Both the new-capture
		// and the projects buttons must then toast the SD card error and start nothing.
		SettingsHelper.updateSetting(activity, "directory", new File(tmp.newFile("plain"), "frames").getPath());
		for (int button : new int[] { R.id.btn_newcapture, R.id.btn_listcapture }) {
			// Cleared for each button, so the toast checked is the one that this click raised.
			ShadowToast.reset();
			activity.findViewById(button).performClick();
			assertEquals(activity.getString(R.string.error_sdcard_notfound), ShadowToast.getTextOfLatestToast());
			assertNull(next(activity));
		}
	}

	@Test
	public void projectsAndSettingsOpenTheirScreens() {
		StartView activity = launch();
		SettingsHelper.updateSetting(activity, "directory", tmp.getRoot().getPath());
		activity.findViewById(R.id.btn_listcapture).performClick();
		assertEquals(ListHostView.class.getName(), className(next(activity)));
		activity.findViewById(R.id.btn_settings).performClick();
		assertEquals(SettingsView.class.getName(), className(next(activity)));
	}

	@Test
	public void fullVersionScreenBuysAndShowsPromoCodes() throws Exception {
		// A PUT to the server sets what it returns at /promo.json: a promotional day with one
		// code, which the pro screen must then show.
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/promo.json").openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.getOutputStream().write("{\"promotional_day\":true,\"promotional_codes\":[\"BIRTHWEEK\"]}".getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());

		StartView home = launch();
		// Lite shows this button; the listener is the same in every build.
		home.findViewById(R.id.btn_fullversion).performClick();
		// The pro screen is built from the intent the home screen queued, as the system would
		// start it.
		final ProVersionView activity = Robolectric.buildActivity(ProVersionView.class, next(home)).setup().get();
		final TextView promo = (TextView) activity.findViewById(R.id.proversion_promo);
		// The promo comes from a background request, so the test polls until the text shows the
		// code.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return promo.getVisibility() == View.VISIBLE && promo.getText().toString().contains("BIRTHWEEK");
			}
		});

		activity.findViewById(R.id.proversion_buy).performClick();
		Intent store = next(activity);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.ui.LapseItPro", store.getDataString());
	}

	@Test
	public void tutorialPlaysTheVideoTheServerResolves() throws Exception {
		final StartView activity = launch();
		activity.findViewById(R.id.btn_tutorial).performClick();
		// The progress dialog stays up while the tutorial request runs. The started intent and the
		// closed dialog are only checked after waitUntil.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		final Intent[] play = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return (play[0] = next(activity)) != null;
			}
		});
		assertEquals(Intent.ACTION_VIEW, play[0].getAction());
		assertEquals("video/mp4", play[0].getType());
		assertEquals(SERVER + "/drive/v2/files/" + TUTORIAL_ID + "?alt=media", play[0].getDataString());
		assertFalse(progress.isShowing());
		// The server's placeholder: an MP4 file
		byte[] video = new URL(play[0].getDataString()).openStream().readAllBytes();
		// An MP4 file carries the type of its first box in bytes 4 to 7.
		assertEquals("ftyp", new String(video, 4, 4, "US-ASCII"));
	}

	@Test
	public void tutorialWithTheServerDownClosesTheDialog() throws Exception {
		StartView activity = launch();
		// With the server stopped the request fails, yet the dialog must still close and nothing
		// may start. The finally block starts the server again so that later tests can reach it.
		GalleryServer.stop();
		try {
			activity.findViewById(R.id.btn_tutorial).performClick();
			final Dialog progress = ShadowDialog.getLatestDialog();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return !progress.isShowing();
				}
			});
			assertNull(next(activity));
		} finally {
			GalleryServer.ensureStarted();
		}
	}

	@Test
	public void aCancelledTutorialWaitDropsTheResult() throws Exception {
		StartView activity = launch();
		// The request is held back until the wait is cancelled.
		List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask runnable is collected instead of run, so the request cannot finish
		// before the cancel.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		activity.findViewById(R.id.btn_tutorial).performClick();
		// Cancelling the dialog sets parseWasCanceled. Running the held task afterwards clears the
		// flag again and must start no activity.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.parseWasCanceled);
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.parseWasCanceled);
		assertNull(next(activity));
	}

	@Test
	public void menuOpensScheduleAndFaq() {
		StartView activity = launch();
		// RoboMenu lets onCreateOptionsMenu inflate real items that the test can then select.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_schedule));
		assertEquals(ScheduleView.class.getName(), className(next(activity)));
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_faq));
		FaqView faq = Robolectric.buildActivity(FaqView.class, next(activity)).setup().get();
		String text = ((TextView) faq.findViewById(R.id.faq_text)).getText().toString();
		// The FAQ view shows faq_text rendered from HTML; the length check keeps an empty text
		// from passing.
		assertEquals(Html.fromHtml(faq.getString(R.string.faq_text)).toString(), text);
		assertTrue(text.length() > 100);
	}

	@Test
	public void rateOpensTheStoreListing() {
		StartView activity = launch();
		activity.findViewById(R.id.home_reviews).performClick();
		Intent store = next(activity);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.ui.LapseItPro", store.getDataString());
	}

	@Test
	public void backClosesTheScreen() {
		StartView activity = launch();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void billingReportsNothingBoughtAndChangesNothing() {
		StartView activity = launch();
		shadowOf(Looper.getMainLooper()).idle();
		// Billing start-up logs "Billing Initialized" under the "trace" tag. The full-version flag
		// and its stored setting stay unset, and the screen neither closes nor starts anything.
		assertTrue(ShadowLog.getLogsForTag("trace").stream().anyMatch(l -> l.msg.equals("Billing Initialized")));
		assertFalse(Main.FULL_VERSION);
		assertNull(SettingsHelper.getSetting(activity, SettingsHelper.FULLVERSION));
		assertFalse(activity.isFinishing() || activity.isDestroyed());
		assertNull(next(activity));
	}

	@Test
	public void resultNinetyNineReopensCaptureView() {
		StartView activity = launch();
		SettingsHelper.updateSetting(activity, "directory", tmp.getRoot().getPath());
		SettingsHelper.updateSetting(activity, "use_camera2", "enabled");
		activity.findViewById(R.id.btn_newcapture).performClick();
		Intent capture2 = next(activity);
		// Delivers result code 99 for the Capture2View request; StartView answers by starting
		// CaptureView.
		shadowOf(activity).receiveResult(capture2, 99, null);
		assertEquals(CaptureView.class.getName(), className(next(activity)));
	}
}
