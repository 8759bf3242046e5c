/*
 * Holds helpers for API level 9 and higher: relaxing StrictMode for the calling thread, finding
 * the native library directory, starting Crashlytics when its class is present, and two
 * orientation computations. Both computations read the display's current rotation and the
 * configuration's orientation. getScreenOrientation returns an ActivityInfo constant, while
 * getDeviceDefaultOrientation returns a Configuration constant for the device's natural
 * orientation.
 */
package ui.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

/**
 * Handle android 2.3 ("Gingerbread") specific functionality upwards.
 */
@TargetApi(9)
public class ReflectionAPI_9
{
    public static void setThreadPolicyPermitAll()
    {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        // Applies to the current thread only and turns off every thread check, including network
        // use on the main thread.
        StrictMode.setThreadPolicy(policy);
    }
    
    public static String getLibraryDir(final Context context)
    {
        return context.getApplicationInfo().nativeLibraryDir;
    }
    
    public static boolean loadCrashlytics(final Context context)
    {
        try
        {
            // Fails with ClassNotFoundException when the library is absent; class-loading Errors
            // are caught below too, and either way false is returned.
            Class.forName("com.crashlytics.android.Crashlytics");
            Crashlytics.start(context);
            Log.v("trace", "Started crashlytics");
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
        
        return false;
    }
    
    @TargetApi(9)
    public static int getScreenOrientation(Context context)
    {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        int orientation = 0;
        // Configuration orientation is landscape, portrait, square or undefined.
        int tempOrientation = context.getResources().getConfiguration().orientation;
        
        // Both branches map orientation the same way, so rotation does not change the result.
        if (rotation == Surface.ROTATION_0) // device is upright.
        {
            switch (tempOrientation)
            {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; // landscape
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT; // portrait
                break;
            case Configuration.ORIENTATION_SQUARE:
                // An undefined orientation matches no case and leaves 0, which equals
                // ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE.
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            }
        } 
        else {
            switch (tempOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; // landscape
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT; // portrait
                break;
            case Configuration.ORIENTATION_SQUARE:
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            }
        }
        
        return orientation;
    }
    
    @TargetApi(9)
    public static int getDeviceDefaultOrientation(Context context) 
    {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        int orientation = 0;
        int tempOrientation = context.getResources().getConfiguration().orientation;
        
        // A device is naturally landscape when it looks landscape without rotation (or upside
        // down), or portrait when turned a quarter. Example: a tablet at ROTATION_0 showing
        // landscape gives landscape; a phone at ROTATION_90 showing landscape gives portrait.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && 
                (tempOrientation == Configuration.ORIENTATION_LANDSCAPE)) ||
            ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && 
                    (tempOrientation == Configuration.ORIENTATION_PORTRAIT)))
        {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } 
        else {
            // Square and undefined configurations also fall through to portrait.
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        
        return orientation;
    }
}
