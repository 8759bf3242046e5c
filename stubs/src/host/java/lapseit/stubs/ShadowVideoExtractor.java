package lapseit.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's media extractor (android.media.MediaExtractor) under Robolectric,
 * whose own shadow keeps no sample times (getSampleTime stays 0, so no track ever ends) and
 * cannot seek. A test describes a video file by its path, size and number of frames; the
 * extractor then gives one video track of that many one-byte samples, one every 1/30 s, and
 * reads, advances and seeks over them as a device does. Other files hold no track.
 */
@Implements(MediaExtractor.class)
public class ShadowVideoExtractor {
	private static final long FRAME_US = 33333;
	private static final Map<String, MediaFormat> videos = new HashMap<String, MediaFormat>();

	private MediaFormat format;
	private int frames;
	private int index;

	public static void addVideo(String path, int width, int height, int frames) {
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
		format.setLong(MediaFormat.KEY_DURATION, frames * FRAME_US);
		format.setInteger("lapseit-frames", frames);
		videos.put(path, format);
	}

	@Resetter
	public static void reset() {
		videos.clear();
	}

	@Implementation
	protected void setDataSource(String path) throws IOException {
		format = videos.get(path);
		frames = format != null ? format.getInteger("lapseit-frames") : 0;
	}

	@Implementation
	protected int getTrackCount() {
		return format != null ? 1 : 0;
	}

	@Implementation
	protected MediaFormat getTrackFormat(int track) {
		return format;
	}

	@Implementation
	protected void selectTrack(int track) {
		index = 0;
	}

	@Implementation
	protected long getSampleTime() {
		return index < frames ? index * FRAME_US : -1;
	}

	@Implementation
	protected int readSampleData(ByteBuffer buffer, int offset) {
		if (index >= frames) {
			return -1;
		}
		buffer.put(offset, (byte) index);
		return 1;
	}

	@Implementation
	protected boolean advance() {
		if (index < frames) {
			index++;
		}
		return index < frames;
	}

	@Implementation
	protected void seekTo(long timeUs, int mode) {
		index = (int) Math.min(frames, timeUs / FRAME_US);
	}
}
