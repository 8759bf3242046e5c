package lapseit.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ui.LapseIt.StartView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for the device that hosts the app: the README's start command runs this. It starts the
 * gallery server stand-in on this machine, points Main's server setting at it (GalleryServer does
 * both), and lets Robolectric create LapseItApplication and the manifest's launcher, StartView,
 * with the camera stand-in. It writes a PNG of the screen shown and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	public static void main(String[] args) {
		System.out.println("Gallery server: " + GalleryServer.ensureStarted());
		Result result = JUnitCore.runClasses(AppLauncher.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(StartView.class).setup().get();
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView().getRootView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File png = new File(System.getProperty("lapseit.screen", "target/start-screen.png"));
		FileOutputStream out = new FileOutputStream(png);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen of " + activity.getClass().getSimpleName() + " written to " + png.getAbsolutePath());
		printTexts(root);
	}

	private static void printTexts(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
