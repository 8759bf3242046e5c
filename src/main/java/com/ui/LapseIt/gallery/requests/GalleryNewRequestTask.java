/*
 * Fetches a list of gallery videos, either by search text or by sort mode, and hands the parsed
 * JSON array to a listener on the UI thread. onPreExecute gets a client from NetworkUtils and sets
 * it to HTTP/1.1. doInBackground builds the URL, runs the GET and returns the body text or null.
 * onPostExecute chooses between the result and failure callbacks. The client is shared through a
 * field and shut down at the end of doInBackground, so each task instance serves a single request.
 */
package com.ui.LapseIt.gallery.requests;

import android.content.Context;
import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.ParseException;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.ui.LapseIt.Main;
import com.ui.LapseIt.gallery.GalleryListView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.utils.NetworkUtils;

public class GalleryNewRequestTask extends AsyncTask<GalleryListView.SORT_MODE, Integer, String> {
	
	public interface GalleryNewResultListener {
		public void onGalleryResult(JSONArray data);
		public void onGalleryFailed(int errorCode, String errorMessage);
	}

	private HttpClient httpClient;
	private HttpGet httpGet;
	private GalleryNewResultListener mGalleryListener;
	private Context mContext;
	/**
	 * When set, the search path is used and any sort mode passed to execute is ignored.
	 */
	private String mQuery;
	
	/**
	 * Leaves mQuery null, so execute must be given a sort mode.
	 */
	public GalleryNewRequestTask(Context context, GalleryNewResultListener reportListener) {
		mGalleryListener = reportListener;
		mContext = context;
		mQuery = null;
	}
	
	public GalleryNewRequestTask(Context context, GalleryNewResultListener reportListener, String query) {
		mGalleryListener = reportListener;
		mContext = context;
		mQuery = query;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		httpClient = NetworkUtils.getAuthenticatedClient(mContext);
		httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(GalleryListView.SORT_MODE... params) {
		try {
			String requestURL = Main.REQUESTS_EC2_URL + "/galeria/";
			if (mQuery != null) {
				// The query text is appended to the path as given, so query cats gives
				// .../galeria/search/cats/.
				requestURL = Main.REQUESTS_EC2_URL + "/galeria/" + "search/"+mQuery +"/";
			} else {
			
				// Without a query, execute must be given at least one mode. An empty or null mode
				// throws, and the task ends as a network failure does.
				switch (params[0]) {
					case MOST_LIKED:
						requestURL = Main.REQUESTS_EC2_URL+"/galeria/"+"liked/";
						break;
					case FEED:
						requestURL = Main.REQUESTS_EC2_URL+"/galeria/"+"feed/";
						break;
					case RECENTLY_ADDED:
						requestURL = Main.REQUESTS_EC2_URL+"/galeria/"+"newest/";	
						break;
					case TRENDING:
						requestURL = Main.REQUESTS_EC2_URL+"/galeria/"+"trending/";		
						break;
					case MOST_VIEWED:
						requestURL = Main.REQUESTS_EC2_URL+"/galeria/"+"visited/";		
						break;
					// Any mode not listed above falls back to the trending path.
					default:
						requestURL = Main.REQUESTS_EC2_URL+"/galeria/"+"trending/";						
				}
			}
			httpGet = new HttpGet(requestURL);
			httpGet.addHeader("LAPSEIT_AUTH", "");
		} catch (Exception e) {
			e.printStackTrace();
			// The client is shut down here as well, because this early return skips the second try
			// and its finally.
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		try {
			// Only protocol and I/O failures are caught. Each one returns null after the finally
			// shuts the client down.
			HttpResponse response = httpClient.execute(httpGet);

			HttpEntity resEntity = response.getEntity();
				
			String responseString = EntityUtils.toString(resEntity);

			EntityUtils.consume(resEntity);


            return responseString;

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
		if (result != null) {
			try {
				// Any body other than an array that contains the word is treated as an error
				// object. code defaults to 400 when absent.
				if (result.indexOf("exception") >= 0 && !result.trim().startsWith("[")) {
		    		JSONObject errorJSON = new JSONObject(result);
		    		int errorCode = 400;
		    		String errorMessage = "Follow status change failed";
		    		if (errorJSON != null && errorJSON.has("code"))
		    			errorCode = errorJSON.getInt("code");
		    		if (errorJSON != null && errorJSON.has("exception"))
		    			errorMessage = errorJSON.getString("exception");
		    		mGalleryListener.onGalleryFailed(errorCode, errorMessage);
				} else {
					// A success body must be a JSON array. A parse failure is reported with code
					// 400.
					JSONArray resultJSON = new JSONArray(result);
					mGalleryListener.onGalleryResult(resultJSON);
				}
			} catch (ParseException e) {
				// A ParseException is only logged, so neither callback is called in this case.
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
				mGalleryListener.onGalleryFailed(400, "Gallery listing failed");
			}
		} else {
			// A null body, from any failure in doInBackground, is delivered as a null result
			// rather than through onGalleryFailed, so listeners must handle null data.
			mGalleryListener.onGalleryResult(null);
		}
	}

}
