package ui.utils;

import android.annotation.TargetApi;
import android.view.Window;
import android.view.WindowManager;

/**
 * Handle android 2.0 ("Eclair") specific functionality upwards.
 */
@TargetApi(5)
public class ReflectionAPI_5
{
    /**
     * Lets the window come up over the lock screen and wake the device, so a capture started by
     * the scheduler can run while the phone is locked.
     */
    public static void addCaptureInBackgroundFlags(Window window)
    {
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
}
