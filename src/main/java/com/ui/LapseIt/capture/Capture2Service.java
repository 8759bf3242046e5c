package com.ui.LapseIt.capture;

/**
 * What CaptureThread asks of a camera2 capture screen: set up the still capture before the first
 * shot, take one picture, and let go of the camera when capture stops.
 */
public interface Capture2Service {
	public void prepareCapture();
	public void takePicture2();
	public void releaseCaptureResources();
}
