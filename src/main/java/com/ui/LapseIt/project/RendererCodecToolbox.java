package com.ui.LapseIt.project;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
public class RendererCodecToolbox {

	/**
	 * Returns the first codec of MediaCodecList that encodes (or decodes) mimeType and, unless
	 * colorFormat is 0, takes that colour format. A codec named preferredName wins over the
	 * others. Null when none fits.
	 */
	public static MediaCodecInfo selectCodec(String preferredName, String mimeType, boolean encoder, int colorFormat) {
		MediaCodecInfo found = null;
		int count = MediaCodecList.getCodecCount();
		for (int i = 0; i < count; i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if (info.isEncoder() != encoder || !supportsType(info, mimeType, colorFormat)) {
				continue;
			}
			if (preferredName == null || preferredName.equals(info.getName())) {
				return info;
			}
			if (found == null) {
				found = info;
			}
		}
		return found;
	}

	private static boolean supportsType(MediaCodecInfo info, String mimeType, int colorFormat) {
		String[] types = info.getSupportedTypes();
		for (int j = 0; j < types.length; j++) {
			if (types[j].equalsIgnoreCase(mimeType)) {
				if (colorFormat == 0) {
					return true;
				}
				int[] colorFormats = info.getCapabilitiesForType(types[j]).colorFormats;
				for (int k = 0; k < colorFormats.length; k++) {
					if (colorFormats[k] == colorFormat) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
