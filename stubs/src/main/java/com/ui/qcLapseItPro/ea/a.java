package com.ui.qcLapseItPro.ea;

import android.app.Activity;

/**
 * Stand-in for the ad library's exit hook, called on back. It shows no ad and finishes the
 * activity, as back does.
 */
public class a {
	public static void a(Activity activity) {
		activity.finish();
	}
}
