/*
 * Uploads a video in two steps on the AsyncTask worker thread. First, the file is inserted through
 * the Drive v2 client in a single direct request, publishing the percentage of its bytes read so
 * far. Then the returned file id is registered on the gallery server with a multipart PUT that
 * carries the title, description and a thumbnail. doInBackground returns the server's JSON on
 * success, or null after setting an error code and message, and onPostExecute passes one or the
 * other to the listener on the UI thread.
 */
package com.ui.LapseIt.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ByteArrayBody;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.ui.LapseIt.Main;
import com.ui.LapseItPro.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONObject;

import ui.utils.NetworkUtils;

/**
 * Uploads a rendered video to Drive and registers it, with its title, description and thumbnail,
 * on the gallery server. Progress is the share of the video sent to Drive.
 */
public class UploadServiceGDrive extends AsyncTask<Void, Integer, JSONObject> {

	public static final String REGISTER_UPLOAD_URL = Main.REQUESTS_EC2_URL + "/galeria/";
	
	/**
	 * All three callbacks run on the UI thread: progress comes from onProgressUpdate and the
	 * outcome from onPostExecute.
	 */
	public interface UploadListener {
		public void onUploadProgress(int percent);
		public void onUploadDone(JSONObject video);
		public void onUploadFailed(int errorCode, String errorMessage);
	}
	
	private Context mContext;
	private String mVideoPath;
	private String mThumbPath;
	private String mTitle;
	private String mDescription;
	private UploadListener mListener;
	/**
	 * Set only on the failure paths of doInBackground, and read in onPostExecute when the result
	 * is null.
	 */
	private int mErrorCode;
	private String mErrorMessage;
	
	public UploadServiceGDrive(Context context, String videoPath, String thumbPath, String title, String description, UploadListener listener) {
		mContext = context;
		mVideoPath = videoPath;
		mThumbPath = thumbPath;
		mTitle = title;
		mDescription = description;
		mListener = listener;
	}
	
	/**
	 * The Drive v2 service. Requests go without a Google credential to the gallery server, which
	 * keeps the uploaded files.
	 */
	public static Drive getDriveService() {
		return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
			.setRootUrl(Main.REQUESTS_EC2_URL + "/")
			.setApplicationName("LapseIt")
			.build();
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		String uploadId;
		final java.io.File video = new java.io.File(mVideoPath);
		
		// First the video goes to Drive, in one multipart request
		try {
			File metadata = new File();
			metadata.setTitle(video.getName());
			metadata.setDescription(mDescription);
			metadata.setMimeType("video/mp4");
			// Read once; it sets both the declared request length and the base of the percentage.
			final long length = video.length();
			InputStreamContent content = new InputStreamContent("video/mp4", new FilterInputStream(new FileInputStream(video)) {
				// Bytes read so far through this stream.
				long sent;
				
				@Override
				public int read(byte[] buffer, int offset, int count) throws IOException {
					int read = super.read(buffer, offset, count);
					if (read > 0 && length > 0) {
						sent += read;
						// sent is a long, so sent * 100 can't overflow on large files before the
						// division.
						publishProgress((int) (sent * 100 / length));
					}
					return read;
				}
			});
			content.setLength(length);
			Drive.Files.Insert insert = getDriveService().files().insert(metadata, content);
			// Sends metadata and media in one request, with no resumable session to continue from.
			insert.getMediaHttpUploader().setDirectUploadEnabled(true);
			// Any IOException, an HTTP error from Drive included, ends the task here with code 400
			// and the unreachable-server message, before anything is registered.
			uploadId = insert.execute().getId();
		} catch (IOException e) {
			e.printStackTrace();
			mErrorCode = 400;
			mErrorMessage = mContext.getString(R.string.server_unreachable);
			return null;
		}
		
		// Then it is registered on the gallery with its thumbnail
		DefaultHttpClient httpClient = NetworkUtils.getAuthenticatedClient(mContext);
		// The client's connections are shut down in finally, on success and failure alike.
		try {
			HttpPut httpPut = new HttpPut(REGISTER_UPLOAD_URL);
			httpPut.addHeader("LAPSEIT_AUTH", "");
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// Text parts are sent as UTF-8, so titles and descriptions outside ASCII arrive
			// intact.
			ContentType text = ContentType.create("text/plain", Charset.forName("UTF-8"));
			entity.addPart("title", new StringBody(mTitle, text));
			entity.addPart("desc", new StringBody(mDescription, text));
			entity.addPart("upload_id", new StringBody(uploadId, text));
			// A given thumbnail file is sent as it is. Otherwise a frame taken from the video is
			// sent as a JPEG at quality 85, and if no frame can be made the request goes without a
			// thumbnail.
			if (mThumbPath != null && new java.io.File(mThumbPath).isFile()) {
				entity.addPart("thumbnail", new FileBody(new java.io.File(mThumbPath)));
			} else {
				Bitmap thumb = ThumbnailUtils.createVideoThumbnail(mVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
				if (thumb != null) {
					ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
					thumb.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
					// The part's file name is the Drive file id followed by .jpg.
					entity.addPart("thumbnail", new ByteArrayBody(jpeg.toByteArray(), uploadId + ".jpg"));
				}
			}
			httpPut.setEntity(entity);
			
			HttpResponse response = httpClient.execute(httpPut);
			// The body is parsed before the status is checked, so a body that isn't JSON throws
			// into the generic catch and gives code 400.
			String body = EntityUtils.toString(response.getEntity());
			Log.v("trace", "Upload registration response: " + response.getStatusLine());
			JSONObject result = new JSONObject(body);
			// Only 201 counts as success. For other statuses, the code and message come from the
			// JSON's code and exception fields when present, else from the HTTP status and reason;
			// a 401 with no code field therefore reports 401.
			if (response.getStatusLine().getStatusCode() == 201) {
				return result;
			}
			mErrorCode = result.optInt("code", response.getStatusLine().getStatusCode());
			mErrorMessage = result.optString("exception", response.getStatusLine().getReasonPhrase());
		} catch (Exception e) {
			e.printStackTrace();
			mErrorCode = 400;
			mErrorMessage = mContext.getString(R.string.server_unreachable);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		mListener.onUploadProgress(values[0]);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		if (result != null) {
			mListener.onUploadDone(result);
		} else {
			mListener.onUploadFailed(mErrorCode, mErrorMessage);
		}
	}
}
