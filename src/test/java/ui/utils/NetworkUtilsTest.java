/*
 * Drives the gallery account flows of the login dialog and UploadFormView under Robolectric, then
 * checks each outcome twice: in the app (stored settings, toasts, dialogs, result codes) and on
 * the gallery server itself through the static http helper, which calls Main's request URLs
 * directly. The app's requests run on other threads, so every check of an asynchronous result goes
 * through waitFor or waitForDialog, which idle the main looper until a condition holds or 15
 * seconds pass. Names come from unique so that each test's accounts differ from any already on the
 * server. signUp, login and logIn create accounts and stored credentials without going through the
 * UI.
 */
package ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ui.LapseIt.Main;
import com.ui.LapseIt.gallery.requests.GalleryFollowRequestTask;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseIt.upload.UploadFormView;
import com.ui.LapseItPro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import lapseit.stubs.GalleryServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class NetworkUtilsTest {

	private Activity host;

	@Before
	public void setUp() {
		// One test stops the server and restarts it in a finally block; calling ensureStarted here
		// means every test begins with the server reachable.
		GalleryServer.ensureStarted();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void signUpFromTheLoginDialogStoresTheTokenAndUploadsTheAvatar() throws Exception {
		// The neutral button starts the sign-up form for a result; idling the looper runs any
		// posted work before the started intent is read.
		NetworkUtils.createLoginDialog(host, true).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		Intent signUp = shadowOf(host).getNextStartedActivityForResult().intent;
		// The form is built from the very intent the dialog started, so the test covers what the
		// dialog passes on.
		UploadFormView form = Robolectric.buildActivity(UploadFormView.class, signUp).setup().get();
		String user = unique("ann");
		fill(form, user, "secret", "secret", user + "@example.com");
		text(form, R.id.uploadUserFirstname, "Ann");
		// pickAvatar returns the 150x150 bitmap given back as the crop result; assertAvatarServed
		// later compares it byte for byte with what the server serves.
		Bitmap avatar = pickAvatar(form);
		((CheckBox) form.findViewById(R.id.checkFormAgree)).setChecked(true);
		form.findViewById(R.id.uploadSignButton).performClick();

		// The sign-up reply arrives on another thread, and the welcome dialog's title is the sign
		// that it was handled; the checks after it depend on that.
		final AlertDialog welcome = waitForDialog("Welcome to our Gallery");
		assertEquals(user, SettingsHelper.getSetting(form, SettingsHelper.GALLERY_USERNAME));
		assertEquals(login(user, "secret"), SettingsHelper.getSetting(form, SettingsHelper.GALLERY_AUTHTOKEN));
		assertEquals(UploadFormView.RESULT_REGISTERED, shadowOf(form).getResultCode());
		assertEquals("Ann", userRow(user).getString("firstname"));
		// The form only finishes once the welcome dialog is dismissed; the avatar upload may still
		// be running, so assertAvatarServed polls for it.
		welcome.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(form.isFinishing());
		assertAvatarServed(user, avatar);
	}

	@Test
	public void refusedSignUpsSendNothingAndATakenNameOrEmailShowsTheServersMessage() throws Exception {
		// Built with no intent, the form signs up a new user. Each refusal below shows its toast
		// during the click itself, so no waiting is needed, and the null userRow afterwards shows
		// that none of them reached the server.
		UploadFormView form = Robolectric.buildActivity(UploadFormView.class).setup().get();
		String user = unique("bob");
		CheckBox agree = (CheckBox) form.findViewById(R.id.checkFormAgree);
		agree.setChecked(true);
		form.findViewById(R.id.uploadSignButton).performClick();
		assertEquals("Please, all fields must be filled.", ShadowToast.getTextOfLatestToast());
		fill(form, user, "one", "two", user + "@example.com");
		form.findViewById(R.id.uploadSignButton).performClick();
		assertEquals("Your password does not match !", ShadowToast.getTextOfLatestToast());
		fill(form, user, "one", "one", "not-an-email");
		form.findViewById(R.id.uploadSignButton).performClick();
		assertEquals("Your email is invalid !", ShadowToast.getTextOfLatestToast());
		fill(form, user, "one", "one", user + "@example.com");
		agree.setChecked(false);
		form.findViewById(R.id.uploadSignButton).performClick();
		assertEquals("You need to agree with the terms or hit back button !", ShadowToast.getTextOfLatestToast());
		assertNull(userRow(user));

		// The name is registered directly on the server, so reusing it from the form must bring up
		// the server's own "already taken" message, store no token and leave the form open.
		String taken = signUp(unique("cy"));
		fill(form, taken, "one", "one", user + "@example.com");
		agree.setChecked(true);
		form.findViewById(R.id.uploadSignButton).performClick();
		AlertDialog refused = waitForDialog("Review your information");
		assertTrue(shadowOf(refused).getMessage().toString().contains("already taken"));
		assertNull(SettingsHelper.getSetting(form, SettingsHelper.GALLERY_AUTHTOKEN));
		assertFalse(form.isFinishing());

		// A taken email
		ShadowAlertDialog.reset();
		fill(form, user, "one", "one", taken + "@example.com");
		form.findViewById(R.id.uploadSignButton).performClick();
		// Without the reset above, waitForDialog would match the earlier dialog with the same
		// title and return at once.
		refused = waitForDialog("Review your information");
		assertTrue(shadowOf(refused).getMessage().toString().contains("already registered"));
		assertNull(SettingsHelper.getSetting(form, SettingsHelper.GALLERY_AUTHTOKEN));
		assertNull(userRow(user));
	}

	@Test
	public void loginStoresUserAndTokenAndShowsTheServersMessageOnFailure() throws Exception {
		// signUp always uses the password "secret", so "wrong" must fail; the dialog stays open
		// and no token is stored.
		String user = signUp(unique("dee"));
		final AlertDialog dialog = NetworkUtils.createLoginDialog(host, true);
		text(dialog, R.id.loginUser, user);
		text(dialog, R.id.loginPassword, "wrong");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());
		assertNull(SettingsHelper.getSetting(host, SettingsHelper.GALLERY_AUTHTOKEN));

		text(dialog, R.id.loginPassword, "secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A successful login closes the dialog, which is the sign that the user and token were
		// written.
		waitFor(() -> !dialog.isShowing());
		assertEquals(user, SettingsHelper.getSetting(host, SettingsHelper.GALLERY_USERNAME));
		assertEquals(login(user, "secret"), SettingsHelper.getSetting(host, SettingsHelper.GALLERY_AUTHTOKEN));
	}

	@Test
	public void editProfileSendsTheChangedFieldsAndTheNewAvatar() throws Exception {
		// An email already registered to another account, used to make the first profile edit
		// fail.
		String taken = signUp(unique("eda")) + "@example.com";
		String user = signUp(unique("eve"));
		// logIn stores a token, so userRow sends the auth header and the edit runs as this user.
		logIn(user);
		JSONObject profile = userRow(user);
		assertEquals(user + "@example.com", profile.getString("email"));
		Intent edit = new Intent(host, UploadFormView.class).putExtra("profileData", profile.toString());
		UploadFormView form = Robolectric.buildActivity(UploadFormView.class, edit).setup().get();
		text(form, R.id.uploadUserStatus, "Shooting clouds");
		text(form, R.id.uploadUserEmail, taken);
		form.findViewById(R.id.uploadSignButton).performClick();
		waitFor(() -> "This email is already registered !".equals(ShadowToast.getTextOfLatestToast()));
		// The status stays empty because the refused edit changed nothing on the server.
		assertEquals("", userRow(user).getString("status"));
		assertFalse(form.isFinishing());

		// A 600x400 photo, and no crop app: the form takes it at most 250 pixels wide
		text(form, R.id.uploadUserEmail, user + "@example.com");
		form.findViewById(R.id.profile_avatar_image).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		File photo = File.createTempFile("photo", ".png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// With checkActivities on, only intents that some activity resolves can start, so the crop
		// step finds no app and the form scales the photo itself.
		shadowOf(form.getApplication()).checkActivities(true);
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		form.findViewById(R.id.uploadSignButton).performClick();

		waitFor(() -> form.isFinishing());
		assertEquals(35434, shadowOf(form).getResultCode());
		assertEquals("Shooting clouds", userRow(user).getString("status"));
		byte[] avatar = http("GET", Main.REQUESTS_S3_AVATAR.replace("{username}", user), null, null);
		Bitmap served = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
		// Scaling 600x400 to a width of 250 gives a height of 400 * 250 / 600 = 166.7, which
		// rounds to 167.
		assertEquals(250, served.getWidth());
		assertEquals(167, served.getHeight());
	}

	@Test
	public void aDownServerEndsProfileEditAndSignUpWithAMessage() throws Exception {
		// Both forms are prepared while the server is up, because the edit form needs the user's
		// row from it; only the submits run after stop. The finally block restarts the server for
		// the tests that follow.
		String user = signUp(unique("hal"));
		logIn(user);
		UploadFormView edit = Robolectric.buildActivity(UploadFormView.class, new Intent(host, UploadFormView.class)
				.putExtra("profileData", userRow(user).toString())).setup().get();
		text(edit, R.id.uploadUserStatus, "Away");
		pickAvatar(edit);
		UploadFormView form = Robolectric.buildActivity(UploadFormView.class).setup().get();
		fill(form, unique("ida"), "secret", "secret", "ida@example.com");
		((CheckBox) form.findViewById(R.id.checkFormAgree)).setChecked(true);
		GalleryServer.stop();
		try {
			edit.findViewById(R.id.uploadSignButton).performClick();
			// Read right after the click, the latest dialog is the one shown while the request
			// runs; it must be closed once the failure toast appears.
			Dialog updating = ShadowDialog.getLatestDialog();
			waitFor(() -> edit.getString(R.string.server_unreachable).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(updating.isShowing());
			assertFalse(edit.isFinishing());

			form.findViewById(R.id.uploadSignButton).performClick();
			Dialog signing = ShadowDialog.getLatestDialog();
			waitFor(() -> "An error ocurred while signing in, please try again !".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(signing.isShowing());
		} finally {
			GalleryServer.ensureStarted();
		}
	}

	@Test
	public void authenticatedRequestsCarryTheStoredTokenAndOthersGet401() throws Exception {
		String followed = signUp(unique("fay"));
		// The one-element array lets the anonymous listener report back; null means it has not
		// been called yet, an Integer means failure and a JSONObject means success.
		final Object[] outcome = new Object[1];
		GalleryFollowRequestTask.GalleryFollowRequestListener listener = new GalleryFollowRequestTask.GalleryFollowRequestListener() {
			public void onGalleryFollowResult(JSONObject resultJSON) {
				outcome[0] = resultJSON;
			}

			public void onGalleryFollowFailed(int errorCode, String errorMessage) {
				outcome[0] = errorCode;
			}
		};
		// No log in has happened in this test, and the server answers the follow request with 401.
		new GalleryFollowRequestTask(host, listener, followed, false).execute();
		waitFor(() -> outcome[0] != null);
		assertEquals(401, outcome[0]);

		logIn(signUp(unique("gus")));
		outcome[0] = null;
		new GalleryFollowRequestTask(host, listener, followed, false).execute();
		waitFor(() -> outcome[0] != null);
		assertTrue(((JSONObject) outcome[0]).getBoolean("is_following"));
		// The followed user is new, so after this one follow its count is exactly 1.
		assertEquals(1, userRow(followed).getInt("followers"));
	}

	// Helpers

	private Bitmap pickAvatar(Activity form) {
		form.findViewById(R.id.profile_avatar_image).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		// The avatar dialog's neutral button must start a picker; the picked content URI then
		// makes the form start a crop, whose result carries the bitmap in the "data" extra.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
		Bitmap avatar = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		avatar.eraseColor(0xFF3366CC);
		shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", avatar));
		return avatar;
	}

	private void assertAvatarServed(String user, Bitmap avatar) throws Exception {
		// Both sides are turned into ISO-8859-1 strings, which map each byte to one character, so
		// equal strings mean equal bytes.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
		final String url = Main.REQUESTS_S3_AVATAR.replace("{username}", user);
		// http returns an empty body for any non-2xx answer, so polling for a non-empty body waits
		// until the upload has landed.
		waitFor(() -> http("GET", url, null, null).length > 0);
		assertEquals(new String(png.toByteArray(), "ISO-8859-1"), new String(http("GET", url, null, null), "ISO-8859-1"));
	}

	private static void fill(Activity form, String user, String pass, String confirm, String email) {
		text(form, R.id.uploadUserUser, user);
		text(form, R.id.uploadUserPw, pass);
		text(form, R.id.uploadUserPwConfirm, confirm);
		text(form, R.id.uploadUserEmail, email);
	}

	private static void text(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	private static void text(AlertDialog dialog, int id, String value) {
		((EditText) dialog.findViewById(id)).setText(value);
	}

	public static String unique(String prefix) {
		// nanoTime in base 36 keeps names short and distinct between calls; for example, 1295
		// becomes "zz".
		return prefix + Long.toString(System.nanoTime(), 36);
	}

	/** Signs up through the server's own call (password "secret"). */
	public static String signUp(String user) throws Exception {
		// The reply is not checked; a refused sign-up only shows up later, when the account is
		// missing.
		http("PUT", Main.REQUESTS_EC2_URL + "/users/", "username=" + user + "&password=secret&email=" + user + "@example.com", null);
		return user;
	}

	public static String login(String user, String password) throws Exception {
		String body = new String(http("POST", Main.REQUESTS_EC2_URL + "/login/", "username=" + user + "&password=" + password, null), "UTF-8");
		// After a failed login the body is empty, so JSONObject throws rather than returning a
		// token.
		return new JSONObject(body).getString("authToken");
	}

	/** Stores the user and token as a log in does. */
	public static void logIn(String user) throws Exception {
		SettingsHelper.updateSetting(com.ui.LapseIt.LapseItApplication.getContext(), SettingsHelper.GALLERY_USERNAME, user);
		SettingsHelper.updateSetting(com.ui.LapseIt.LapseItApplication.getContext(), SettingsHelper.GALLERY_AUTHTOKEN, login(user, "secret"));
	}

	private static JSONObject userRow(String user) throws Exception {
		String token = SettingsHelper.getSetting(com.ui.LapseIt.LapseItApplication.getContext(), SettingsHelper.GALLERY_AUTHTOKEN);
		// The LAPSEIT_AUTH header is "user:token", and it is sent only when a token is stored; the
		// user list is scanned in order, and null means no such user.
		String auth = token == null ? null : user + ":" + token;
		JSONArray users = new JSONArray(new String(http("GET", Main.REQUESTS_EC2_URL + "/users/", null, auth), "UTF-8"));
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("username").equals(user))
				return users.getJSONObject(i);
		return null;
	}

	/** The body of a 2xx answer, else an empty array. */
	public static byte[] http(String method, String url, String form, String auth) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (auth != null)
			c.setRequestProperty("LAPSEIT_AUTH", auth);
		if (form != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		// Integer division groups status codes: 204 / 100 gives 2, 404 / 100 gives 4. The check
		// comes before getInputStream, which throws on error statuses.
		if (c.getResponseCode() / 100 != 2)
			return new byte[0];
		InputStream in = c.getInputStream();
		byte[] body = in.readAllBytes();
		in.close();
		return body;
	}

	public static AlertDialog waitForDialog(final String title) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the main looper until the condition holds (the app's requests run on other threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 15 second deadline; each round runs the posted main-thread work and then sleeps 20 ms,
		// so at most about 750 rounds run before "timed out" fails the test.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
