package ui.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ui.LapseItPro.R;

import java.io.File;

public class GeneralUtils {

	/**
	 * A title view for AlertDialog.setCustomTitle. The text is read as HTML, so callers can pass
	 * bold or line break tags.
	 */
	public static TextView getTitleViewForDialog(Context context, String html, boolean centered) {
		TextView title = new TextView(context);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
		title.setPadding(padding, padding, padding, padding);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		title.setText(Html.fromHtml(html));
		if (centered)
			title.setGravity(Gravity.CENTER);
		return title;
	}

	public static void createCenteredToast(Context context, String message, int duration) {
		Toast toast = Toast.makeText(context, message, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * The height of the system status bar in pixels, 0 when the system does not declare one.
	 */
	public static int getStatusBarHeight(Context context) {
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
			return context.getResources().getDimensionPixelSize(resourceId);
		return 0;
	}

	/**
	 * The media store entry of a video file, or null when the file was never scanned.
	 */
	public static Uri getVideoContentUri(Context context, File videoFile) {
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID },
				MediaStore.Video.Media.DATA + "=?",
				new String[] { videoFile.getAbsolutePath() }, null);
		if (cursor == null)
			return null;
		try {
			if (cursor.moveToFirst())
				return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0)));
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Gallery thumbnails fade in once loaded, so a recycled row does not flash its new picture.
	 */
	public static ImageLoadingListener ThumbLoadingListener = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (view != null && loadedImage != null) {
				AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
				fadeIn.setDuration(300);
				view.startAnimation(fadeIn);
			}
		}
	};

	/**
	 * A user without an avatar on the server gets the placeholder picture.
	 */
	public static ImageLoadingListener AvatarLoadingListener = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (view instanceof ImageView)
				((ImageView) view).setImageResource(R.drawable.avatar_placeholder);
		}
	};
}
