package ui.utils.QuickAction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup of action items shown next to an anchor view. Subclasses set the layout with
 * setContentView(int) and the view holding the items with setContainerView(int), then fill
 * mActionList and call showAsQuickAction(View).
 */
public class QuickActionPopup extends PopupWindow {
	protected Context c;
	protected ArrayList<QuickActionItem> mActionList = new ArrayList<QuickActionItem>();

	private View mRootView;
	private ViewGroup mContainer;
	private Animation mAnimation;
	private Handler mHandler = new Handler();

	private Runnable mDismissRunnable = new Runnable() {
		public void run() {
			if (isShowing()) {
				dismiss();
			}
		}
	};

	public QuickActionPopup(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
		c = contentView.getContext();
		// A background lets touches outside the popup dismiss it.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
	}

	public void setContentView(int layoutId) {
		mRootView = LayoutInflater.from(c).inflate(layoutId, null);
		setContentView(mRootView);
	}

	public void setContainerView(int viewId) {
		mContainer = (ViewGroup) mRootView.findViewById(viewId);
	}

	public void setContentAnimation(int animId) {
		mAnimation = AnimationUtils.loadAnimation(c, animId);
	}

	/**
	 * Lays out the items of mActionList and shows them below the anchor, or above it when the
	 * screen has no room below.
	 */
	public void showAsQuickAction(View anchor) {
		mHandler.removeCallbacks(mDismissRunnable);
		if (isShowing()) {
			dismiss();
		}

		mContainer.removeAllViews();
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, c.getResources().getDisplayMetrics());
		for (QuickActionItem item : mActionList) {
			TextView itemView = new TextView(c);
			itemView.setText(item.title);
			itemView.setTextColor(Color.WHITE);
			itemView.setGravity(Gravity.CENTER_VERTICAL);
			itemView.setPadding(pad, pad, pad, pad);
			itemView.setCompoundDrawablePadding(pad);
			itemView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			itemView.setTag(item.tag);
			if (item.listener != null) {
				itemView.setOnClickListener(item.listener);
			} else {
				itemView.setEnabled(false);
			}
			mContainer.addView(itemView);
		}

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int popupHeight = mRootView.getMeasuredHeight();
		int screenHeight = c.getResources().getDisplayMetrics().heightPixels;

		int y;
		if (anchorRect.bottom + popupHeight > screenHeight && anchorRect.top - popupHeight >= 0) {
			invertContentView(true);
			y = anchorRect.top - popupHeight;
		} else {
			invertContentView(false);
			y = anchorRect.bottom;
		}

		showAtLocation(anchor, Gravity.NO_GRAVITY, anchorRect.left, y);
		if (mAnimation != null) {
			mContainer.startAnimation(mAnimation);
		}
	}

	/**
	 * Fades the items out before dismissing when animated, otherwise dismisses at once.
	 */
	public void dismissWithAnimation(boolean animated) {
		if (animated && mAnimation != null && isShowing()) {
			Animation fadeOut = new AlphaAnimation(1f, 0f);
			fadeOut.setDuration(mAnimation.getDuration());
			fadeOut.setFillAfter(true);
			mContainer.startAnimation(fadeOut);
			mHandler.postDelayed(mDismissRunnable, fadeOut.getDuration());
		} else {
			mHandler.removeCallbacks(mDismissRunnable);
			dismiss();
		}
	}

	/**
	 * Called before showing with true when the popup opens above its anchor: the items are put in
	 * reverse order so that the first stays next to the anchor.
	 */
	protected void invertContentView(boolean invert) {
		if (invert) {
			int count = mContainer.getChildCount();
			for (int i = count - 2; i >= 0; i--) {
				View item = mContainer.getChildAt(i);
				mContainer.removeViewAt(i);
				mContainer.addView(item);
			}
		}
	}
}
