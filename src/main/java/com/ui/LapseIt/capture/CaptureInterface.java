/*
 * Sets out what shared capture code needs from a capture screen: its views, the capture thread and
 * menu, the camera lifecycle and the preview state. Capture2View answers the
 * android.hardware.Camera methods with null or no-ops and reports usingCapture2 as true, so shared
 * code can check that before using the legacy camera.
 */
package com.ui.LapseIt.capture;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * What CaptureThread, CaptureMenuWidget and ReflectionAPI_11 need from the screen that hosts a
 * capture: CaptureView (android.hardware.Camera) or Capture2View (camera2).
 */
public interface CaptureInterface {
	public Activity getActivity();
	public View getCamFlip();
	public CaptureMenuWidget getCaptureMenu();
	public TextView getInfoView();
	public CaptureThread getCaptureThread();
	/**
	 * Capture2View returns null here.
	 */
	public Camera getCamera();
	public boolean isCompatibleMode();
	public View getZoomWidget();
	public void setIsPreviewing(boolean previewing);
	public boolean isPreviewing();
	public void releaseCamera();
	public void reconnectCamera();
	public void setupCamera();
	public long getEndScheduledTime();
	public Rect getControllerSize();
	public RelativeLayout getContentView();
	public void setCurrentCameraParams(Camera.Parameters params);
	public Camera.PreviewCallback getPreviewCallback();
	public Camera.ErrorCallback getErrorCallback();
	public View getCameraOverlay();
	public boolean usingCapture2();
}
