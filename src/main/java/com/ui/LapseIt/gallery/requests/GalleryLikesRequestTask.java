/*
 * Sends one like-change request for a gallery video on a background thread and reports the parsed
 * reply to a listener on the UI thread. onPreExecute builds the URL from the video id, picks the
 * HTTP method and gets a client from NetworkUtils. doInBackground runs the request and returns the
 * body text or null. onPostExecute turns that text into a result or failure callback. The request
 * and client are kept in fields so the three steps share them, and onPreExecute rebuilds both for
 * each run.
 */
package com.ui.LapseIt.gallery.requests;

import android.content.Context;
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

import org.json.JSONObject;

import ui.utils.NetworkUtils;

public class GalleryLikesRequestTask extends AsyncTask<Integer, Integer, String> {
	/**
	 * The {videoid} placeholder is replaced with mVideoId in onPreExecute, so id 42 gives
	 * .../galeria/42/likes/.
	 */
	private static String QUERY_UPDATE_LIKE = Main.REQUESTS_EC2_URL + "/galeria/{videoid}/likes/";
	
	public interface GalleryLikesRequestListener {
		public void onGalleryLikesResult(JSONObject data);
		public void onGalleryLikesFailed(int errorCode, String errorMessage);
	}
	
	private DefaultHttpClient httpClient;
	private HttpRequestBase httpRequest;
	private GalleryLikesRequestListener mCallback;
	private String mVideoId;
	private boolean mIsLiking;
	private Context mContext;
	/**
	 * onPostExecute makes callbacks only while this is false, and onPreExecute resets it to false.
	 */
	private boolean isCanceled;
	
	public GalleryLikesRequestTask(Context context, GalleryLikesRequestListener callback, String videoId, boolean isLiking) {
		mContext = context;
		mCallback = callback;
		mVideoId = videoId;
		mIsLiking = isLiking;
	}
	
    @Override
	protected void onPreExecute() {
		super.onPreExecute();
		isCanceled = false;
		String requestURL = QUERY_UPDATE_LIKE.replace("{videoid}", mVideoId);
		// mIsLiking true sends a DELETE to the likes URL and false sends a PUT, both to the same
		// path.
		if (mIsLiking) {
			httpRequest = new HttpDelete(requestURL);
		} else {
			httpRequest = new HttpPut(requestURL);			
		}
		httpRequest.addHeader("LAPSEIT_AUTH", "");
		httpClient = NetworkUtils.getAuthenticatedClient(mContext);
	}

	@Override
	protected String doInBackground(Integer... params) {
		try {
			// Runs on the worker thread. A protocol or I/O failure is caught below and the method
			// returns null, which onPostExecute reports as a failure with code 400.
			HttpResponse response = httpClient.execute(httpRequest);

			HttpEntity resEntity = response.getEntity();

			String responseString = EntityUtils.toString(resEntity);
			
			EntityUtils.consume(resEntity);

			return responseString;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The connection manager is shut down after every request, so each client handles a
			// single request. onPreExecute fetches a new one for each run.
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}
	
	@Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);
    	if (!isCanceled) {
	    	if (result != null) {
	    		 try {
		    		// Any body that contains the substring exception takes this branch and is
		    		// parsed as an object. The code and exception fields replace the default 400
		    		// and the stock message when present.
		    		if (result.indexOf("exception") >= 0) {
			    		JSONObject errorJSON = new JSONObject(result);
			    		int errorCode = 400;
			    		String errorMessage = "Follow status change failed";
			    		if (errorJSON != null && errorJSON.has("code"))
			    			errorCode = errorJSON.getInt("code");
			    		if (errorJSON != null && errorJSON.has("exception"))
			    			errorMessage = errorJSON.getString("exception");
			    		mCallback.onGalleryLikesFailed(errorCode, errorMessage);
		    		} else {
		    			if (mCallback != null) {
		    				JSONObject resultJSON = new JSONObject(result);
		    				mCallback.onGalleryLikesResult(resultJSON);
		    			}
		    		}
	    		} catch (Exception e) {
					// A body that does not parse as a JSON object, in either branch, ends here and
					// is reported with code 400.
					e.printStackTrace();
					if (mCallback != null) {
						mCallback.onGalleryLikesFailed(400, "Gallery likes failed");
					}
	    		}
	    	} else {
	    		if (mCallback != null) {
	    			mCallback.onGalleryLikesFailed(400, "Gallery likes failed");
	    		}
	    	}
    	}
    }
	
	
}
