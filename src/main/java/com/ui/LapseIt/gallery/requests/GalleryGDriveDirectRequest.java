/*
 * Turns a Drive file id into a parsed result in three blocking steps, each with a fresh
 * DefaultHttpClient: ask the server's driveParser for a direct URL, download that URL's body as
 * text, then POST the body back to driveParser with mode=parse. The reply to the third step is
 * what reaches onGalleryDriveParsed. An exception in any step leaves the result null and leads to
 * onGalleryDriveFailed. The static playUsingRealAPI is a separate path that asks the Drive API for
 * the file's web content link, opens it in a video viewer and records a visit.
 */
package com.ui.LapseIt.gallery.requests;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import ch.boye.httpclientandroidlib.Consts;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.ui.LapseIt.Main;
import com.ui.LapseIt.gallery.VisitRequestTask;
import com.ui.LapseIt.upload.UploadServiceGDrive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryGDriveDirectRequest extends AsyncTask<Integer, Integer, String> {

	private boolean isCanceled;
	/**
	 * Called in onPostExecute without a null check, so a non-null listener is required.
	 */
	private GalleryGDriveDirectListener mCallback;
	private String mFileId;

	/**
	 * {videoId} is replaced with the file id as is, with no encoding step, and the request carries
	 * no auth header.
	 */
	private String GDRIVE_DIRECT_URL = Main.REQUESTS_EC2_URL + "/driveParser.php?mode=url&videoId={videoId}";
	private String GDRIVE_PARSING_URL = Main.REQUESTS_EC2_URL + "/driveParser.php";
	
	public interface GalleryGDriveDirectListener {
		public void onGalleryDriveParsed( String resultJSON );
		public void onGalleryDriveFailed( String errorMessage );
	}

	public GalleryGDriveDirectRequest(String fileId, GalleryGDriveDirectListener callback) {
		this.mFileId = fileId;
		this.mCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		isCanceled = false;
	}

	@Override
	protected String doInBackground(Integer... params) {
		// Stays null unless all three steps finish, since only the last step assigns it.
		String result = null;
		DefaultHttpClient httpClient = null;
		try {

			// First get the download URL from the server that points to the content URL
			String requestURL = GDRIVE_DIRECT_URL.replace("{videoId}", mFileId);
			Log.v("trace", "URL direct " + requestURL);
			HttpGet httpGet = new HttpGet( requestURL );
			httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute( httpGet );
			HttpEntity resEntity = httpResponse.getEntity();
			// The whole body of the first reply is used as is as the URL of the second request.
			String directURL = EntityUtils.toString( resEntity );
			EntityUtils.consume( resEntity );
			// Each step shuts its own client down before the next one creates a new client.
			httpClient.getConnectionManager().shutdown();
			
			
			// Then get the content from the returned download URL
			httpGet = new HttpGet( directURL );
			Log.v("trace", "URL content " + directURL);
			httpClient = new DefaultHttpClient();
			httpResponse = httpClient.execute( httpGet );
			resEntity = httpResponse.getEntity();
			// The downloaded page is held whole in memory as a string and forwarded in the next
			// POST.
			String content = EntityUtils.toString( resEntity );
			EntityUtils.consume( resEntity );
			httpClient.getConnectionManager().shutdown();
			
			
			// Now attempt to parse the content and return that back
			HttpPost httpPost = new HttpPost( GDRIVE_PARSING_URL );
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// The form fields content and mode=parse are sent UTF-8 encoded to the same parser
			// script.
			nvps.add( new BasicNameValuePair("content", content ) );
			nvps.add( new BasicNameValuePair("mode", "parse" ) );
		    httpPost.setEntity( new UrlEncodedFormEntity( nvps, Consts.UTF_8) );
			httpClient = new DefaultHttpClient();
			httpResponse = httpClient.execute( httpPost );
			resEntity = httpResponse.getEntity();
			result = EntityUtils.toString( resEntity );
			EntityUtils.consume( resEntity );
			httpClient.getConnectionManager().shutdown();
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The client of a failed step is shut down here
			if ( httpClient != null )
				httpClient.getConnectionManager().shutdown();
		}
		
		// Null when any step threw or the final body was empty.
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		if ( !isCanceled ) {
			
			if ( result != null ) {
				Log.v("trace", "URL result: " + result );
				// The raw reply string of the parse step is passed on unparsed.
				mCallback.onGalleryDriveParsed( result );
			} else {
				mCallback.onGalleryDriveFailed( "GDrive parser failed" );
			}
		}
	}
	
	
	/**
	 * Static helper independent of any task instance; progress may be null, and the Drive lookup
	 * runs on its own background task.
	 */
	public static void playUsingRealAPI(final Activity parent, final ProgressDialog progress, final String uploadId, final long videoId) {

        Log.d( "trace", "Playing using real API" );

        new AsyncTask<Void, Void, File>() {
            protected File doInBackground(Void... params) {
                Drive driveService = UploadServiceGDrive.getDriveService();
                File file = null;
                try {
                	// Retrieve the file to get its content link
                    file = driveService.files().get( uploadId ).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return file;
            }

            protected void onPostExecute(File result) {
                super.onPostExecute(result);

                Log.d( "trace", "Real API result" );
                
        		// Dismissed before the null check, so a failed lookup still closes the dialog but
        		// then starts no viewer and records no visit.
        		if ( progress != null && progress.isShowing() )
        			progress.dismiss();
        		
                if ( result != null ) {

                	// Start the view intent
            		Intent i = new Intent( Intent.ACTION_VIEW );
        			// The file's web content link is opened as video/mp4 by whichever app handles
        			// ACTION_VIEW.
        			i.setDataAndType( Uri.parse( result.getWebContentLink() ), "video/mp4" );
        			parent.startActivity( i );
        			
        			// Mark the video as visited
        			new VisitRequestTask(parent, videoId).execute();
                }
            }
        }.execute();
	}
}
