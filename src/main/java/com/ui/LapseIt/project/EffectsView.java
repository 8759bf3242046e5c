/*
 * Builds a row of toggle items, one per colour effect and then flip-X, flip-Y and timestamp, and
 * turns taps into changes of shared static state. The chosen effect lives in currentEffect here
 * and the three switches live in ImageUtils. Each tap updates that state, re-marks the selected
 * items through refreshItems and redraws the current preview frame.
 */
package com.ui.LapseIt.project;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ui.LapseItPro.R;

import ui.utils.ImageUtils;

/**
 * The project's look: one colour effect, the flips and the timestamp overlay. Preview and render
 * both draw through ImageUtils.createScaledBitmapForSize, which applies them.
 */
public class EffectsView extends LinearLayout {

	/**
	 * Each matrix is a 4x5 row-major Android ColorMatrix. A row gives one output channel (red,
	 * green, blue, alpha) as weights of the inputs plus an offset in the last column.
	 */
	public enum EFFECTS {
		NONE(R.string.project_effect_none, new float[] {
				1, 0, 0, 0, 0,
				0, 1, 0, 0, 0,
				0, 0, 1, 0, 0,
				0, 0, 0, 1, 0 }),
		/**
		 * All three colour rows share one set of weights, so pure green 255 becomes about 150 in
		 * every channel.
		 */
		GRAYSCALE(R.string.project_effect_grayscale, new float[] {
				0.299f, 0.587f, 0.114f, 0, 0,
				0.299f, 0.587f, 0.114f, 0, 0,
				0.299f, 0.587f, 0.114f, 0, 0,
				0, 0, 0, 1, 0 }),
		SEPIA(R.string.project_effect_sepia, new float[] {
				0.393f, 0.769f, 0.189f, 0, 0,
				0.349f, 0.686f, 0.168f, 0, 0,
				0.272f, 0.534f, 0.131f, 0, 0,
				0, 0, 0, 1, 0 }),
		/**
		 * Each colour channel becomes 255 minus itself, so red 100 turns into 155; alpha is kept.
		 */
		NEGATIVE(R.string.project_effect_negative, new float[] {
				-1, 0, 0, 0, 255,
				0, -1, 0, 0, 255,
				0, 0, -1, 0, 255,
				0, 0, 0, 1, 0 });

		public final int label;
		public final float[] matrix;

		EFFECTS(int label, float[] matrix) {
			this.label = label;
			this.matrix = matrix;
		}
	}

	public static EFFECTS currentEffect = EFFECTS.NONE;

	private TextView flipXItem, flipYItem, timestampItem;

	public EffectsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (EFFECTS effect : EFFECTS.values()) {
			addItem(effect.label, effect);
		}
		// The switches are kept in fields because the click handler tells them apart by identity.
		// Their null tag keeps them out of the effect loop in refreshItems.
		flipXItem = addItem(R.string.project_flipx, null);
		flipYItem = addItem(R.string.project_flipy, null);
		timestampItem = addItem(R.string.project_timestamp, null);
		refreshItems();
	}

	private TextView addItem(int label, Object tag) {
		TextView item = new TextView(getContext());
		item.setText(label);
		item.setTag(tag);
		item.setGravity(Gravity.CENTER);
		item.setPadding(16, 16, 16, 16);
		item.setBackgroundResource(R.drawable.project_toggle);
		item.setOnClickListener(itemClickListener);
		addView(item);
		return item;
	}

	private OnClickListener itemClickListener = new OnClickListener() {
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof EFFECTS) {
				currentEffect = (EFFECTS) tag;
			} else if (v == flipXItem) {
				ImageUtils.flipX = !ImageUtils.flipX;
			} else if (v == flipYItem) {
				ImageUtils.flipY = !ImageUtils.flipY;
			} else if (v == timestampItem) {
				ImageUtils.applyTimestamp = !ImageUtils.applyTimestamp;
			}
			refreshItems();
			ProjectPreview.redrawCurrentFrame();
		}
	};

	private void refreshItems() {
		for (int i = 0; i < getChildCount(); i++) {
			View item = getChildAt(i);
			if (item.getTag() instanceof EFFECTS) {
				item.setSelected(item.getTag() == currentEffect);
			}
		}
		flipXItem.setSelected(ImageUtils.flipX);
		flipYItem.setSelected(ImageUtils.flipY);
		timestampItem.setSelected(ImageUtils.applyTimestamp);
	}
}
