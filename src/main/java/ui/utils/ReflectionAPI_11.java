/*
 * Collects calls that need API level 11 or higher: parallel AsyncTask execution, activity
 * recreation, options-menu invalidation and the capture screen's overflow popup. createPopupMenu
 * picks a gravity-aware popup on 4.4 and higher, inflates the menu, sets the raw toggle's title
 * and fills in entries for the older capture path. Its clicks are routed to the Capture2 or the
 * older handler, depending on usingCapture2 at click time.
 */
package ui.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.crashlytics.android.Crashlytics;
import com.ui.LapseIt.capture.CaptureInterface;
import com.ui.LapseIt.capture.helpers.Capture2MenuMore;
import com.ui.LapseIt.capture.helpers.CaptureHelpers;
import com.ui.LapseIt.capture.helpers.CaptureMenuMore;
import com.ui.LapseItPro.R;

@TargetApi(11) 
public class ReflectionAPI_11
{
    public static void executeRenderTask(AsyncTask<Void, Integer, Boolean> taskToExecute)
    {
        // Runs on the shared thread pool, so several tasks run in parallel instead of queuing on
        // the default serial executor.
        taskToExecute.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    public static void recreateActivity(Activity activity)
    {
        activity.recreate();
    }
    
    /**
     * Uses the gravity-aware popup menu on android 4.4 and higher
     */
    public static PopupMenu createPopupMenu(Context context, View anchorView, int anchorGravity, int inflateMenuId, final CaptureInterface mCaptureInterface)
    {
        PopupMenu morePopup;
        
        // KITKAT is API 19, the level ReflectionAPI_19 targets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            morePopup = ReflectionAPI_19.createPopupMenu(context, anchorView, anchorGravity);
        else
            morePopup = new PopupMenu(context, anchorView);
        
        morePopup.getMenuInflater().inflate(inflateMenuId, morePopup.getMenu());
        
        // findItem returns null when the inflated menu has no raw entry, hence the guard.
        MenuItem rawItem = morePopup.getMenu().findItem(R.id.menu_capture_raw);
        if (rawItem != null) {
            // The title names the action a tap would take: disable while raw is on, enable while
            // it is off.
            rawItem.setTitle(CaptureHelpers.USE_RAW_SENSOR ? R.string.menu_capture_raw_disable : 
                R.string.menu_capture_raw_enable);
        }
        
        
        // Only the older capture path gets extra entries here; with Capture2 the inflated menu is
        // shown as is.
        if (!mCaptureInterface.usingCapture2()) {
            CaptureMenuMore.populateMoreMenu(mCaptureInterface, morePopup.getMenu());
            mCaptureInterface.getActivity().invalidateOptionsMenu();
        }
        
        morePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Checked on each click rather than at creation, so a switch of capture path takes
                // effect for an open popup.
                if (mCaptureInterface.usingCapture2())
                {
                    // Capture2 failures are logged and reported instead of propagating; the older
                    // path has no such guard.
                    try {
                        Capture2MenuMore.optionsItemSelected(mCaptureInterface, item);
                    } catch (Exception e) { 
                        Log.e("trace", "Error setting param " + item.getItemId());
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                }
                else
                {
                    CaptureMenuMore.optionsItemSelected(mCaptureInterface, item);
                }
                // Always reports the click as consumed.
                return true;
            }
        });

        morePopup.show();
        
        return morePopup;
    }
    
    public static void invalidateOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }
    
    /**
     * Anything other than a PopupMenu throws ClassCastException.
     */
    public static void dismissPopupMenu(final Object popupMenu)
    {
        ((PopupMenu)popupMenu).dismiss();
    }
}
