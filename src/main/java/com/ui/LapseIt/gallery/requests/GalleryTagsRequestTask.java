/*
 * Loads the tag list of one gallery video in the background and reports it to a listener on the UI
 * thread. onPreExecute builds a GET for the video's tags URL and gets a client from NetworkUtils.
 * doInBackground runs the request and returns the body text or null. onPostExecute parses a JSON
 * array or reports a failure. The request and client live in fields shared by the three steps and
 * are rebuilt for each run.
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

public class GalleryTagsRequestTask extends AsyncTask<Integer, Integer, String> {
	/**
	 * {videoid} is replaced with mVideoId in onPreExecute, so id 7 gives .../galeria/7/tags/.
	 */
	private static String QUERY_GALLERY_TAGS = Main.REQUESTS_EC2_URL + "/galeria/{videoid}/tags/";
	
	public interface GalleryTagsRequestListener {
		public void onGalleryTagsResult(JSONArray data);
		public void onGalleryTagsFailed(int errorCode, String errorMessage);
	}
	
	private DefaultHttpClient httpClient;
	private HttpRequestBase httpRequest;
	private GalleryTagsRequestListener mCallback;
	private String mVideoId;
	private Context mContext;
	/**
	 * Callbacks fire only while this is false, and onPreExecute resets it.
	 */
	private boolean isCanceled;
	
	public GalleryTagsRequestTask(Context context, GalleryTagsRequestListener callback, String videoId) {
		mContext = context;
		mCallback = callback;
		mVideoId = videoId;
	}
	
    @Override
	protected void onPreExecute() {
		super.onPreExecute();
		isCanceled = false;
		String requestURL = QUERY_GALLERY_TAGS.replace("{videoid}", mVideoId);
		httpRequest = new HttpGet(requestURL);
		httpRequest.addHeader("LAPSEIT_AUTH", "");
		httpClient = NetworkUtils.getAuthenticatedClient(mContext);
	}

	@Override
	protected String doInBackground(Integer... params) {
		try {
			// Protocol and I/O failures are caught below and give a null result, which
			// onPostExecute later reports as a failure with code 400.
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
			// The connection manager is closed after each request, so the client serves one
			// request only.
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
		    		// A substring match anywhere in a body other than an array selects the error
		    		// branch. code falls back to 400, and a non-numeric code throws into the catch.
		    		if (result.indexOf("exception") >= 0 && !result.trim().startsWith("[")) {
			    		JSONObject errorJSON = new JSONObject(result);
			    		int errorCode = 400;
			    		String errorMessage = "Follow status change failed";
			    		if (errorJSON != null && errorJSON.has("code"))
			    			errorCode = errorJSON.getInt("code");
			    		if (errorJSON != null && errorJSON.has("exception"))
			    			errorMessage = errorJSON.getString("exception");
			    		mCallback.onGalleryTagsFailed(errorCode, errorMessage);
		    		} else {
		    			// With a null listener the body is not parsed at all, so no callback is
		    			// made.
		    			if (mCallback != null) {
		    				JSONArray resultJSON = new JSONArray(result);
		    				mCallback.onGalleryTagsResult(resultJSON);
		    			}
		    		}
	    		} catch (Exception e) {
					// Any parse error, including a success body that is not a JSON array, ends
					// here with code 400.
					e.printStackTrace();
					if (mCallback != null) {
						mCallback.onGalleryTagsFailed(400, "Gallery tags failed");
					}
	    		}
	    	} else {
	    		// A null body means the request failed in doInBackground.
	    		if (mCallback != null) {
	    			mCallback.onGalleryTagsFailed(400, "Gallery tags failed");
	    		}
	    	}
    	}
    }
	
	
}
