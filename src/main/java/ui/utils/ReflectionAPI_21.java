package ui.utils;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.view.Window;
import android.view.WindowManager;

import java.nio.ByteBuffer;

/**
 * Handle android 5.0 ("Lollipop") specific functionality upwards.
 */
@TargetApi(21)
public class ReflectionAPI_21
{
    /**
     * The window has to draw the system bar backgrounds itself, or the color is not applied.
     */
    public static void setStatusBarColor(Window window, int color)
    {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
    
    public static ByteBuffer getInputBuffer(MediaCodec codec, int index)
    {
        return codec.getInputBuffer(index);
    }
    
    public static ByteBuffer getOutputBuffer(MediaCodec codec, int index)
    {
        return codec.getOutputBuffer(index);
    }
}
