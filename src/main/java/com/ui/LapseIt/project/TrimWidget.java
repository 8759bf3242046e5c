package com.ui.LapseIt.project;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ui.LapseItPro.R;

import java.util.ArrayList;

/**
 * Start and end frame of the project. Preview plays and render writes only the frames between
 * them, both included. Without trim they are the first and the last frame.
 */
public class TrimWidget extends LinearLayout {

	private static TrimWidget instance;
	private static int framesCount;
	private static int startFrame;
	private static int endFrame = -1;

	private SeekBar startBar, endBar;
	private TextView infoText;

	public TrimWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		instance = this;
		startBar = (SeekBar) findViewById(R.id.project_trim_start);
		endBar = (SeekBar) findViewById(R.id.project_trim_end);
		infoText = (TextView) findViewById(R.id.project_trim_info);
		startBar.setOnSeekBarChangeListener(seekListener);
		endBar.setOnSeekBarChangeListener(seekListener);
	}

	public static int getStartFrame() {
		return startFrame;
	}

	public static int getEndFrame() {
		return endFrame;
	}

	/**
	 * Sets the number of frames; a new count drops the trim.
	 */
	static void setFramesCount(int count) {
		if (count != framesCount) {
			framesCount = count;
			setTrimEnabled(false);
		}
	}

	/**
	 * True shows the trim bars, false hides them and plays the whole project again.
	 */
	public static void setTrimEnabled(boolean enabled) {
		if (!enabled) {
			startFrame = 0;
			endFrame = framesCount - 1;
		}
		if (instance != null) {
			instance.setVisibility(enabled ? View.VISIBLE : View.GONE);
			instance.startBar.setMax(Math.max(framesCount - 1, 0));
			instance.endBar.setMax(Math.max(framesCount - 1, 0));
			instance.startBar.setProgress(startFrame);
			instance.endBar.setProgress(endFrame);
			instance.updateInfo();
		}
	}

	static boolean isTrimEnabled() {
		return instance != null && instance.getVisibility() == View.VISIBLE;
	}

	private void updateInfo() {
		infoText.setText(getContext().getString(R.string.project_trim_info, startFrame + 1, endFrame + 1,
				endFrame - startFrame + 1));
	}

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (!fromUser) {
				return;
			}
			// The start never passes the end, nor the end the start.
			if (seekBar == startBar) {
				startFrame = Math.min(progress, endFrame);
				startBar.setProgress(startFrame);
			} else {
				endFrame = Math.max(progress, startFrame);
				endBar.setProgress(endFrame);
			}
			updateInfo();
			ProjectPreview.setCurrentFrame(startFrame);
			ArrayList<FrameModel> frames = ProjectPreview.getInstance().getPlayedFramesList();
			if (frames != null) {
				ProjectPreview.drawBitmap(frames.get(seekBar == startBar ? startFrame : endFrame));
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
}
