package com.ui.LapseIt.project;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import ui.utils.codec.MediaCodecDecoder;

/**
 * The soundtrack's waveform. A touch picks where in the track the video starts
 * (ProjectView.audioPosition, in milliseconds).
 */
public class SoundTrackView extends View {

	private short[] wave;
	private long durationMs;
	private Paint wavePaint = new Paint();
	private Paint positionPaint = new Paint();

	public SoundTrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		wavePaint.setColor(0xFF33B5E5);
		positionPaint.setColor(Color.WHITE);
		positionPaint.setStrokeWidth(3);
	}

	/**
	 * Reads the track's length, then decodes its waveform on a background thread.
	 */
	void setAudio(final File audioFile) {
		wave = null;
		durationMs = 0;
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(audioFile.getAbsolutePath());
			durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		invalidate();
		new Thread(new Runnable() {
			public void run() {
				MediaCodecDecoder decoder = new MediaCodecDecoder(audioFile, null);
				if (decoder.prepareAudioDecoder(0, true)) {
					decoder.requestSpectrum(SoundTrackView.this);
				} else {
					decoder.releaseDecoder();
				}
			}
		}, "SoundTrackSpectrum").start();
	}

	/**
	 * Called by MediaCodecDecoder.requestSpectrum with one sample per decoded buffer.
	 */
	public void readWave(short[] data) {
		wave = data;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float middle = getHeight() / 2f;
		if (wave != null && wave.length > 0) {
			// Samples are bytes widened to shorts, so 128 is full height. Lines run through
			// pixel centres.
			for (int x = 0; x < width; x++) {
				short sample = wave[x * wave.length / width];
				float h = Math.max(1f, Math.abs(sample) * middle / 128f);
				canvas.drawLine(x + 0.5f, middle - h, x + 0.5f, middle + h, wavePaint);
			}
		}
		if (durationMs > 0) {
			float x = ProjectView.audioPosition * width / durationMs + 0.5f;
			canvas.drawLine(x, 0, x, getHeight(), positionPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (durationMs > 0 && getWidth() > 0) {
			float fraction = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
			ProjectView.audioPosition = fraction * durationMs;
			invalidate();
		}
		return true;
	}
}
