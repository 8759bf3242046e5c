/*
 * Sends one new comment for a gallery item to the server as a form-encoded PUT and reports the
 * JSON reply to a listener on the UI thread. The request and the client are built in onPreExecute,
 * sent in doInBackground and shut down there in a finally block, so an instance carries one
 * request. onPostExecute sorts the reply into a result object or an error code and message, and
 * does nothing once onCancelled has set the flag. A null body, a network failure or unparsable
 * JSON all end in the failure callback with code 400.
 */
package com.ui.LapseIt.gallery.requests;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.ui.LapseIt.Main;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ui.utils.NetworkUtils;

public class GalleryCommentsCreateRequestTask extends AsyncTask<Integer, Integer, String> {

	
	private DefaultHttpClient httpClient;
	private HttpPut httpPut;
	/**
	 * Set by onCancelled and read in onPostExecute, so a cancelled task never reaches the
	 * listener.
	 */
	private boolean isCanceled;

	private Context mContext;
	private String mItemId;
	private String mComment;
	/**
	 * Template whose {itemId} placeholder is replaced with the raw item id; for id "42" the path
	 * ends in "/galeria/42/comments/".
	 */
	private static String QUERY_ITEM_COMMENTS = Main.REQUESTS_EC2_URL + "/galeria/{itemId}/comments/";
	private GalleryCommentsCreateResultListener mCommentsCreateListener;
	
	public interface GalleryCommentsCreateResultListener {
		public void onGalleryCommentsCreateResult( JSONObject resultJSON );
		public void onGalleryCommentsCreateFailed( int errorCode, String errorMessage );
	}
	
	
	public GalleryCommentsCreateRequestTask(Context context, String itemId, String comment, GalleryCommentsCreateResultListener commentsCreateListener) {
		this.mContext = context;
		this.mItemId = itemId;
		this.mComment = comment;
		this.mCommentsCreateListener = commentsCreateListener;
	}
	

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Reset before the request is built because this flag is the only cancel signal
		// onPostExecute checks.
		isCanceled = false;
		
		String requestURL = QUERY_ITEM_COMMENTS;
		requestURL = requestURL.replace("{itemId}", mItemId);
		
		Log.v("trace", "Request URL: " + requestURL);

		httpPut = new HttpPut( requestURL );
		httpPut.addHeader( "LAPSEIT_AUTH", "" );

		try {
			// Add the comment
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		    nvps.add( new BasicNameValuePair("comment", mComment ) );
			// If the UTF-8 charset were rejected, the exception is only logged and the PUT goes
			// out with no body.
			httpPut.setEntity( new UrlEncodedFormEntity( nvps, "UTF-8") );

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The client is obtained on the UI thread before the background step and is used once, in
		// doInBackground.
		httpClient = NetworkUtils.getAuthenticatedClient(mContext);
	}
	
	@Override
	protected void onCancelled() {
		isCanceled = true;
		super.onCancelled();
	}
	

	@Override
	protected String doInBackground(Integer... params) {
		try {
			
			// Runs off the UI thread; a protocol or I/O failure is logged and becomes a null
			// return, which onPostExecute reports as failure 400.
			HttpResponse httpResponse = httpClient.execute( httpPut );
			HttpEntity resEntity = httpResponse.getEntity();
			String resultString = EntityUtils.toString( resEntity );
			EntityUtils.consume( resEntity );
			
			return resultString;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Releases the client's connections on both the success and the failure path.
			httpClient.getConnectionManager().shutdown();
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		if ( !isCanceled ) {
			
			if ( result != null ) {
				try {
					// A reply object with an "exception" field is read as an error object. Its
					// "code" and "exception" fields replace the defaults of 400 and the fixed
					// message.
					if ( new JSONObject( result ).has("exception") ) {

						if ( mCommentsCreateListener != null ) {
							JSONObject errorJSON;
							// For example {"exception":"Forbidden","code":403} gives
							// onGalleryCommentsCreateFailed(403, "Forbidden"); a non-numeric
							// "code" makes getInt throw and lands in the catch below with 400.
							errorJSON = new JSONObject( result );
							int errorCode = 400;
							String errorMessage = "Get item comments has failed";
							
							if ( errorJSON != null && errorJSON.has("code") )
								errorCode = errorJSON.getInt("code");
							if ( errorJSON != null && errorJSON.has("exception") )
								errorMessage = errorJSON.getString("exception");
							mCommentsCreateListener.onGalleryCommentsCreateFailed( errorCode, errorMessage );
						}
						
					} else {
						JSONObject resultJSON;
						// Any reply object without an "exception" key counts as success and is
						// passed on whole.
						resultJSON = new JSONObject( result );
						if ( mCommentsCreateListener != null )
							mCommentsCreateListener.onGalleryCommentsCreateResult( resultJSON );
					}

				} catch (Exception e) {
					// Reached when the reply is not a JSON object, for example an HTML error page,
					// or when a listener callback throws.
					e.printStackTrace();
					if ( mCommentsCreateListener != null )
						mCommentsCreateListener.onGalleryCommentsCreateFailed( 400, "Get gallery comments has failed" );
				}
				
			} else {
				// A null result means doInBackground caught an exception or the body was empty.
				if ( mCommentsCreateListener != null )
					mCommentsCreateListener.onGalleryCommentsCreateFailed( 400, "Get gallery comments has failed" );
			}
		}
	}
}
