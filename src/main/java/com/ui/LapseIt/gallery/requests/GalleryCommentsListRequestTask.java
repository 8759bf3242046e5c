/*
 * Fetches the comment list of one gallery item with a GET and hands either the parsed JSON array
 * or an error code and message to a listener on the UI thread. The request and client are set up
 * in onPreExecute, used in doInBackground and shut down there in a finally block. onPostExecute
 * tells an error object from a list by a text test on the raw reply before parsing it, and skips
 * the listener once onCancelled has run. Network failures, null bodies and unparsable replies end
 * in the failure callback with code 400.
 */
package com.ui.LapseIt.gallery.requests;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.ui.LapseIt.Main;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.utils.NetworkUtils;

public class GalleryCommentsListRequestTask extends AsyncTask<Integer, Integer, String> {

	private DefaultHttpClient httpClient;
	private HttpGet httpGet;
	/**
	 * Set by onCancelled; onPostExecute checks it before calling the listener.
	 */
	private boolean isCanceled;

	private Context mContext;
	private String mItemId;
	/**
	 * {itemId} is replaced with the raw id, so "42" gives a path ending in
	 * "/galeria/42/comments/".
	 */
	private static String QUERY_ITEM_COMMENTS = Main.REQUESTS_EC2_URL + "/galeria/{itemId}/comments/";
	private GalleryCommentsListResultListener mCommentsListListener;
	
	public interface GalleryCommentsListResultListener {
		public void onGalleryCommentsListResult( JSONArray resultJSON );
		public void onGalleryCommentsListFailed( int errorCode, String errorMessage );
	}
	
	
	public GalleryCommentsListRequestTask(Context context, String itemId, GalleryCommentsListResultListener commentsListListener) {
		this.mContext = context;
		this.mItemId = itemId;
		this.mCommentsListListener = commentsListListener;
	}
	

	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		isCanceled = false;
		
		String requestURL = QUERY_ITEM_COMMENTS;
		requestURL = requestURL.replace("{itemId}", mItemId);
		
		Log.v("trace", "Request URL: " + requestURL);

		httpGet = new HttpGet( requestURL );
		httpGet.addHeader("LAPSEIT_AUTH", "");
		// Obtained on the UI thread and released in the finally block of doInBackground after a
		// single use.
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
			
			// Any protocol or I/O exception is logged and turns into a null return.
			HttpResponse httpResponse = httpClient.execute( httpGet );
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
		
		if ( !isCanceled ) {
			
			if ( result != null ) {
				try {
					// A reply other than an array containing "exception" anywhere is read as an
					// error object. "code" and "exception" replace the defaults of 400 and the
					// fixed message.
					if ( result.indexOf("exception") >= 0 && !result.trim().startsWith("[") ) {

						if ( mCommentsListListener != null ) {
							JSONObject errorJSON;
							// For example {"exception":"Not found","code":404} gives (404, "Not
							// found"), while a list such as [{"text":"an exception"}] starts with
							// "[" and takes the array path instead.
							errorJSON = new JSONObject( result );
							int errorCode = 400;
							String errorMessage = "Get item comments has failed";
							
							if ( errorJSON != null && errorJSON.has("code") )
								errorCode = errorJSON.getInt("code");
							if ( errorJSON != null && errorJSON.has("exception") )
								errorMessage = errorJSON.getString("exception");
							mCommentsListListener.onGalleryCommentsListFailed( errorCode, errorMessage );
						}

					} else {
						JSONArray resultJSON;
						// A reply with no "exception" text that is not an array, such as
						// {"code":500}, throws here and is reported from the catch as 400.
						resultJSON = new JSONArray( result );
						if ( mCommentsListListener != null )
							mCommentsListListener.onGalleryCommentsListResult( resultJSON );
					}

				} catch (Exception e) {
					// Also reached when a listener callback throws, which then gets the fixed
					// failure message.
					e.printStackTrace();
					if ( mCommentsListListener != null )
						mCommentsListListener.onGalleryCommentsListFailed( 400, "Get gallery comments has failed" );
				}

			} else {
				// Null here comes from a caught exception in doInBackground.
				if ( mCommentsListListener != null )
					mCommentsListListener.onGalleryCommentsListFailed( 400, "Get gallery comments has failed" );
			}
		}
	}

}
