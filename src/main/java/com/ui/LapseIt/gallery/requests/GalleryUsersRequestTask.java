/*
 * Loads the users list from the server in the background and reports it to a listener on the UI
 * thread. onPreExecute builds a GET for the fixed users URL and gets a client from NetworkUtils.
 * doInBackground runs the request and returns the body text or null. onPostExecute turns the body
 * into a JSON array result or a failure. State passes between the steps through the request,
 * client and cancel-flag fields.
 */
package com.ui.LapseIt.gallery.requests;

import android.content.Context;
import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.ui.LapseIt.Main;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.utils.NetworkUtils;

public class GalleryUsersRequestTask extends AsyncTask<Integer, Integer, String> {
	/**
	 * A fixed path with no parameters, so the params passed to execute are not used.
	 */
	private static String QUERY_GALLERY_USERS = Main.REQUESTS_EC2_URL + "/users/";
	
	public interface GalleryUsersRequestListener {
		public void onGalleryUsersResult(JSONArray data);
		public void onGalleryUsersFailed(int errorCode, String errorMessage);
	}
	
	private DefaultHttpClient httpClient;
	private HttpRequestBase httpRequest;
	private GalleryUsersRequestListener mCallback;
	private Context mContext;
	/**
	 * onPostExecute calls back only while this is false, and onPreExecute clears it for each run.
	 */
	private boolean isCanceled;
	
	public GalleryUsersRequestTask(Context context, GalleryUsersRequestListener callback) {
		mContext = context;
		mCallback = callback;
	}
	
    @Override
	protected void onPreExecute() {
		super.onPreExecute();
		isCanceled = false;
		httpRequest = new HttpGet(QUERY_GALLERY_USERS);
		httpRequest.addHeader("LAPSEIT_AUTH", "");
		httpClient = NetworkUtils.getAuthenticatedClient(mContext);
	}

	@Override
	protected String doInBackground(Integer... params) {
		try {
			// A protocol or I/O failure returns null after the finally, and onPostExecute then
			// reports code 400.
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
			// The client is shut down after the request, so each task needs the fresh client
			// from onPreExecute.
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
		    		// Any body other than an array containing the word takes the error branch. code
		    		// defaults to 400, and a non-numeric code throws into the catch below.
		    		if (result.indexOf("exception") >= 0 && !result.trim().startsWith("[")) {
			    		JSONObject errorJSON = new JSONObject(result);
			    		int errorCode = 400;
			    		String errorMessage = "Follow status change failed";
			    		if (errorJSON != null && errorJSON.has("code"))
			    			errorCode = errorJSON.getInt("code");
			    		if (errorJSON != null && errorJSON.has("exception"))
			    			errorMessage = errorJSON.getString("exception");
			    		mCallback.onGalleryUsersFailed(errorCode, errorMessage);
		    		} else {
		    			// A null listener skips parsing, so nothing is reported for a success
		    			// body.
		    			if (mCallback != null) {
		    				JSONArray resultJSON = new JSONArray(result);
		    				mCallback.onGalleryUsersResult(resultJSON);
		    			}
		    		}
	    		} catch (Exception e) {
					// A body that does not parse as the expected JSON ends here and is reported
					// with code 400.
					e.printStackTrace();
					if (mCallback != null) {
						mCallback.onGalleryUsersFailed(400, "Gallery users failed");
					}
	    		}
	    	} else {
	    		// Null means doInBackground failed. It is reported with the same code 400 and
	    		// message as a parse error.
	    		if (mCallback != null) {
	    			mCallback.onGalleryUsersFailed(400, "Gallery users failed");
	    		}
	    	}
    	}
    }
	
	
}
