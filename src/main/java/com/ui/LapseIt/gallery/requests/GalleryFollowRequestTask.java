/*
 * Follows or unfollows a user through the followers endpoint while a cancelable progress dialog is
 * shown, then reports the JSON reply to a callback. mIsFollowing picks the HTTP method: true sends
 * DELETE, false sends PUT to the same URL. Cancelling the dialog only sets isCanceled; the request
 * still runs, the dialog is dismissed when it returns, and the reply is then dropped. Error
 * replies are turned into a code and a message, falling back to 400 and a fixed text, and the
 * client is shut down after its single use in doInBackground.
 */
package com.ui.LapseIt.gallery.requests;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.ui.LapseIt.Main;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

import ui.utils.NetworkUtils;

public class GalleryFollowRequestTask extends AsyncTask<Integer, Integer, String> {

	
	private DefaultHttpClient httpClient;
	/**
	 * Declared as the common base so either a DELETE or a PUT can be built in onPreExecute and
	 * executed unchanged.
	 */
	private HttpRequestBase httpRequest;
	/**
	 * Set only by the dialog's cancel listener here; onPostExecute checks it after dismissing the
	 * dialog.
	 */
	private boolean isCanceled;

	private Context mContext;
	private String mUsername;
	private GalleryFollowRequestListener mCallback;
	private static String QUERY_PROFILE_FOLLOWERS = Main.REQUESTS_EC2_URL + "/users/{username}/followers/";
	private ProgressDialog progressDialog;
	/**
	 * The state as the caller sees it: true means the user is already followed, so the task
	 * removes the follow.
	 */
	private boolean mIsFollowing;
	
	public interface GalleryFollowRequestListener {
		public void onGalleryFollowResult( JSONObject resultJSON );
		public void onGalleryFollowFailed( int errorCode, String errorMessage );
	}
	
	
	public GalleryFollowRequestTask(Context context, GalleryFollowRequestListener callback, String username, boolean isFollowing) {
		this.mContext = context;
		this.mCallback = callback;
		this.mUsername = username;
		this.mIsFollowing = isFollowing;
	}
	

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		isCanceled = false;
		
		progressDialog = new ProgressDialog( mContext );
		progressDialog.setCancelable( true );
		progressDialog.setCanceledOnTouchOutside( false );
		// A back-press cancel marks the task but leaves the HTTP call running, so onPostExecute
		// still runs and then skips the callback.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
		    	isCanceled = true;
		    }
		});
		progressDialog.setMessage( "Updating follow status" );
		progressDialog.show();
		
		String requestURL = QUERY_PROFILE_FOLLOWERS;
		// URLEncoder.encode without a charset uses the platform default encoding; "john doe"
		// becomes "john+doe" in the path.
		requestURL = requestURL.replace("{username}", URLEncoder.encode(mUsername) );
		
		if ( mIsFollowing )
			// Unfollow
			httpRequest = new HttpDelete( requestURL );
		else
			// Follow
			httpRequest = new HttpPut( requestURL );
		
		httpRequest.addHeader("LAPSEIT_AUTH", "");
		httpClient = NetworkUtils.getAuthenticatedClient(mContext);
	}

	@Override
	protected String doInBackground(Integer... params) {
		try {
			// A protocol or I/O failure is logged and yields null, reported below as 400.
			HttpResponse httpResponse = httpClient.execute( httpRequest );
			HttpEntity resEntity = httpResponse.getEntity();
			String resultString = EntityUtils.toString( resEntity );
			EntityUtils.consume( resEntity );
			
			return resultString;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
        // Dismissed before the cancel check, so the dialog closes whether or not the reply is
        // delivered.
        if ( progressDialog != null && progressDialog.isShowing() ) {
			progressDialog.dismiss();
			progressDialog = null;
        }
		
		
		if ( !isCanceled ) {
			
			if ( result != null ) {
				try {
					// Any JSON object with an "exception" key is an error; a reply that does not
					// parse as an object goes to the catch.
					if ( new JSONObject( result ).has("exception") ) {
						
						JSONObject errorJSON;
						errorJSON = new JSONObject( result );
						int errorCode = 400;
						String errorMessage = "Follow status change failed";
						
						if ( errorJSON != null && errorJSON.has("code") )
							errorCode = errorJSON.getInt("code");
						// Unlike the comment tasks, the text comes from "message":
						// {"exception":"x","message":"Already following","code":409} gives (409,
						// "Already following"), and with no "message" the default text stays.
						if ( errorJSON != null && errorJSON.has("message") )
							errorMessage = errorJSON.getString("message");

						if ( mCallback != null )
							mCallback.onGalleryFollowFailed( errorCode, errorMessage );
						
					} else {
						JSONObject resultJSON;
						resultJSON = new JSONObject( result );
						if ( mCallback != null )
							mCallback.onGalleryFollowResult( resultJSON );
					}

				} catch (Exception e) {
					e.printStackTrace();
					if ( mCallback != null )
						mCallback.onGalleryFollowFailed( 400, "Gallery follow failed" );
				}

			} else {
				// Null means doInBackground caught an exception or the body was empty.
				if ( mCallback != null )
					mCallback.onGalleryFollowFailed( 400, "Gallery follow failed" );
			}
		}
	}
}
