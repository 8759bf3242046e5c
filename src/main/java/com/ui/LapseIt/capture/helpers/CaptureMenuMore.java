package com.ui.LapseIt.capture.helpers;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.ui.LapseIt.LapseItApplication;
import com.ui.LapseIt.capture.CaptureInterface;
import com.ui.LapseIt.capture.CaptureParams;
import com.ui.LapseIt.capture.CaptureView;
import com.ui.LapseIt.settings.SettingsHelper;
import com.ui.LapseItPro.R;

import java.util.List;

import ui.utils.ReflectionAPI_17;

/**
 * The "More" menu of CaptureView (R.menu.capturemenu): compatibility mode, shutter sound and focus
 * mode, each stored in its setting and applied to the camera at once.
 */
public class CaptureMenuMore {
	/**
	 * Item ids of the focus modes are FOCUS_ITEM plus the mode's row in the focusmode settings
	 * table.
	 */
	static final int FOCUS_ITEM = Menu.FIRST;

	public static void populateMoreMenu(CaptureInterface captureInterface, Menu menu) {
		Activity activity = captureInterface.getActivity();
		menu.findItem(R.id.menu_capture_compat).setChecked(captureInterface.isCompatibleMode());
		menu.findItem(R.id.menu_capture_shutter).setChecked(
				SettingsHelper.getSetting(activity, "shutter").contentEquals("enabled"));

		// "default" is always offered; the other modes only when the camera supports them. In
		// compatibility mode the camera is left as it is, so only "default" is offered.
		List<String> supported = null;
		Camera camera = captureInterface.getCamera();
		if (camera != null && !captureInterface.isCompatibleMode()) {
			try {
				supported = camera.getParameters().getSupportedFocusModes();
			} catch (Exception e) {
				LapseItApplication.crashlyticsLogException(e);
			}
		}
		String current = SettingsHelper.getSetting(activity, "focusmode");
		String[][] modes = SettingsHelper.getDetailParams("focusmode");
		SubMenu focusMenu = menu.findItem(R.id.menu_capture_focus).getSubMenu();
		focusMenu.clear();
		for (int i = 0; i < modes.length; i++) {
			if (!modes[i][1].contentEquals("default") && (supported == null || !supported.contains(modes[i][1])))
				continue;
			MenuItem item = focusMenu.add(R.id.menu_capture_focus, FOCUS_ITEM + i, i, Integer.parseInt(modes[i][0]));
			item.setCheckable(true);
			item.setChecked(modes[i][1].contentEquals(current));
		}
		focusMenu.setGroupCheckable(R.id.menu_capture_focus, true, true);
	}

	public static boolean optionsItemSelected(CaptureInterface captureInterface, MenuItem item) {
		Activity activity = captureInterface.getActivity();
		Camera camera = captureInterface.getCamera();

		if (item.getItemId() == R.id.menu_capture_compat) {
			// The camera is reopened to switch, which a running capture cannot survive.
			if (captureInterface.getCaptureThread() != null && captureInterface.getCaptureThread().isCapturing) {
				Toast.makeText(activity, "Can't do that while capturing", Toast.LENGTH_LONG).show();
				return true;
			}
			SettingsHelper.updateSetting(activity, "compatibility",
					captureInterface.isCompatibleMode() ? "disabled" : "enabled");
			captureInterface.releaseCamera();
			captureInterface.reconnectCamera();
			captureInterface.getCaptureMenu().updateResolutionButton();
		} else if (item.getItemId() == R.id.menu_capture_shutter) {
			boolean enable = !SettingsHelper.getSetting(activity, "shutter").contentEquals("enabled");
			SettingsHelper.updateSetting(activity, "shutter", enable ? "enabled" : "disabled");
			CaptureView.shutterEnabled = enable;
			if (Build.VERSION.SDK_INT >= 17)
				ReflectionAPI_17.toggleShutterSoundEnabled(camera, CaptureView.CAPTURE_CAMERA_INDEX, enable);
		} else if (item.getGroupId() == R.id.menu_capture_focus && item.getItemId() >= FOCUS_ITEM) {
			String[][] modes = SettingsHelper.getDetailParams("focusmode");
			SettingsHelper.updateSetting(activity, "focusmode", modes[item.getItemId() - FOCUS_ITEM][1]);
			if (camera != null && !captureInterface.isCompatibleMode()) {
				try {
					Camera.Parameters params = camera.getParameters();
					CaptureParams.applyFocusMode(activity, params);
					camera.setParameters(params);
					captureInterface.setCurrentCameraParams(params);
				} catch (Exception e) {
					LapseItApplication.crashlyticsLogException(e);
				}
			}
		} else {
			return false;
		}
		return true;
	}
}
