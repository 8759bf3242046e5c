package ui.utils;

import android.annotation.TargetApi;
import android.view.View;

/**
 * Handles android 4.0 ("Ice Cream Sandwich") specific functionality upwards.
 */
@TargetApi(14)
public class ReflectionAPI_14
{
    /**
     * Dims the system bars to dots while a capture runs.
     */
    public static void setSystemBarInvisible(View view)
    {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
