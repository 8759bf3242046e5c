package com.ui.LapseIt.project;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
public class RendererCodecToolbox {

	/**
	 * Returns the first codec of MediaCodecList that encodes (or decodes) mimeType and, unless
	 * colorFormat is 0, takes that colour format. Null when none fits. The callers name no
	 * codec, so preferredName is not read.
	 */
	public static MediaCodecInfo selectCodec(String preferredName, String mimeType, boolean encoder, int colorFormat) {
		int count = MediaCodecList.getCodecCount();
		for (int i = 0; i < count; i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if (info.isEncoder() == encoder && supportsType(info, mimeType, colorFormat)) {
				return info;
			}
		}
		return null;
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
