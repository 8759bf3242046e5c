package ui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.HttpRequestInterceptor;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.protocol.HttpContext;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.ui.LapseIt.Main;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseIt.upload.UploadFormView;
import com.ui.LapseItPro.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class NetworkUtils {

	public static final String LOGIN_URL = Main.REQUESTS_EC2_URL + "/login/";
	/**
	 * Request code of the sign up form opened from the login dialog.
	 */
	public static final int REQUEST_SIGNUP = 7254;
	
	/**
	 * A client whose every request carries the stored gallery user and token in LAPSEIT_AUTH, as
	 * "username:token" with the username URL-encoded. It replaces the empty LAPSEIT_AUTH the request
	 * tasks add. Without a stored token the header stays empty and the server answers 401.
	 */
	public static DefaultHttpClient getAuthenticatedClient(Context context) {
		DefaultHttpClient client = new DefaultHttpClient();
		final String username = SettingsHelper.getSetting(context, SettingsHelper.GALLERY_USERNAME);
		final String token = SettingsHelper.getSetting(context, SettingsHelper.GALLERY_AUTHTOKEN);
		if (username != null && token != null) {
			client.addRequestInterceptor(new HttpRequestInterceptor() {
				@Override
				public void process(HttpRequest request, HttpContext httpContext) {
					request.setHeader("LAPSEIT_AUTH", URLEncoder.encode(username) + ":" + token);
				}
			});
		}
		return client;
	}
	
	/**
	 * Asks for the gallery user and password and logs in. On success the user and token are
	 * stored and the dialog closes; on failure the server's message is shown and the dialog stays.
	 * With offerSignUp the dialog has a button that opens the sign up form (UploadFormView) for a
	 * result with REQUEST_SIGNUP.
	 */
	public static AlertDialog createLoginDialog(final Activity activity, boolean offerSignUp) {
		View form = activity.getLayoutInflater().inflate(R.layout.login_dialog, null);
		final EditText userText = (EditText)form.findViewById(R.id.loginUser);
		final EditText passText = (EditText)form.findViewById(R.id.loginPassword);
		String savedUsername = SettingsHelper.getSetting(activity, SettingsHelper.GALLERY_USERNAME);
		if (savedUsername != null) {
			userText.setText(savedUsername);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(R.string.server_login_title)
			.setView(form)
			.setPositiveButton(R.string.server_login_button, null)
			.setNegativeButton(android.R.string.cancel, null);
		if (offerSignUp) {
			builder.setNeutralButton(R.string.server_login_signup, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivityForResult(new Intent(activity, UploadFormView.class), REQUEST_SIGNUP);
				}
			});
		}
		final AlertDialog dialog = builder.show();
		
		// Set after show() so that a failed login keeps the dialog open
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = userText.getText().toString().trim();
				String password = passText.getText().toString();
				if (username.length() == 0 || password.length() == 0) {
					Toast.makeText(activity, R.string.server_login_empty, Toast.LENGTH_LONG).show();
				} else {
					new LoginTask(activity, dialog).execute(username, password);
				}
			}
		});
		return dialog;
	}
	
	private static class LoginTask extends AsyncTask<String, Void, String> {
		private Activity mActivity;
		private AlertDialog mLoginDialog;
		private ProgressDialog mProgress;
		private String mUsername;
		
		LoginTask(Activity activity, AlertDialog loginDialog) {
			mActivity = activity;
			mLoginDialog = loginDialog;
		}
		
		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(mActivity);
			mProgress.setMessage(mActivity.getString(R.string.server_login_progress));
			mProgress.setCancelable(false);
			mProgress.show();
		}
		
		// Returns null on success, else the message to show
		@Override
		protected String doInBackground(String... params) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost httpPost = new HttpPost(LOGIN_URL);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("username", params[0]));
				nvps.add(new BasicNameValuePair("password", params[1]));
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				HttpResponse response = httpClient.execute(httpPost);
				JSONObject result = new JSONObject(EntityUtils.toString(response.getEntity()));
				if (response.getStatusLine().getStatusCode() != 200) {
					return result.getString("message");
				}
				mUsername = result.getString("username");
				SettingsHelper.updateSetting(mActivity, SettingsHelper.GALLERY_USERNAME, mUsername);
				SettingsHelper.updateSetting(mActivity, SettingsHelper.GALLERY_AUTHTOKEN, result.getString("authToken"));
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return mActivity.getString(R.string.server_unreachable);
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}
		
		@Override
		protected void onPostExecute(String failure) {
			if (mProgress.isShowing()) {
				mProgress.dismiss();
			}
			if (failure != null) {
				Toast.makeText(mActivity, failure, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mActivity, mActivity.getString(R.string.server_login_done, mUsername), Toast.LENGTH_SHORT).show();
				mLoginDialog.dismiss();
			}
		}
	}
	
	/**
	 * Writes every file under directory (subfolders included, the zip itself left out) into a zip
	 * at zipPath and returns it.
	 */
	public static File zipDirectory(String directory, String zipPath) throws IOException {
		File dir = new File(directory);
		File zip = new File(zipPath);
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException("Not a directory: " + directory);
		}
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
		try {
			addToZip(out, dir, "", zip.getCanonicalFile());
		} finally {
			out.close();
		}
		return zip;
	}
	
	private static void addToZip(ZipOutputStream out, File dir, String prefix, File skip) throws IOException {
		byte[] buffer = new byte[8192];
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				addToZip(out, file, prefix + file.getName() + "/", skip);
			} else if (!file.getCanonicalFile().equals(skip)) {
				out.putNextEntry(new ZipEntry(prefix + file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					for (int read; (read = in.read(buffer)) > 0;) {
						out.write(buffer, 0, read);
					}
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}
}
