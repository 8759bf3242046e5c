package com.ui.LapseIt.gallery;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.ui.LapseIt.Main;

import java.io.IOException;

import ui.utils.NetworkUtils;

/**
 * Counts one visit of a gallery video on the server, which the most viewed listing orders by.
 * Nothing is reported back: a failed count is only logged.
 */
public class VisitRequestTask extends AsyncTask<Integer, Integer, String> {

	private static String QUERY_VISIT = Main.REQUESTS_EC2_URL + "/galeria/{videoid}/visits/";

	private DefaultHttpClient httpClient;
	private HttpPut httpPut;
	private Context mContext;
	private long mVideoId;

	public VisitRequestTask(Context context, long videoId) {
		mContext = context;
		mVideoId = videoId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		httpPut = new HttpPut(QUERY_VISIT.replace("{videoid}", String.valueOf(mVideoId)));
		httpPut.addHeader("LAPSEIT_AUTH", "");
		httpClient = NetworkUtils.getAuthenticatedClient(mContext);
	}

	@Override
	protected String doInBackground(Integer... params) {
		try {
			HttpResponse response = httpClient.execute(httpPut);
			HttpEntity resEntity = response.getEntity();
			String responseString = EntityUtils.toString(resEntity);
			EntityUtils.consume(resEntity);
			httpClient.getConnectionManager().shutdown();
			return responseString;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Log.v("trace", "Visit of " + mVideoId + ": " + result);
	}
}
