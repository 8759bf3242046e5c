/*
 * Plays a project's frames as a timed slideshow in an ImageView with a progress bar. setupInstance
 * binds the two views and loads the frame rate, setupPreview stores the frame list plus a reversed
 * copy and shows the start frame, and playPreview starts a PreviewThread that steps through the
 * trim range, sleeping 1000/PREVIEW_FPS ms per step. Each frame is decoded and scaled off the UI
 * thread by drawBitmap, which posts previewRunnable to the UI thread and waits on it until the
 * bitmap is shown. Nearly all state is static and shared between the playback thread, loader
 * threads and the UI thread, and setupInstance must run first because the other calls use
 * previewImage and previewProgress.
 */
package com.ui.LapseIt.project;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ui.LapseIt.capture.CaptureThread;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.utils.ImageUtils;

public class ProjectPreview {
	
	/**
	 * When true, the bitmap on screen is passed to the next frame as its canvas and kept; when
	 * false, it is recycled on the UI thread once the new frame replaces it.
	 */
	public static boolean PREVIEW_RETAINS_CANVAS = false;
	
	/**
	 * The frame the no-argument drawBitmap loads; set by drawBitmap(FrameModel) just before that
	 * call reads it.
	 */
	private static String imagePath;
	private static String imageTimestamp;

	private ArrayList<FrameModel> framesList;
	private ArrayList<FrameModel> backFramesList;
	/**
	 * Index into the played list; during playback it is set to one past the frame just scheduled.
	 */
	public static int currentFrame;
	public static boolean isBackwards;

	public static boolean isPaused;
	public static boolean isPreviewning;
	public static boolean isLooping;
	public static ImageView previewImage;
	public static ProgressBar previewProgress;
	private static ProjectPreview projectPreview = new ProjectPreview();
	
	public static Bitmap currentBitmap;
	/**
	 * Bitmap being replaced, held until previewRunnable has detached it from the view and recycled
	 * it.
	 */
	private static Bitmap oldBitmap;
	
	/**
	 * Playback thread's position, also copied into the progress bar by previewRunnable.
	 */
	static int showFrame;
	
	/**
	 * Posted when playback runs past the trim end without looping, to enable the controls again.
	 */
	private static Runnable toggleButtonRunnable = new Runnable() {
		public void run() {
			ProjectControls.toggleButtonStatus(true);
		}
	};
	
	private ProjectPreview () {}
	
	/**
	 * The rate comes from the per-project key "renderfps_<id>" when stored, else from the global
	 * "renderfps", and setFrameRate writes it back. The view lookups come first because
	 * setFrameRate reads previewImage's context.
	 */
	static ProjectPreview setupInstance (ViewGroup parentView) {
		previewImage = (ImageView)parentView.findViewById(R.id.previewimage);
		previewProgress = (ProgressBar)parentView.findViewById(R.id.previewprogress);
		
		String currentFPS = SettingsHelper.getSetting(parentView.getContext(), "renderfps");
		if (ProjectView.currentProjectId != 0) {
        	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(parentView.getContext());
        	if (sharedPrefs.contains("renderfps_" + ProjectView.currentProjectId)) {
        		currentFPS = sharedPrefs.getString("renderfps_" + ProjectView.currentProjectId, currentFPS);
        	}
		}
		if (currentFPS != null) {
            try {
            	// A stored value such as "29.97" makes parseInt throw before PREVIEW_FPS is
            	// assigned, so PREVIEW_FPS keeps its previous value.
            	setFrameRate(Integer.parseInt(currentFPS));
            	PREVIEW_FPS = Float.parseFloat(currentFPS);
           } catch (Exception e) {
        	   e.printStackTrace();
           }
		} else {
			setFrameRate(30);
			PREVIEW_FPS = 30.0f;
		}
		
		return projectPreview;
	}
	
	public static ProjectPreview getInstance () {
		return projectPreview;
	}
	
	void setupPreview (ArrayList<FrameModel> framesPath) {
		setupPreview(framesPath, 0);
	}

	/**
	 * backFramesList is a reversed copy of the list, so backwards index i is forward frame
	 * size-1-i. framesPath needs at least one frame, as get(currentFrame) is reached even for an
	 * empty list.
	 */
	void setupPreview (ArrayList<FrameModel> framesPath, int startInFrame) {
		if (framesList != null && framesPath.size() != framesList.size()) {
			currentFrame = TrimWidget.getStartFrame();
		}
		this.framesList = framesPath;
		this.backFramesList = (ArrayList<FrameModel>)framesPath.clone();
		Collections.reverse(backFramesList);
		isBackwards = false;
		currentFrame = startInFrame;
		// A start past the end falls back to the first frame: with 10 frames, startInFrame 10
		// gives 0.
		if (currentFrame >= framesList.size()) {
			currentFrame = 0;
		}
		drawBitmap(framesList.get(currentFrame));
		previewProgress.setProgress(currentFrame);
		// The maximum is the trim end index, so progress is measured in frame indices.
		previewProgress.setMax(TrimWidget.getEndFrame());
	}
	
	static void setBackwards (boolean value) {
		isBackwards = value;
	}
	
	/**
	 * Only stores the rate, under a per-project key when a project is open; PREVIEW_FPS is not
	 * changed here.
	 */
	static void setFrameRate (int newFrameRate) {
		
		if (ProjectView.currentProjectId != 0) {
			SettingsHelper.updateSetting(previewImage.getContext(), "renderfps_" + ProjectView.currentProjectId, String.valueOf(newFrameRate));
		} else {
			SettingsHelper.updateSetting(previewImage.getContext(), "renderfps", String.valueOf(newFrameRate));
		}
		
	}
	
	static void setLoop (boolean newLoop) {
		isLooping = newLoop;
	}
	
	/**
	 * The runnable is posted first and, off the UI thread, waited on, so any pending bitmap swap
	 * has finished before the view is cleared and currentBitmap recycled. Setting isFinished ends
	 * the playback loop at its next check.
	 */
	static void setFinished () {
		synchronized (previewRunnable) {
			ProjectView.getProjectView().runOnUiThread(previewRunnable);
			if (!Looper.getMainLooper().equals(Looper.myLooper())) {
				try {
					previewRunnable.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		ProjectControls.toggleButtonStatus(true);
		isPaused = true;
		isPreviewning = false;
		if (previewThread != null) {
			previewThread.isFinished = true;
		}
		previewImage.setImageBitmap(null);
		ImageUtils.checkBitmapAndRecycle(currentBitmap);
		currentBitmap = null;
		previewThread = null;
		Log.w("trace", "Preview finished");
	}

	
	/**
	 * The first call starts a thread; while one exists, later calls only unpause it. The thread
	 * clears previewThread when it ends, so the next call starts over from the trim start.
	 */
	void playPreview () {
		if (previewThread == null) {
			previewThread = new PreviewThread();
			previewThread.start();
		} else {
			isPaused = false;
		}
		isPreviewning = true;
	}
	
	static void pausePreview () {
		ProjectControls.toggleButtonStatus(true);
		isPaused = true;
		
	}
	
	public static void redrawCurrentFrame() {
		if (!isBackwards) {
			if (getInstance().getFramesList() != null && currentFrame < getInstance().getFramesList().size()) {
				drawBitmap(getInstance().getFramesList().get(currentFrame));
			}
		} else {
			if (getInstance().getBackwardsFramesList() != null && currentFrame < getInstance().getBackwardsFramesList().size()) {
				drawBitmap(getInstance().getBackwardsFramesList().get(currentFrame));
			}
		}
	}
	
	public static void drawBitmap (FrameModel frameModel) {
		imagePath = frameModel.filepath;
		imageTimestamp = frameModel.timestamp;
		drawBitmap();
	}
	
	private static AtomicBoolean readyForNext = new AtomicBoolean(true);
	
	public static void drawBitmap () {
		// Stays false while the frame loads and until previewRunnable has put it on screen. With
		// ENFORCE_FPS the playback loop skips frames while it is false, so slow decodes drop frames
		// instead of queueing them.
		readyForNext.set(false);
		if (imagePath != null) {
			if (imagePath != null && (new File(imagePath)).exists()) {
				try {
					// Unless the canvas is retained, the bitmap now on screen is handed to
					// previewRunnable for recycling after the swap.
					if (!PREVIEW_RETAINS_CANVAS)
						oldBitmap = currentBitmap;
					int currentWidth = ProjectView.getPreviewRect().width();
					int currentHeight = ProjectView.getPreviewRect().height();
					// Square preview uses the larger side for both: a 1280x720 rect becomes
					// 1280x1280.
					if (ProjectView.getQuadratic()) {
						if (currentWidth > currentHeight) {
							currentHeight = currentWidth;
						} else {
							currentWidth = currentHeight;
						}
					}
					
					Bitmap tmpBitmap = ImageUtils.loadScaledBitmapFromFile(imagePath, currentWidth, currentHeight);
					Bitmap canvasBitmap = null;
					if (PREVIEW_RETAINS_CANVAS) {
						canvasBitmap = currentBitmap;
					}
					if (ProjectView.getQuadratic()) {
						tmpBitmap = ImageUtils.createScaledBitmapForSize(tmpBitmap, canvasBitmap, currentWidth, currentHeight, 
								CaptureThread.CAMERA_ORIENTATION.CAMERA_ORIENTATION_NONE, EffectsView.currentEffect, imageTimestamp, Renderer.BACKGROUND_COLOR, false, true, true);
					} else {
						tmpBitmap = ImageUtils.createScaledBitmapForSize(tmpBitmap, canvasBitmap, currentWidth, currentHeight, 
								CaptureThread.CAMERA_ORIENTATION.CAMERA_ORIENTATION_NONE, EffectsView.currentEffect, imageTimestamp, Renderer.BACKGROUND_COLOR, false, false, true);
					}
					// A null result skips the UI post; readyForNext is still reset below.
					if (tmpBitmap != null) {
						currentBitmap = tmpBitmap;
						// Wait for the UI thread to show the bitmap, unless already running on it
						synchronized (previewRunnable) {
							ProjectView.getProjectView().runOnUiThread(previewRunnable);
							if (!Looper.getMainLooper().equals(Looper.myLooper())) {
								// Released by the notify at the end of previewRunnable.
								previewRunnable.wait();
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				Log.e("trace", "File doesn't exist " + imagePath);
			}
		}
		// Set here as well, so that a frame missing or failing to load doesn't stop the loop for good
		readyForNext.set(true);
	}

	/**
	 * Synchronized on itself so notify matches the waiters in drawBitmap and setFinished. The view
	 * is detached before the old bitmap is recycled so it is never asked to draw a recycled
	 * bitmap, and a currentBitmap already recycled, as setFinished does, is dropped rather than
	 * shown.
	 */
	private static Runnable previewRunnable = new Runnable() {
		public synchronized void run() {

			if (PREVIEW_RETAINS_CANVAS) {
				if (currentBitmap != null && ! currentBitmap.isRecycled()) {
					previewImage.setImageBitmap(currentBitmap);
				}
				previewImage.invalidate();
			} else {
				Log.d("trace", "Releasing preview bitmap");
				previewImage.setImageBitmap(null);
				if (oldBitmap != null) {
					ImageUtils.checkBitmapAndRecycle(oldBitmap);
					oldBitmap = null;
					System.gc();
				}
				if (currentBitmap != null) {
					if (!currentBitmap.isRecycled()) {
						Log.d("trace", "Seting fucking image");
						previewImage.setImageBitmap(currentBitmap);
					} else {
						currentBitmap = null;
						System.gc();
					}
				}
			}
			previewProgress.setProgress(showFrame);
			readyForNext.set(true);
			this.notify();
		}
	};
	
	
	
	class PreviewThread extends Thread {

		private boolean isFinished;
		/**
		 * Written by the playback thread and read by each loader thread.
		 */
		private volatile int loadFrame;
		
		/**
		 * Runs on its own short-lived thread per tick and checks readyForNext again, since an
		 * earlier loader may have started meanwhile.
		 */
		private Runnable loadBitmapRunnable = new Runnable() {
			public void run() {

				FrameModel frameModel;
				// The list can change between scheduling and running, so the frame scheduled is
				// bounds-checked again here.
				int frame = loadFrame;
				if (!isBackwards) {
					if (frame >= framesList.size()) {
						return;
					}
					frameModel = framesList.get(frame);
				} else { 
					if (frame >= backFramesList.size()) {
						return;
					}
					frameModel = backFramesList.get(frame);
				}
				if (readyForNext.get()) {
					drawBitmap(frameModel); 
				} else {
					Log.v("trace", "We're not ready yet " + PREVIEW_RETAINS_CANVAS);
				}
			}
		};
		
		/**
		 * Resets readyForNext so a false left by an earlier run does not skip the first frame.
		 */
		public PreviewThread() {
			isPaused = false;
			readyForNext.set(true);
		}
		
		@Override
		public void run () {
			// Playback always starts at the trim start, not at currentFrame.
			showFrame = TrimWidget.getStartFrame();
			previewProgress.setMax(TrimWidget.getEndFrame());
			long totalTime = 0;
			long startedTime = System.currentTimeMillis();
			while (showFrame <= TrimWidget.getEndFrame() && showFrame < framesList.size() && isFinished == false) {
				try {
					if (!isPaused) {
							// With ENFORCE_FPS a busy tick is dropped but showFrame still
							// advances, keeping timing; without it the frame is drawn inline, so
							// each step takes decode time plus the sleep.
							if (ENFORCE_FPS) {
								if (readyForNext.get()) {
									loadFrame = showFrame;
									new Thread(loadBitmapRunnable).start();
								} else {
									Log.v("trace", "We're not ready yet " + PREVIEW_RETAINS_CANVAS);
								}
							} else {
								if (!isBackwards) {
									drawBitmap(framesList.get(showFrame));
								} else {
									drawBitmap(backFramesList.get(showFrame));
								}
							}
							showFrame = showFrame + 1;
							currentFrame = showFrame;
							// Looping wraps after the end: with trim 2..5, showing 5 makes
							// showFrame 6, reset to 2.
							if (showFrame > TrimWidget.getEndFrame() && isLooping) {
								showFrame = TrimWidget.getStartFrame();
							}
						// At 30 fps this sleeps (int)(1000/30.0) = 33 ms; while paused the loop
						// polls every 100 ms.
						Thread.sleep((int)(1000/PREVIEW_FPS));
					} else {
						Thread.sleep(100);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} 
			}
			totalTime = System.currentTimeMillis() - startedTime;
			Log.e("trace", "Total preview time " + totalTime);
			System.gc();
			isPreviewning = false;
			// Only a run that reached the trim end leaves currentFrame at end+1; then the position
			// rewinds and the controls are enabled.
			if (currentFrame == TrimWidget.getEndFrame() + 1) {
				currentFrame = TrimWidget.getStartFrame();
				ProjectView.getProjectView().runOnUiThread(toggleButtonRunnable);
			}
			isPaused = false;
			isFinished = true;
			// Clearing the static reference lets playPreview create a new thread.
			previewThread = null;
			super.run();
		}
	
	}
	
	private static PreviewThread previewThread;
	
	public static int getCurrentFrame () {
		return currentFrame;
	}
	
	/**
	 * Also moves a running playback, since the loop reads showFrame.
	 */
	public static void setCurrentFrame (int frameNumber) {
		currentFrame = frameNumber;
		showFrame = currentFrame;
	}

	public static ImageView getPreviewImage () {
		return previewImage;
	}
	
	
	ArrayList<FrameModel> getFramesList () {
		return framesList;
	}

	ArrayList<FrameModel> getBackwardsFramesList () {
		return backFramesList;
	}

	// The list that playback walks: the reversed one when backwards
	ArrayList<FrameModel> getPlayedFramesList () {
		return isBackwards ? backFramesList : framesList;
	}

	/**
	 * Playback rate used for the per-step sleep; setupInstance loads it from the stored setting.
	 */
	public static float PREVIEW_FPS = 30f;
	/**
	 * When true, frames load on separate threads and are dropped while one is still pending.
	 */
	public static boolean ENFORCE_FPS = true;
	
}
