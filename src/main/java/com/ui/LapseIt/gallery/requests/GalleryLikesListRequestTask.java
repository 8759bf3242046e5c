/*
 * Fetches the list of likes for one gallery item with a GET and hands either the parsed JSON array
 * or an error code and message to a listener on the UI thread. The request and client are set up
 * in onPreExecute, executed in doInBackground and shut down in its finally block. onPostExecute
 * tells an error object from a list by a text test on the raw reply, then parses it, and does
 * nothing once onCancelled has set the flag. Network failures, null bodies and unparsable replies
 * end in the failure callback with code 400.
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

public class GalleryLikesListRequestTask extends AsyncTask<Integer, Integer, String> {

	
	private DefaultHttpClient httpClient;
	private HttpGet httpGet;
	/**
	 * Set by onCancelled and checked in onPostExecute before any listener call.
	 */
	private boolean isCanceled;

	private Context mContext;
	private String mItemId;
	/**
	 * {itemId} is replaced with the raw id, so "7" gives a path ending in "/galeria/7/likes/".
	 */
	private static String QUERY_ITEM_LIKES = Main.REQUESTS_EC2_URL + "/galeria/{itemId}/likes/";
	private GalleryLikesListResultListener mLikesListListener;
	
	public interface GalleryLikesListResultListener {
		public void onGalleryLikesListResult( JSONArray resultJSON );
		public void onGalleryLikesListFailed( int errorCode, String errorMessage );
	}
	
	
	public GalleryLikesListRequestTask(Context context, String itemId, GalleryLikesListResultListener likesListListener) {
		this.mContext = context;
		this.mItemId = itemId;
		this.mLikesListListener = likesListListener;
	}
	

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		isCanceled = false;
		
		String requestURL = QUERY_ITEM_LIKES;
		requestURL = requestURL.replace("{itemId}", mItemId);
		Log.v("trace", "Request URL: " + requestURL);

		httpGet = new HttpGet( requestURL );
		httpGet.addHeader("LAPSEIT_AUTH", "");
		
		// Created on the UI thread and released after one use in doInBackground.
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
			
			// A protocol or I/O exception is logged and turns into a null return.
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
						
						if ( mLikesListListener != null ) {
							JSONObject errorJSON;
							// For example {"exception":"Not found","code":404} gives (404, "Not
							// found"); a list such as [{"user":"exception"}] starts with "[" and
							// is parsed as an array instead.
							errorJSON = new JSONObject( result );
							int errorCode = 400;
							String errorMessage = "Get item likes has failed";
							
							if ( errorJSON != null && errorJSON.has("code") )
								errorCode = errorJSON.getInt("code");
							if ( errorJSON != null && errorJSON.has("exception") )
								errorMessage = errorJSON.getString("exception");
							mLikesListListener.onGalleryLikesListFailed( errorCode, errorMessage );
						}
						
					} else {
						JSONArray resultJSON;
						// A reply with no "exception" text that is not an array, such as
						// {"code":500}, throws here and is reported from the catch as 400.
						resultJSON = new JSONArray( result );
						if ( mLikesListListener != null )
							mLikesListListener.onGalleryLikesListResult( resultJSON );
					}

				} catch (Exception e) {
					// Also reached when a listener callback throws, which then receives the fixed
					// failure message.
					e.printStackTrace();
					if ( mLikesListListener != null )
						mLikesListListener.onGalleryLikesListFailed( 400, "Get gallery likes has failed" );
				}
				
			} else {
				// Null means doInBackground caught an exception or the body was empty.
				if ( mLikesListListener != null )
					mLikesListListener.onGalleryLikesListFailed( 400, "Get gallery likes has failed" );
			}
		}
	}

}
