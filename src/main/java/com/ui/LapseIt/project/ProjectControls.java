package com.ui.LapseIt.project;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ui.LapseItPro.R;

/**
 * The project screen's button bar. While the preview plays the play button reads pause and the
 * buttons that change the frames are off.
 */
public class ProjectControls extends LinearLayout {

	private static ProjectControls instance;

	private static final int[] EDIT_BUTTONS = {
		R.id.project_fps, R.id.project_trim_button, R.id.project_rotate, R.id.project_continue, R.id.project_render
	};

	public ProjectControls(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		instance = this;
	}

	/**
	 * True shows the play button and enables editing (stopped or paused), false shows pause.
	 */
	public static void toggleButtonStatus(boolean isStopped) {
		if (instance == null) {
			return;
		}
		Button play = (Button) instance.findViewById(R.id.project_play);
		play.setText(isStopped ? R.string.project_play : R.string.project_pause);
		for (int id : EDIT_BUTTONS) {
			instance.findViewById(id).setEnabled(isStopped);
		}
	}
}
