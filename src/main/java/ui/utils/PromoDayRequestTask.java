/*
 * Decides whether promo mode is on by combining a check for a few fixed calendar days with a JSON
 * flag fetched over HTTP, and keeps the result in static fields that every instance and caller
 * share. The constructor seeds the flag from the date check. onPreExecute builds the client and
 * GET request, doInBackground fetches the body off the UI thread, and onPostExecute parses it and
 * notifies the listener. Once the flag is true, nothing here sets it back to false.
 */
package ui.utils;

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
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * PromoDayRequestTask is used to check if there is a promotional day happening.
 *
 */
public class PromoDayRequestTask extends AsyncTask<Void, Void, String>
{
    /**
     * Shared by all tasks and read through getIsPromoDay; only ever assigned true, by the
     * constructor or by a server response.
     */
    private static boolean isPromoDay;
    /**
     * Starts empty and is replaced whole by the server's array when promo is on; the date check
     * appends to whichever array is current.
     */
    private static JSONArray promoCodes = new JSONArray();
    
    private static String QUERY_PROMO_URL = Main.REQUESTS_EC2_URL + "/promo.json";
    
    
    /**
     * Called on the UI thread after a response body was handled, parsed or not; never called when
     * the request itself failed.
     */
    public interface PromoDayRequestListener
    {
        public void onPromoDayResult();
    }
    
    /**
     * Both are created in onPreExecute and consumed once by doInBackground, which shuts the client
     * down.
     */
    private DefaultHttpClient httpClient;
    private HttpRequestBase httpRequest;

    private PromoDayRequestListener mPromoListener;
    
    /**
     * Each call reruns the date check, so it can also add a code to promoCodes as a side effect.
     */
    public static boolean getIsPromoDay()
    {
        return isPromoDay || isHardcodedPromoDay();
    }
    
    public static JSONArray getPromoCodes()
    {
        // Hands out the shared array itself, so changes made by a caller are seen everywhere.
        return promoCodes;
    }
    
    public PromoDayRequestTask(PromoDayRequestListener promoListener)
    {
        if (!getIsPromoDay())
        {
            // Already covered by getIsPromoDay above; this latches the result into the static flag
            // so later server responses cannot clear it.
            boolean hardCodedPromo = isHardcodedPromoDay();
            if (hardCodedPromo)
                isPromoDay = hardCodedPromo;
        }
        
        mPromoListener = promoListener;
    }
    
    /**
     * Checks the hardcoded promotional days
     * @return true if it is promo day
     */
    public static boolean isHardcodedPromoDay()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), unlike YEAR and DAY_OF_MONTH.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        
        // Only three consecutive days of one year match; any other day returns false and leaves
        // promoCodes untouched.
        if ((day == 21 && month == 6 && year == 2014) || 
                (day == 22 && month == 6 && year == 2014) || 
                (day == 23 && month == 6 && year == 2014))
        {
            // Added once, though every getIsPromoDay call on the day passes here.
            if (promoCodes != null && !promoCodes.toString().contains("\"appoftheday\""))
                promoCodes.put("appoftheday");
            return true;
        }
        else
            return false;
    }
    
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        httpClient = new DefaultHttpClient();
        httpRequest = new HttpGet(QUERY_PROMO_URL);
    }
    
    @Override
    protected String doInBackground(Void... params)
    {
        try
        {
            // The status code is not checked, so an error page body is still returned and its JSON
            // parse fails later.
            HttpResponse response = httpClient.execute(httpRequest);
            HttpEntity resEntity = response.getEntity();
            String s = EntityUtils.toString(resEntity);
            EntityUtils.consume(resEntity);
            return s;
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs after the return value is computed as well as after a failure, releasing the
            // connections on every path.
            httpClient.getConnectionManager().shutdown();
        }
        
        // Null tells onPostExecute the request failed.
        return null;
    }
    
    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);

        // With no body, the listener is not notified at all.
        if (result == null)
            return;

        try
        {
            JSONObject jsonResponse = new JSONObject(result);
            if (jsonResponse.has("promotional_day"))
            {
                // A false from the server never clears a true that was already set.
                if (!isPromoDay)
                    isPromoDay = jsonResponse.getBoolean("promotional_day");
                
                if (isPromoDay)
                {
                    // Replacing the array drops a code added by the date check; the next date
                    // check adds it back.
                    if (jsonResponse.has("promotional_codes"))
                        promoCodes = jsonResponse.getJSONArray("promotional_codes");
                }
            }
            
        }
        catch (JSONException e)
        {
            // A wrong type for either key also lands here; the listener is still notified below.
            e.printStackTrace();
        }
        
        if (mPromoListener != null)
            mPromoListener.onPromoDayResult();
    }
}
