/*
 * Wraps a MediaMuxer writing to one file and counts added and finished tracks. When the last added
 * track finishes, the muxer is stopped and released. Callers add tracks, call start, write through
 * the public muxer, then call finishTrack once per track.
 */
package ui.utils.codec;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

@TargetApi(18)
public class MediaMuxerWrapper {
	public MediaMuxer muxer;
	public int numTracksAdded = 0;
	public int numTracksFinished = 0;
	public Object sync = new Object();
	public boolean started = false;
	public File outputFile;
	
	public static class TrackInfo {
		public int index = 0;
		public MediaMuxerWrapper muxerWrapper;
	}
	
	/**
	 * An existing file is deleted first. A creation IOException is rethrown unchecked.
	 */
	public MediaMuxerWrapper(int format, File tmp) {
        this.outputFile = tmp;
		try {
            if (tmp.exists()) {
                tmp.delete();
            }
			muxer = new MediaMuxer(tmp.getAbsolutePath(), format);
		} catch (IOException ioe) {
			throw new RuntimeException("MediaMuxer creation failed", ioe);
		}
	}
	
	/**
	 * Returns the muxer's own index for the track.
	 */
	public int addTrack(MediaFormat format) {
		numTracksAdded++;
		return muxer.addTrack(format);
	}
	
	/**
	 * For example, with two tracks added, the second call stops the muxer.
	 */
	public void finishTrack() {
		numTracksFinished++;
		
		if (numTracksFinished == numTracksAdded) {
			stop();
		}
	}
	
	public boolean allTracksFinished() {
		return (numTracksFinished == numTracksAdded);
	}
	
	public void start() {
		if (muxer != null) {
			if (!started) {
				muxer.start();
				started = true;
				Log.d("trace", "Starting Media Muxer");
			} else {
				Log.d("trace", "Media Muxer already started");
			}
		}
	}
	
	public void stop() {
		if (muxer != null) {
			if (!allTracksFinished()) {
				Log.e("trace", "Stopping Muxer before all tracks added!");
			}
			
			if (!started) {
				Log.e("trace", "Stopping Muxer before it was started");
			}
			
			// A muxer never started can't be stopped, only released. After this the muxer is null,
			// so later calls do nothing, and the counters reset.
			if (started) {
				muxer.stop();
			}
			muxer.release();
			muxer = null;
			started = false;
			numTracksAdded = 0;
			numTracksFinished = 0;
		}		
	}
	
	/**
	 * Frame 30 at 30 fps gives 30 * 1000000000 / 30 = 1000000000 ns. The long constant keeps the
	 * product in long, and a zero frameRate throws ArithmeticException.
	 */
	public static long computePresentationTimeNsec(int frameIndex, int frameRate) {
		final long ONE_BILLION = 1000000000;
		return frameIndex * ONE_BILLION / frameRate;
	}
}
