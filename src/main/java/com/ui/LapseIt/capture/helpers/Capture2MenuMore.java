package com.ui.LapseIt.capture.helpers;

import android.view.MenuItem;
import android.widget.Toast;

import com.ui.LapseIt.capture.Capture2View;
import com.ui.LapseIt.capture.CaptureInterface;
import com.ui.LapseItPro.R;

/**
 * Handles the items of the capture2menu popup that Capture2View shows from the More button.
 */
public class Capture2MenuMore {

	public static boolean optionsItemSelected(CaptureInterface captureInterface, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_capture_raw:
			// The still format is fixed when capture begins, so RAW can't change while capturing.
			if (captureInterface.getCaptureThread().isCapturing) {
				Toast.makeText(captureInterface.getActivity(), "Can't do that while capturing", Toast.LENGTH_LONG).show();
				return true;
			}
			if (!CaptureHelpers.USE_RAW_SENSOR && !((Capture2View) captureInterface).supportsRaw()) {
				Toast.makeText(captureInterface.getActivity(), R.string.capture2_raw_unsupported, Toast.LENGTH_LONG).show();
				return true;
			}
			CaptureHelpers.USE_RAW_SENSOR = !CaptureHelpers.USE_RAW_SENSOR;
			item.setTitle(CaptureHelpers.USE_RAW_SENSOR ? R.string.menu_capture_raw_disable : R.string.menu_capture_raw_enable);
			captureInterface.getCaptureMenu().updateResolutionButton();
			return true;
		default:
			return false;
		}
	}
}
