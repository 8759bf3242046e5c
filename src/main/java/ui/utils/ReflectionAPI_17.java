/*
 * Wraps calls that need API level 17: muting the camera shutter where the hardware allows it,
 * reading a video's rotation from its metadata, and getting the display's full physical size.
 */
package ui.utils;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.Display;

/**
 * ReflectionAPI_17 manages functionality only available on 4.2 and higher
 * 
 *
 */
@TargetApi(17)
public class ReflectionAPI_17
{    
    @SuppressWarnings("deprecation")
    public static void toggleShutterSoundEnabled(Camera camera, int cameraId, boolean shouldEnable)
    {
        // A null camera is ignored silently.
        if (camera != null)
        {
            try
            {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                Log.d("trace", "Can disabled shutter: " + info.canDisableShutterSound);
                // When the device cannot disable the shutter sound, the request is skipped, so
                // enabling or disabling has no effect there.
                if (info.canDisableShutterSound)
                {
                    camera.enableShutterSound(shouldEnable);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public static int getVideoRotation(final String videoPath)
    {
        // Returned unchanged when anything fails, so 0 also means unknown.
        int mVideoRotation = 0;
        MediaMetadataRetriever meta = null;
        try
        {
            meta = new MediaMetadataRetriever();
            meta.setDataSource(videoPath);
            // A missing rotation key gives null, which Integer.valueOf rejects with
            // NumberFormatException; that is caught and 0 is returned.
            mVideoRotation = Integer.valueOf(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The retriever is released on every path, failures included
        try
        {
            // Null only when the retriever constructor itself threw.
            if (meta != null)
                meta.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return mVideoRotation;
    }
    
    public static Point getDisplayRealSize(Display display)
    {
        Point realSize = new Point();
        // Unlike getSize, getRealSize includes areas such as the navigation bar.
        display.getRealSize(realSize);
        return realSize;
    }
    
    
    
}
