/*
 * Runs a timed photo capture on its own thread, turning camera shots into JPEG frames of a project
 * stored through ProjectsContentProvider. beginCaptureProcess picks the rotation for saved frames
 * and opens or creates the project row, then prepareCapture reads the settings and starts the
 * thread after the configured delay. run() fires one picture per interval, through either
 * Camera.takePicture or Capture2Service, while a second thread adds up elapsed time. Each JPEG
 * reaches jpegCallback, which queues an ImageSaveRunnable on a single-thread executor; that
 * decodes the bytes, scales them into the shared canvasBitmap, writes the file, counts the frame
 * and checks the stop limits. The saveImageReady flag is a handshake between the loop and the
 * callbacks, and stopCaptureProcess ends both loops and opens the project view.
 */
package com.ui.LapseIt.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ui.LapseIt.LapseItApplication;
import com.ui.LapseIt.Main;
import com.ui.LapseIt.capture.helpers.CaptureHelpers;
import com.ui.LapseIt.project.ProjectView;
import com.ui.LapseIt.providers.pro.ProjectsContentProvider;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

import ui.utils.AnimationReflection;
import ui.utils.GeneralUtils;
import ui.utils.ImageUtils;
import ui.utils.OrientationUtils;
import ui.utils.ReflectionAPI_14;

public class CaptureThread extends Thread {
    private static final String TAG = "trace";
    /**
     * Static so other classes can see it; set true once when setup runs in beginCaptureProcess,
     * and set false at the start of stopCaptureProcess.
     */
    public static boolean IS_CAPTURING_NOW = false;
    /**
     * When true, the old-camera save path, for non-full-sensor captures from camera index 0 or 1,
     * renders at the imageRect size rather than at the decoded bitmap size.
     */
    public static boolean CAPTURE_ADJUST_SIZE = false;
    /**
     * Set true here when Bitmap.compress reports failure; this class does not read it.
     */
    public static boolean FORCE_DEFAULT_FOLDER = false;
    /**
     * Loop condition for both run() and the timer runnable, and the gate for every queued save;
     * only stopCaptureProcess clears it.
     */
    public boolean isCapturing;
    /**
     * Handshake with the picture callbacks: run() clears it before each shot and takes no new shot
     * until it is true again.
     */
    public boolean saveImageReady;
    private Thread timerThread;
    /**
     * Takes the setting values "timer", "frames" or any other value; limitValue is parsed and
     * checked only for the first two.
     */
    private String limitMode;
    private String totalTime;
    private String delayString;
    private ContentResolver cResolver;
    /**
     * Target frame size chosen from the resolution setting; it defaults to 320x240 for unknown
     * values.
     */
    private Rect imageRect;
    boolean isPaused;
    /**
     * One bitmap reused by every save: the first save creates it and later saves hand it back to
     * ImageUtils. It is touched only on imageSaverExecutor, including when it is recycled.
     */
    private Bitmap canvasBitmap;
    /**
     * JPEG quality from 0 to 100 for Bitmap.compress; prepareCapture always overwrites this
     * default.
     */
    private int qualityLevel = 100;
    private Calendar calendarInstance;

    private CaptureInterface mCaptureInterface;

    /**
     * Counts frames written successfully; when a project is resumed it starts from the length of
     * the stored framesinfo array.
     */
    int capturedFrames;
    /**
     * Milliseconds to sleep between loop iterations, already converted from the time-scale
     * setting.
     */
    int captureInterval;
    int limitValue;
    long minTimer;
    long secsTimer;
    long hourTimer;
    /**
     * Milliseconds of unpaused capture; the three timer fields above are derived from it on each
     * tick.
     */
    long captureLength;
    /**
     * Stays -1 until the first picture arrives, and the timer counts nothing until then;
     * afterwards it holds the time of the last timer tick.
     */
    long startedAt;
    File projectDir;
    Uri projectUri;

    boolean isFullSensor;

    /**
     * Camera facing plus the rotation to apply, passed to ImageUtils when each frame is scaled.
     */
    public enum CAMERA_ORIENTATION {
        CAMERA_ORIENTATION_NONE, CAMERA_ORIENTATION_BACK_0,
        CAMERA_ORIENTATION_BACK_90, CAMERA_ORIENTATION_BACK_180,
        CAMERA_ORIENTATION_FRONT_0, CAMERA_ORIENTATION_FRONT_90,
        CAMERA_ORIENTATION_FRONT_180
    }

    /**
     * Static and written once per capture in beginCaptureProcess, then read on the saver thread
     * for every frame.
     */
    public static CAMERA_ORIENTATION CAPTURE_ORIENTATION = CAMERA_ORIENTATION.CAMERA_ORIENTATION_NONE;

    /**
     * A single worker means saves run one at a time in arrival order, which the shared
     * canvasBitmap depends on.
     */
    public ExecutorService imageSaverExecutor;

    /**
     * The content resolver is fetched once here, so the interface must already return an activity
     * at construction.
     */
    public CaptureThread(CaptureInterface captureInterface) {
        super("CaptureThread");
        imageSaverExecutor = Executors.newSingleThreadExecutor();
        mCaptureInterface = captureInterface;
        cResolver = mCaptureInterface.getActivity().getContentResolver();
    }

    /**
     * Called both to start and to resume. The resume branch only clears the pause. Full setup runs
     * only while the thread is still NEW and not capturing; a projectId of 0 asks for a new
     * project.
     */
    public void beginCaptureProcess(long projectId) {
        if (isPaused && isCapturing) {
            isPaused = false;
            saveImageReady = true;
        }

        // The old camera API path stores a snapshot of the current parameters on the interface
        // before capture begins.
        if (!mCaptureInterface.usingCapture2()) {
            Camera.Parameters params = mCaptureInterface.getCamera().getParameters();
            mCaptureInterface.setCurrentCameraParams(params);
        }

        // The button skins and info text are view changes, so they are posted to the UI thread.
        Runnable toggleMenuItems = new Runnable() {

            @Override
            public void run() {
                mCaptureInterface.getInfoView().setText("Preparing capture");
                mCaptureInterface.getCaptureMenu().changeButtonSkin(CaptureMenuWidget.SKINS.PAUSE);
                mCaptureInterface.getCaptureMenu().changeButtonSkin(CaptureMenuWidget.SKINS.STOP);
            }
        };

        mCaptureInterface.getActivity().runOnUiThread(toggleMenuItems);

        if (getState() == State.NEW && isCapturing == false) {
            IS_CAPTURING_NOW = true;
            // -1 holds the elapsed timer at zero until jpegCallback records the first picture.
            startedAt = -1;

            // Locking the screen keeps the configuration orientation read below valid for the
            // whole capture.
            OrientationUtils.lockScreen(mCaptureInterface.getActivity());

            // Reset first, so the Capture2 path and any unmatched rotation save frames with NONE.
            CAPTURE_ORIENTATION = CAMERA_ORIENTATION.CAMERA_ORIENTATION_NONE;
            if (!mCaptureInterface.usingCapture2())
                if (!mCaptureInterface.isCompatibleMode()) {
                    // Portrait maps to the 90-degree variant of the current camera facing.
                    int orientation = mCaptureInterface.getActivity().getResources().getConfiguration().orientation;
                    switch (orientation) {
                    /**
                     * Device in portrait mode
                     */
                        case Configuration.ORIENTATION_PORTRAIT:
                            if (CaptureView.CAPTURE_CAMERA_IS_FRONT_FACING)
                                CAPTURE_ORIENTATION = CAMERA_ORIENTATION.CAMERA_ORIENTATION_FRONT_90;
                            else
                                CAPTURE_ORIENTATION = CAMERA_ORIENTATION.CAMERA_ORIENTATION_BACK_90;
                            break;
                        // Landscape reads the display rotation only above SDK 8. Front camera:
                        // ROTATION_270 gives FRONT_180 and ROTATION_90 gives FRONT_0. Back camera:
                        // ROTATION_180 or ROTATION_270 gives BACK_180; any other case stays NONE.
                        case Configuration.ORIENTATION_LANDSCAPE:
                            if (Build.VERSION.SDK_INT > 8) {
                                int rotation = OrientationUtils.getRotationReflection(mCaptureInterface.getActivity()
                                        .getWindowManager().getDefaultDisplay());
                                if (CaptureView.CAPTURE_CAMERA_IS_FRONT_FACING) {
                                    if (rotation == Surface.ROTATION_270)
                                        CAPTURE_ORIENTATION = CAMERA_ORIENTATION.CAMERA_ORIENTATION_FRONT_180;
                                    else if (rotation == Surface.ROTATION_90)
                                        CAPTURE_ORIENTATION = CAMERA_ORIENTATION.CAMERA_ORIENTATION_FRONT_0;
                                } else {
                                    if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
                                        CAPTURE_ORIENTATION = CAMERA_ORIENTATION.CAMERA_ORIENTATION_BACK_180;
                                    }
                                }
                            }
                            break;
                    }
                } else {
                    // Compatible mode uses the camera orientation in degrees stored by CaptureView
                    // instead of the screen configuration; for example, 90 with the back camera
                    // gives BACK_90.
                    switch (CaptureView.CAPTURE_CAMERA_ORIENTATION) {
                        case 0:
                            if (CaptureView.CAPTURE_CAMERA_IS_FRONT_FACING) {
                                CAPTURE_ORIENTATION = CAMERA_ORIENTATION.CAMERA_ORIENTATION_FRONT_0;
                            } else {
                                CAPTURE_ORIENTATION = CAMERA_ORIENTATION.CAMERA_ORIENTATION_BACK_0;
                            }
                            break;
                        case 90:
                            if (CaptureView.CAPTURE_CAMERA_IS_FRONT_FACING) {
                                CAPTURE_ORIENTATION = CAMERA_ORIENTATION.CAMERA_ORIENTATION_FRONT_90;
                            } else {
                                CAPTURE_ORIENTATION = CAMERA_ORIENTATION.CAMERA_ORIENTATION_BACK_90;
                            }
                            break;
                        case 180:
                            if (CaptureView.CAPTURE_CAMERA_IS_FRONT_FACING) {
                                CAPTURE_ORIENTATION = CAMERA_ORIENTATION.CAMERA_ORIENTATION_FRONT_180;
                            } else {
                                CAPTURE_ORIENTATION = CAMERA_ORIENTATION.CAMERA_ORIENTATION_BACK_180;
                            }
                            break;
                        case 270:
                            if (CaptureView.CAPTURE_CAMERA_IS_FRONT_FACING) {
                            }
                            break;
                    }
                }

            if (projectId == 0) {
                createContent();
            } else {
                // Resuming reads framesinfo, a JSON array with one entry per frame. With 12
                // entries, capturedFrames becomes 12 and the next imageId becomes 13. Unparseable
                // JSON resets imageId to 1 and leaves capturedFrames unchanged.
                String[] projection = {"framesinfo"};
                projectUri = ContentUris.withAppendedId(ProjectsContentProvider.CONTENT_URI, projectId);
                Cursor cur = mCaptureInterface.getActivity().getContentResolver()
                        .query(projectUri, projection, null, null, null);
                // A missing or empty row is treated like a new project, so projectUri always ends
                // up pointing at a row.
                if (cur == null || !cur.moveToFirst()) {
                    if (cur != null && !cur.isClosed())
                        cur.close();
                    createContent();
                } else {
                    String framesString = cur.getString(cur.getColumnIndex("framesinfo"));
                    try {
                        JSONArray framesInfo = new JSONArray(framesString);
                        ProjectsContentProvider.imageId = framesInfo.length() + 1;
                        capturedFrames = framesInfo.length();
                    } catch (JSONException e) {
                        ProjectsContentProvider.imageId = 1;
                        e.printStackTrace();
                    }
                    cur.close();
                }
            }

            // Runs after projectUri is set, because saves started by the thread write to that URI.
            prepareCapture();
        }
    }

    /**
     * Reads the capture settings into fields, then schedules start(). The settings are read once,
     * so changes made during a capture have no effect.
     */
    private void prepareCapture() {
        limitMode = SettingsHelper.getSetting(mCaptureInterface.getActivity(), "limitmode");
        if (limitMode.contentEquals("timer") || limitMode.contentEquals("frames"))
            limitValue = Integer.parseInt(SettingsHelper.getSetting(mCaptureInterface.getActivity(), "limitvalue"));

        int settingsInterval = Integer.parseInt(SettingsHelper.getSetting(mCaptureInterface.getActivity(),
                "interval"));

        String settingsTimeScale = SettingsHelper.getSetting(mCaptureInterface.getActivity(), "timescale");

        // Converts the interval to milliseconds: 2 minutes gives 120000 and 5 seconds gives 5000.
        // Millisecond values are raised to a floor of 100, and any other time scale keeps the raw
        // number as milliseconds.
        if (settingsTimeScale.contentEquals("minutes")) {
            settingsInterval = settingsInterval * 1000 * 60;
        } else if (settingsTimeScale.contentEquals("seconds")) {
            settingsInterval = settingsInterval * 1000;
        } else if (settingsTimeScale.contentEquals("milliseconds")) {
            if (settingsInterval < 100)
                settingsInterval = 100;
        }
        captureInterval = settingsInterval;

        // Quality is matched against localized resource strings: low gives 60, high 90, very high
        // 100 and any other label 80. A failed parse leaves the label null, which gives 60.
        String renderizationQuality = null;
        try {
            renderizationQuality = SettingsHelper.parseQuality(
                    mCaptureInterface.getActivity(),
                    Integer.parseInt(SettingsHelper.getSetting(
                            mCaptureInterface.getActivity(), "renderquality")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (renderizationQuality == null) {
            qualityLevel = 60;
        } else if (renderizationQuality.contentEquals(mCaptureInterface.getActivity()
                .getResources().getString(R.string.settingsitem_detail_low)))
            qualityLevel = 60;
        else if (renderizationQuality.contentEquals(mCaptureInterface.getActivity().getResources()
                .getString(R.string.settingsitem_detail_high)))
            qualityLevel = 90;
        else if (renderizationQuality.contentEquals(mCaptureInterface.getActivity().getResources()
                .getString(R.string.settingsitem_detail_very_high)))
            qualityLevel = 100;
        else
            qualityLevel = 80;

        String resolution = SettingsHelper.getSetting(mCaptureInterface.getActivity(),
                "resolution");

        // With full sensor, imageRect is still set by the chain below but is not used to size
        // frames.
        isFullSensor = resolution.contentEquals("fullsensor");

        if (resolution.contentEquals("1080p"))
            imageRect = new Rect(0, 0, 1920, 1080);
        else if (resolution.contentEquals("720p"))
            imageRect = new Rect(0, 0, 1280, 720);
        else if (resolution.contentEquals("480p"))
            imageRect = new Rect(0, 0, 640, 480);
        else if (resolution.contentEquals("360p"))
            imageRect = new Rect(0, 0, 480, 360);
        else if (resolution.contentEquals("240p"))
            imageRect = new Rect(0, 0, 320, 240);
        else
            imageRect = new Rect(0, 0, 320, 240);

        // Only the literal value "true" turns size adjustment on; a null or any other value turns
        // it off.
        String adjustSettings = SettingsHelper.getSetting(mCaptureInterface.getActivity(), "capture_adjust_size");

        if (mCaptureInterface.usingCapture2())
            CAPTURE_ADJUST_SIZE = false;

        if (adjustSettings != null && adjustSettings.contentEquals("true"))
            CAPTURE_ADJUST_SIZE = true;
        else
            CAPTURE_ADJUST_SIZE = false;

        // The delay is in milliseconds. start() is posted to the main looper so the thread begins
        // only after it passes. Any exception here, such as a non-numeric delay, is logged and the
        // thread is never started.
        try {
            delayString = SettingsHelper.getSetting(mCaptureInterface.getActivity(),
                    "delay");

            int delay = Integer.parseInt(delayString);

            // The Capture2 service gets its capture resources ready before the delayed start.
            if (mCaptureInterface.usingCapture2())
                ((Capture2Service) mCaptureInterface).prepareCapture();

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    start();
                }
            }, delay);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Each pass either sleeps while paused, waits 500 ms when the camera is not ready, or fires
     * one picture. It then sleeps captureInterval, or 1 s in manual mode. For example, with a 5000
     * ms interval, a not-ready pass takes about 500 + 5000 ms and a paused pass about 1000 + 5000
     * ms.
     */
    @Override
    public void run() {
        isCapturing = true;
        saveImageReady = true;
        timerThread = new Thread(timerRunnable, "CaptureTimer");
        timerThread.start();
        while (isCapturing) {
            try {
                if (isPaused) {
                    Thread.sleep(1000);
                } else {
                    if (!saveImageReady) {
                        Log.e(TAG, "Camera is not ready");
                        Thread.sleep(500);
                    } else {
                        // Cleared before the shot, so the next pass cannot fire again until a
                        // callback or the error path below sets it back to true.
                        saveImageReady = false;

                        if (mCaptureInterface.usingCapture2()) {
                            ((Capture2Service) mCaptureInterface).takePicture2();
                        } else
                            try {
                                // shutterEnabled only decides whether shutterCallback is passed;
                                // that callback does nothing itself.
                                if (CaptureView.shutterEnabled) {
                                    mCaptureInterface.getCamera().takePicture(shutterCallback, null, jpegCallback);
                                } else {
                                    mCaptureInterface.getCamera().takePicture(null, null, jpegCallback);
                                }
                            } catch (Throwable t) {
                                LapseItApplication.crashlyticsLogException(t);
                                t.printStackTrace();
                                Thread.sleep(1000);
                                saveImageReady = true;
                            }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                LapseItApplication.crashlyticsLogException(t);
            }
            // InterruptedException is only printed, so the loop still runs until isCapturing is
            // false.
            try {
                if (mCaptureInterface.getCaptureMenu().isManual) {
                    Thread.sleep(1000);
                    continue;
                }
                Thread.sleep(captureInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is read by both run() and the timer. The button switches to the record skin, on the
     * UI thread, so the next press resumes.
     */
    public void pauseCaptureProcess() {
        isPaused = true;
        mCaptureInterface.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCaptureInterface.getCaptureMenu().changeButtonSkin(CaptureMenuWidget.SKINS.RECORD);
            }
        });
    }

    /**
     * Undoes pauseCaptureProcess and puts the pause skin back on the button.
     */
    public void unPauseCaptureProcess() {
        isPaused = false;
        mCaptureInterface.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCaptureInterface.getCaptureMenu().changeButtonSkin(CaptureMenuWidget.SKINS.PAUSE);
            }
        });
    }

    /**
     * Runs on the UI thread when reached from the posted limit checks. It clears the static flag,
     * queues the bitmap recycle, releases Capture2 resources, and then either opens the project
     * view or cancels.
     */
    public void stopCaptureProcess() {
        IS_CAPTURING_NOW = false;

        if (canvasBitmap != null) {
            // A save may still be drawing into canvasBitmap on the executor thread. Recycling is
            // queued on that same executor, so it runs only after every save taken before it.
            imageSaverExecutor.submit(new Runnable() {
                public void run() {
                    ImageUtils.checkBitmapAndRecycle(canvasBitmap);
                    canvasBitmap = null;
                    System.gc();
                }
            });
        }

        if (mCaptureInterface.usingCapture2()) {
            ((Capture2Service) mCaptureInterface).releaseCaptureResources();
        }

        CaptureView.isBackgroundMode = false;
        try {
            // Clearing isCapturing ends run(), the timer, and any save still queued, since each
            // save checks it first.
            if (isCapturing) {
                isCapturing = false;
                String[] from = {"_id", "timestamp", "directory", "resolution", "renderedinfo"};
                Cursor cur = mCaptureInterface.getActivity().getContentResolver()
                        .query(projectUri, from, null, null, null);

                // If the project row is missing, the activity just finishes.
                if (!cur.moveToFirst()) {
                    cur.close();
                    mCaptureInterface.getActivity().finish();
                } else {
                    // RAW captures finish with a toast and do not open the project view.
                    if (CaptureHelpers.USE_RAW_SENSOR) {
                        cur.close();
                        Activity retainActivity = mCaptureInterface.getActivity();
                        GeneralUtils.createCenteredToast(retainActivity,
                                "RAW capture completed, go to the projects list to export it !", Toast.LENGTH_LONG);
                        retainActivity.finish();
                    } else {
                        long rowId = cur.getLong(cur.getColumnIndex("_id"));
                        long timestamp = cur.getLong(cur.getColumnIndex("timestamp"));
                        String directory = cur.getString(cur
                                .getColumnIndex("directory"));
                        String resolution = cur.getString(cur
                                .getColumnIndex("resolution"));
                        String renderedinfo = cur.getString(cur
                                .getColumnIndex("renderedinfo"));

                        cur.close();

                        // The project view receives the row's fields as strings, with framesinfo
                        // always passed as an empty JSON array rather than the stored one.
                        Bundle extras = new Bundle();
                        extras.putString("_id", String.valueOf(rowId));
                        extras.putString("timestamp", String.valueOf(timestamp));
                        extras.putString("directory", directory);
                        extras.putString("resolution", resolution);
                        extras.putString("framesinfo", new JSONArray().toString());
                        extras.putString("renderedinfo", renderedinfo);

                        Intent data = new Intent(mCaptureInterface.getActivity(), ProjectView.class);
                        data.putExtras(extras);

                        HashMap<String, String> eventData = new HashMap<String, String>();
                        eventData.put("timestamp", String.valueOf(timestamp));
                        eventData.put("pro_version", String.valueOf(Main.isFullVersion()));

                        File directoryFile;
                        if (directory != null && directory.length() > 0) {
                            directoryFile = new File(directory);
                            if (directoryFile.exists()) {
                                eventData.put("frames_number", String.valueOf(directoryFile.list().length));
                            }
                        }

                        // The activity is kept in a local before it finishes so it can still
                        // launch ProjectView; forcePortrait is set before the launch so the new
                        // screen reads it.
                        Activity retainActivity = mCaptureInterface.getActivity();
                        retainActivity.finish();
                        ProjectView.forcePortrait = true;
                        retainActivity.startActivity(data);
                    }
                }
            } else {
                // Stopping before any capture began reports RESULT_CANCELED to the caller.
                mCaptureInterface.getActivity().setResult(Activity.RESULT_CANCELED);
                mCaptureInterface.getActivity().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Left-pads to two digits for the clock text: 7 gives "07", 12 stays "12".
     */
    protected String fixZero(long time) {
        if (time < 10)
            return "0" + time;
        else
            return String.valueOf(time);
    }

    /**
     * Ticks about once a second. While paused outside manual mode it only moves startedAt forward,
     * so the pause is never added. In manual mode the time keeps counting even though jpegCallback
     * pauses after each shot.
     */
    private Runnable timerRunnable = new Runnable() {
        public void run() {

            while (isCapturing) {
                try {
                    if (isPaused && !mCaptureInterface.getCaptureMenu().isManual) {
                        // startedAt keeps moving while paused, so the pause is not counted once
                        // the capture continues.
                        if (startedAt > 0)
                            startedAt = System.currentTimeMillis();
                    } else {
                        if (startedAt > 0) {
                            // Adds the real wall-clock gap since the last tick, so drift in
                            // sleep(1000) does not build up in captureLength.
                            captureLength += (System.currentTimeMillis() - startedAt);

                            startedAt = System.currentTimeMillis();

                            // Example: captureLength 125000 gives secs 125 and min 2, shown as
                            // "02:05"; 3725000 gives secs 3725, min 62 and hour 1, shown as
                            // "01:02:05".
                            secsTimer = captureLength / 1000;
                            minTimer = secsTimer / 60;
                            hourTimer = minTimer / 60;

                            if (hourTimer < 1) {
                                totalTime = fixZero(minTimer) + ":"
                                        + fixZero(secsTimer - minTimer * 60);
                            } else {
                                totalTime = fixZero(hourTimer) + ":"
                                        + fixZero(minTimer - hourTimer * 60) + ":"
                                        + fixZero(secsTimer - minTimer * 60);
                            }

                            // Writes to the views happen on the UI thread; totalTime is a field
                            // shared with updateElapsedInfo.
                            mCaptureInterface.getActivity().runOnUiThread(updateElapsedInfo);
                        }
                    }
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Manual mode shows only the frame count, such as "12F", once a frame exists. Otherwise it
     * shows the time alone until the first frame, then the count, the bullet string and the time,
     * using "00:00" while totalTime is still null. The first menu item also gets totalTime.
     */
    public Runnable updateElapsedInfo = new Runnable() {
        public void run() {
            try {
                if (mCaptureInterface.getCaptureMenu().isManual) {
                    if (capturedFrames > 0)
                        mCaptureInterface.getInfoView().setText(String.valueOf(capturedFrames) + "F");
                } else {
                    if (startedAt > 0) {
                        if (capturedFrames == 0)
                            mCaptureInterface.getInfoView().setText(totalTime);
                        else {
                            if (totalTime == null)
                                mCaptureInterface.getInfoView().setText(
                                        String.valueOf(capturedFrames) + "F " + mCaptureInterface.getActivity().
                                                getString(R.string.bullet) + " 00:00");
                            else
                                mCaptureInterface.getInfoView().setText(
                                        String.valueOf(capturedFrames) + "F " + mCaptureInterface.getActivity().
                                                getString(R.string.bullet) + " " + totalTime);
                        }
                        mCaptureInterface.getCaptureMenu().changeButtonValue(mCaptureInterface.getCaptureMenu().
                                firstItem, totalTime);
                    }
                }
            } catch (Throwable t) {
                LapseItApplication.crashlyticsLogException(t);
                t.printStackTrace();
            }
        }
    };

    /**
     * Queues on the same executor as jpegCallback, so saves from either entry point run in arrival
     * order.
     */
    public void imageSaveRunnableHelper(byte[] data) {
        imageSaverExecutor.submit(new ImageSaveRunnable(data));
    }

    /**
     * Holds one JPEG byte array and, on the saver thread, turns it into one saved frame followed
     * by the limit checks.
     */
    public class ImageSaveRunnable implements Runnable {
        private byte[] mImageData;

        public ImageSaveRunnable(byte[] data) {
            mImageData = data;
        }

        @Override
        public void run() {
            // A save that was queued before stopCaptureProcess ran is dropped here without writing
            // anything.
            if (isCapturing) {
                try {
                    BitmapFactory.Options options;

                    /**
                     * Decode the byte image and convert it to a bitmap
                     */
                    int renderWidth, renderHeight;
                    Bitmap tempBitmap;

                    // Capture2 frames are decoded whole and rendered at their decoded size.
                    if (mCaptureInterface.usingCapture2()) {
                        options = ImageUtils.getDecodeImageOptions();

                        tempBitmap = BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length, options);

                        renderWidth = tempBitmap.getWidth();
                        renderHeight = tempBitmap.getHeight();
                    } else {
                        // Old-camera frames from camera index 0 or 1 that are not full-sensor are
                        // decoded straight to the imageRect size. Other frames are decoded whole,
                        // either by the byte loader or by BitmapFactory, depending on
                        // USE_BYTE_LOADER_DATA.
                        if (!isFullSensor && CaptureView.CAPTURE_CAMERA_INDEX <= 1) {
                            tempBitmap = ImageUtils.createBitmapFromData(mImageData, imageRect.width(),
                                    imageRect.height());
                        } else {
                            if (ImageUtils.USE_BYTE_LOADER_DATA) {
                                tempBitmap = ImageUtils.createBitmapFromData(mImageData, 0, 0);
                            } else {
                                options = ImageUtils.getDecodeImageOptions();
                                tempBitmap = BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length, options);
                            }
                        }

                        renderWidth = tempBitmap.getWidth();
                        renderHeight = tempBitmap.getHeight();

                        // Example: with the 720p setting and size adjustment on, a 1280x960 decode
                        // is rendered at 1280x720.
                        if (CAPTURE_ADJUST_SIZE && !isFullSensor && CaptureView.CAPTURE_CAMERA_INDEX <= 1) {
                            renderWidth = imageRect.width();
                            renderHeight = imageRect.height();
                        }
                    }

                    // The first frame allocates canvasBitmap; later frames pass it back to
                    // ImageUtils to be reused.
                    if (canvasBitmap == null) {
                        canvasBitmap = ImageUtils.createScaledBitmapForSize(tempBitmap, null, renderWidth,
                                renderHeight, CAPTURE_ORIENTATION, true);
                    } else {
                        ImageUtils.createScaledBitmapForSize(tempBitmap, canvasBitmap, renderWidth,
                                renderHeight, CAPTURE_ORIENTATION, true);
                    }

                    Log.d(TAG, "Image size " + canvasBitmap.getWidth() + ":" + canvasBitmap.getHeight() +
                            " adjusting " + CAPTURE_ADJUST_SIZE);

                    // Drops the byte array reference before compressing so its memory can be
                    // reclaimed early.
                    mImageData = null;
                    System.gc();

                    if (canvasBitmap != null) {
                        // Each frame opens a new stream on the project URI;
                        // ProjectsContentProvider decides where the bytes are written.
                        OutputStream outStream = cResolver.openOutputStream(projectUri);
                        try {
                            boolean bitmapSaved = canvasBitmap.compress(Bitmap.CompressFormat.JPEG,
                                    qualityLevel, outStream);

                            // A false result from compress leaves the frame uncounted, shows the
                            // disk-full toast and sets FORCE_DEFAULT_FOLDER.
                            if (!bitmapSaved) {
                                mCaptureInterface.getActivity().runOnUiThread(diskIsFullToast);
                                FORCE_DEFAULT_FOLDER = true;
                            } else {
                                capturedFrames++;
                            }

                            outStream.flush();
                        } finally {
                            outStream.close();
                        }
                        // The frame count and elapsed text are refreshed on the UI thread after
                        // every written frame.
                        mCaptureInterface.getActivity().runOnUiThread(updateCapturedInfo);
                        mCaptureInterface.getActivity().runOnUiThread(updateElapsedInfo);
                        System.gc();
                    }
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                    LapseItApplication.crashlyticsLogException(e);

                    // A message of exactly "diskfull" selects the disk-full toast; any other
                    // missing-file error is reported as an invalid output folder.
                    if (e.getMessage() != null && e.getMessage().contentEquals("diskfull")) {
                        mCaptureInterface.getActivity().runOnUiThread(diskIsFullToast);
                    } else {
                        mCaptureInterface.getActivity().runOnUiThread(invalidFolderToast);
                    }
                } catch (IllegalArgumentException e) {
                    mCaptureInterface.getActivity().runOnUiThread(diskIsFullToast);
                } catch (CursorIndexOutOfBoundsException cursorException) {
                    cursorException.printStackTrace();
                    createContent();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    ImageUtils.IS_OUTOFMEMORY_MODE = true;
                    LapseItApplication.crashlyticsLogException(exception);
                    /**
                     * Clear image bytes
                     */
                    mImageData = null;
                    mCaptureInterface.getActivity().runOnUiThread(outOfMemoryToast);
                    System.gc();
                } catch (OutOfMemoryError oome) {
                    oome.printStackTrace();
                    ImageUtils.IS_OUTOFMEMORY_MODE = true;
                    LapseItApplication.crashlyticsLogException(oome);
                    /**
                     * Clear image bytes
                     */
                    mImageData = null;
                    mCaptureInterface.getActivity().runOnUiThread(outOfMemoryToast);
                    System.gc();
                }

                // Limits are checked after every save attempt, even a failed one, but only while
                // capturing and not in manual mode.
                if (isCapturing) {
                    if (!mCaptureInterface.getCaptureMenu().isManual) {
                        // Check limits
                        if (limitMode.contentEquals("timer")) {
                            // secsTimer comes from the timer thread. With a 60 s limit, the stop
                            // happens at the first save after 60 counted seconds. Stop is posted
                            // to the UI thread because it finishes the activity.
                            if (secsTimer >= limitValue) {
                                mCaptureInterface.getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        stopCaptureProcess();
                                    }
                                });
                                return;
                            }
                        } else if (limitMode.contentEquals("frames")) {
                            // Example: with a 100-frame limit, the stop is posted after the save
                            // that brings capturedFrames to 100; the return skips the schedule
                            // check.
                            if (capturedFrames >= limitValue) {
                                mCaptureInterface.getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        stopCaptureProcess();
                                    }
                                });
                                return;
                            }
                        }

                        /* Check if scheduled capture has to finish */
                        if (calendarInstance == null)
                            calendarInstance = Calendar.getInstance();
                        // The Calendar is created once and reused. An end time of 0 means no
                        // schedule; otherwise the capture stops once the current time in epoch
                        // milliseconds passes it.
                        calendarInstance.setTime(new Date());
                        if (mCaptureInterface.getEndScheduledTime() != 0
                                && calendarInstance.getTimeInMillis() > mCaptureInterface.getEndScheduledTime()) {
                            mCaptureInterface.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    stopCaptureProcess();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after each old-API shot. The first picture sets startedAt so the timer starts counting,
     * the bytes are queued for saving, and the preview, which stops for takePicture, is restarted
     * before the loop is allowed to shoot again.
     */
    private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            if (startedAt < 0)
                startedAt = System.currentTimeMillis();

            /**
             * Write image with a thread
             */
            imageSaverExecutor.submit(new ImageSaveRunnable(data));

            if (isCapturing) {
                // Manual mode pauses after every shot, so each further frame needs the user to
                // resume.
                if (mCaptureInterface.getCaptureMenu().isManual) {
                    pauseCaptureProcess();
                }
                try {
                    camera.startPreview();
                    mCaptureInterface.setIsPreviewing(true);
                    saveImageReady = true;
                } catch (Exception e) {
                    // If the preview cannot restart, the camera is released and reconnected;
                    // saveImageReady is not set on this path.
                    LapseItApplication.crashlyticsLogException(e);
                    mCaptureInterface.releaseCamera();
                    mCaptureInterface.reconnectCamera();
                    e.printStackTrace();
                }
                // Because && binds tighter than ||, this means manual mode, or onion saving
                // outside compatible mode; either case requests one preview frame from the
                // interface's callback.
                if (mCaptureInterface.getCaptureMenu().isManual || CaptureView.saveOnionDisk &&
                        !mCaptureInterface.isCompatibleMode())
                    mCaptureInterface.getCamera().setOneShotPreviewCallback(mCaptureInterface.getPreviewCallback());
            }
        }
    };

    /**
     * This toast and the two below run only through runOnUiThread from the saver thread.
     */
    private Runnable invalidFolderToast = new Runnable() {
        public void run() {
            GeneralUtils.createCenteredToast(
                    mCaptureInterface.getActivity(),
                    "Invalid 'Output Folder', if this continue to happen select another one on the Settings screen.",
                    Toast.LENGTH_SHORT);
        }
    };

    private Runnable diskIsFullToast = new Runnable() {
        public void run() {
            GeneralUtils
                    .createCenteredToast(
                            mCaptureInterface.getActivity(),
                            "This image could not be saved because the 'Output Folder' do not have any free space.",
                            Toast.LENGTH_LONG);
        }
    };

    private Runnable outOfMemoryToast = new Runnable() {
        public void run() {
            GeneralUtils
                    .createCenteredToast(
                            mCaptureInterface.getActivity(),
                            "Error capturing image, if it continues to happen try to capture in a lower resolution.",
                            Toast.LENGTH_SHORT);
        }
    };

    /**
     * Passed to takePicture only when CaptureView.shutterEnabled is set; it does nothing itself.
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    /**
     * Uses the singular resource for exactly one frame and the plural one for every other count,
     * including 0.
     */
    public Runnable updateCapturedInfo = new Runnable() {
        public void run() {
            if (capturedFrames == 1) {
                mCaptureInterface.getCaptureMenu().changeButtonValue(mCaptureInterface.getCaptureMenu().secondItem,
                        capturedFrames + " " + mCaptureInterface.getActivity().
                                getResources().getString(R.string.capture_frame));
            } else {
                mCaptureInterface.getCaptureMenu().changeButtonValue(mCaptureInterface.getCaptureMenu().secondItem,
                        capturedFrames + " " + mCaptureInterface.getActivity().
                                getResources().getString(R.string.capture_frames));
            }

        }
    };

    /**
     * Creates a new project: a timestamped folder under the configured directory, falling back to
     * the default directory when the configured one can't be created. It then inserts a row whose
     * URI becomes projectUri, with empty JSON arrays for frames and renders, and resets imageId to
     * 1.
     */
    protected void createContent() {
        ContentValues values = new ContentValues();
        String contentPath = SettingsHelper.getSetting(mCaptureInterface.getActivity(),
                "directory");

        File testContentPath = new File(contentPath);
        boolean dir = testContentPath.mkdirs();

        if (!dir && !testContentPath.isDirectory()) {
            contentPath = SettingsHelper.getDefaultValue(mCaptureInterface.getActivity(),
                    "directory");
        }

        // Folders are named like "2024.01.31_13.05.09" using the default locale; if that folder
        // can't be made, the compact "20240131130509" form is tried.
        SimpleDateFormat s = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss");
        String timestamp = s.format(new Date());

        projectDir = new File(contentPath, timestamp + "/");
        dir = projectDir.mkdirs();

        if (!dir && !projectDir.isDirectory()) {
            s = new SimpleDateFormat("yyyyMMddHHmmss");
            timestamp = s.format(new Date());
            projectDir = new File(contentPath, timestamp + "/");
            projectDir.mkdirs();
        }

        try {
            // An empty .nomedia file asks Android media scanners to skip the frame folder; a
            // failure to create it is only printed.
            File noMedia = new File(projectDir, ".nomedia");
            noMedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        values.put("title", mCaptureInterface.getActivity().
                getResources().getString(R.string.content_title));
        values.put("description", mCaptureInterface.getActivity().
                getResources().getString(R.string.content_desc));
        values.put("timestamp", System.currentTimeMillis());
        values.put("resolution",
                SettingsHelper.getSetting(mCaptureInterface.getActivity(), "resolution"));

        values.put("framesinfo", new JSONArray().toString());
        values.put("renderedinfo", new JSONArray().toString());

        /**
         * Updating 'Output path' data
         */
        values.put("directory", projectDir.getPath());

        projectUri = cResolver.insert(ProjectsContentProvider.CONTENT_URI, values);

        ProjectsContentProvider.imageId = 1;
    }

    /**
     * Dismisses the out-of-memory dialog and closes the capture screen.
     */
    private android.content.DialogInterface.OnClickListener onOutMemoryDialogHandler =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    mCaptureInterface.getActivity().finish();
                }
            };

    /**
     * Builds and shows the alert on the UI thread, so it can be called from the capture or saver
     * threads.
     */
    private void buildOutOfMemoryDialog() {
        mCaptureInterface.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mCaptureInterface.getActivity())
                        .setTitle(
                                mCaptureInterface.getActivity().getResources()
                                        .getString(R.string.dialog_outofmemory_title))
                        .setMessage(
                                mCaptureInterface.getActivity()
                                        .getResources()
                                        .getString(R.string.dialog_outofmemory_message_capture))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNeutralButton("Ok", onOutMemoryDialogHandler);

                dialog.create().show();
            }
        });
    }

    /**
     * Shows the missing-storage toast, then stops the capture and finishes the activity.
     */
    private Runnable sdRunnable = new Runnable() {
        public void run() {
            Toast.makeText(
                    mCaptureInterface.getActivity(),
                    mCaptureInterface.getActivity().getResources()
                            .getString(R.string.error_sdcard_notfound), Toast.LENGTH_LONG)
                    .show();
            stopCaptureProcess();
            mCaptureInterface.getActivity().finish();
        }
    };

    /**
     * Sets the view to GONE when its fade ends, so the faded view also stops taking up layout
     * space and touches.
     */
    private class AlphaToZeroAnimation implements Animation.AnimationListener {

        private View mView;

        public AlphaToZeroAnimation(View view) {
            mView = view;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            //hide the view
            mView.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Fades out the capture controls. On SDK 14 and later the system bar is hidden for the old
     * camera path. SDK 11 and later fades the controls through AnimationReflection; older versions
     * use 500 ms AlphaAnimations whose listener sets each view to GONE. Errors are logged and
     * ignored.
     */
    public Runnable hideControls = new Runnable() {
        public void run() {
            try {
                if (!mCaptureInterface.usingCapture2()) {
                    if (Build.VERSION.SDK_INT >= 14) {
                        ReflectionAPI_14.setSystemBarInvisible(mCaptureInterface.getContentView());
                    }
                }

                if (Build.VERSION.SDK_INT >= 11) {
                    AnimationReflection.animateAlphaToZero(mCaptureInterface.getCamFlip(), false, true);

                    // On this branch the zoom bar and zoom widget are faded only if present.
                    View zoomSeekBar = mCaptureInterface.getActivity().findViewById(R.id.zoom_seekbar);
                    if (zoomSeekBar != null)
                        AnimationReflection.animateAlphaToZero(mCaptureInterface.getActivity().findViewById
                                (R.id.zoom_seekbar), false, true);

                    if (mCaptureInterface.getZoomWidget() != null)
                        AnimationReflection.animateAlphaToZero(mCaptureInterface.getZoomWidget(), false, true);
                } else {
                    // Hide the floating camera flip button
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(500);
                    anim.setAnimationListener(new AlphaToZeroAnimation(mCaptureInterface.getCamFlip()));
                    mCaptureInterface.getCamFlip().startAnimation(anim);

                    // Hiding zoom seek bar
                    anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(500);
                    anim.setAnimationListener(new AlphaToZeroAnimation(
                            mCaptureInterface.getActivity().findViewById(R.id.zoom_seekbar)));
                    mCaptureInterface.getActivity().findViewById(R.id.zoom_seekbar).startAnimation(anim);

                    if (mCaptureInterface.getZoomWidget() != null) {
                        anim = new AlphaAnimation(1.0f, 0.0f);
                        anim.setDuration(500);
                        anim.setAnimationListener(new AlphaToZeroAnimation(mCaptureInterface.getZoomWidget()));
                        mCaptureInterface.getZoomWidget().startAnimation(anim);
                    }

                    if (mCaptureInterface.usingCapture2()) {
                        anim = new AlphaAnimation(1.0f, 0.0f);
                        anim.setDuration(500);
                        anim.setAnimationListener(
                                new AlphaToZeroAnimation(Capture2View.getInstance().mZoomBar));
                    }
                }
            } catch (Exception e) {
                LapseItApplication.crashlyticsLogException(e);
                e.printStackTrace();
            }
        }
    };
}
