package ui.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;

/**
 * Handles android 4.4 ("KitKat") specific functionality upwards.
 */
@TargetApi(19)
public class ReflectionAPI_19
{
    /**
     * The height of the navigation bar for the orientation, 0 when the device has none.
     */
    public static int getNavigationBarHeight(Context context, int orientation)
    {
        String name = orientation == Configuration.ORIENTATION_LANDSCAPE ? "navigation_bar_height_landscape"
                : "navigation_bar_height";
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The folder named folderName in the app's own external media folder (from API 21) or files
     * folder, which the app may write without the storage permission. Null without external
     * storage.
     */
    @TargetApi(21)
    public static File getExternalMediaDir(Context context, String folderName)
    {
        File base = null;
        if (Build.VERSION.SDK_INT >= 21)
        {
            File[] dirs = context.getExternalMediaDirs();
            if (dirs != null && dirs.length > 0)
                base = dirs[0];
        }
        if (base == null)
            base = context.getExternalFilesDir(null);
        return base == null ? null : new File(base, folderName);
    }

    /**
     * Lays the content out under the system bars and shows them.
     */
    public static void showSystemUI(View decorView)
    {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Hides the system bars until the user swipes them back.
     */
    public static void hideSystemUI(View decorView)
    {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static PopupMenu createPopupMenu(Context context, View anchorView, int anchorGravity)
    {
        return new PopupMenu(context, anchorView, anchorGravity);
    }
}
