package ui.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.view.View;

/**
 * Property animations, which need API 11 or higher: callers check the SDK version first.
 */
@TargetApi(11)
public class AnimationReflection {
	public static void animateObject(View view, String property, int duration, float from, float to) {
		if (view == null)
			return;
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, from, to);
		animator.setDuration(duration);
		animator.start();
	}

	/**
	 * Fades the view out in 500 ms, or in when inverse is set (making it visible first). With
	 * goneAtEnd a faded-out view is set GONE once the fade ends.
	 */
	public static void animateAlphaToZero(final View view, boolean inverse, final boolean goneAtEnd) {
		if (view == null)
			return;
		ObjectAnimator animator;
		if (inverse) {
			view.setVisibility(View.VISIBLE);
			animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 1f);
		} else {
			animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f);
			if (goneAtEnd) {
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						view.setVisibility(View.GONE);
					}
				});
			}
		}
		animator.setDuration(500);
		animator.start();
	}

	public static void resetPosition(View view) {
		view.setTranslationX(0);
		view.setTranslationY(0);
	}
}
