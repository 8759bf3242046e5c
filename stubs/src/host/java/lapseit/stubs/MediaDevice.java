package lapseit.stubs;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.GLUtils;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.sampleentry.AbstractSampleEntry;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.support.Matrix;
import org.mp4parser.tools.ByteBufferByteChannel;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's media hardware under Robolectric, whose own shadows list no codec,
 * read no file and draw nothing. Registered for the launcher and every test in
 * src/test/resources/robolectric.properties, its parts are:
 * - Extractor (MediaExtractor): reads the container of the file, or of the part of a file
 *   descriptor, that it is given. MP4 and 3GP through isoparser (each track's format and
 *   duration, each sample's bytes, time and sync flag), MP3 by its frame headers. Any other file
 *   holds no track.
 * - Retriever (MediaMetadataRetriever): a file's duration and video rotation, read the same way.
 * - CodecList and Codec (MediaCodecList, MediaCodec): the device's codecs, listed anew for each
 *   test: encoders for H.264 (surface input) and AAC, decoders for H.264, MP3 and AAC. Each hands
 *   its input on as its output (Robolectric's codec); a decoder with an output surface tells the
 *   texture behind it (Texture, SurfaceTexture) of a new frame for each buffer released to render.
 * - Gpu (GLUtils): GL draws nothing here, so it keeps a copy of each bitmap uploaded as a texture,
 *   in order, for the test (or the launcher) to see what was drawn.
 */
public class MediaDevice {
	private static Application poweredFor;

	/** Each test has a new application: the device starts it with its own codecs and no texture. */
	private static synchronized void power() {
		if (poweredFor == RuntimeEnvironment.getApplication())
			return;
		poweredFor = RuntimeEnvironment.getApplication();
		Gpu.textures.clear();
		codec("c2.android.avc.encoder", MediaFormat.createVideoFormat("video/avc", 1920, 1080), true, 1 << 10,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		codec("c2.android.aac.encoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), true, 1 << 16);
		codec("c2.android.avc.decoder", MediaFormat.createVideoFormat("video/avc", 1920, 1080), false, 1 << 20);
		codec("c2.android.mp3.decoder", MediaFormat.createAudioFormat("audio/mpeg", 48000, 2), false, 1 << 16);
		codec("c2.android.aac.decoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), false, 1 << 16);
	}

	// Encoders are made by name from the list, decoders by their type
	private static void codec(String name, MediaFormat format, boolean encoder, int bufferSize, int... colorFormats) {
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
						.setIsEncoder(encoder).setColorFormats(colorFormats).build())
				.build());
		ShadowMediaCodec.CodecConfig passOn = new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, (in, out) -> out.put(in));
		if (encoder)
			ShadowMediaCodec.addEncoder(name, passOn);
		else
			ShadowMediaCodec.addDecoder(format.getString(MediaFormat.KEY_MIME), passOn);
	}

	@Implements(MediaCodecList.class)
	public static class CodecList extends ShadowMediaCodecList {
		@Implementation
		protected static int native_getCodecCount() {
			power();
			return ShadowMediaCodecList.native_getCodecCount();
		}
	}

	@Implements(MediaCodec.class)
	public static class Codec extends ShadowMediaCodec {
		private Surface surface;

		@Override
		@Implementation
		protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
			power();
			super.__constructor__(name, nameIsType, encoder);
		}

		@Override
		@Implementation(minSdk = 27)
		protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
				@ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
			this.surface = surface;
			super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
		}

		@Override
		@Implementation
		protected void releaseOutputBuffer(int index, boolean render) {
			super.releaseOutputBuffer(index, render);
			WeakReference<SurfaceTexture> texture = surface == null ? null : Texture.made.get(ReflectionHelpers.getField(surface, "mName"));
			if (render && texture != null)
				ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(WeakReference.class, texture));
		}
	}

	/** Knows the textures made by their names, which a Surface made on one takes. */
	@Implements(SurfaceTexture.class)
	public static class Texture {
		private static final Map<String, WeakReference<SurfaceTexture>> made = new ConcurrentHashMap<String, WeakReference<SurfaceTexture>>();

		@Implementation
		protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode, WeakReference<SurfaceTexture> weakSelf) {
			made.values().removeIf(texture -> texture.get() == null);
			made.put(weakSelf.get().toString(), weakSelf);
		}
	}

	@Implements(GLUtils.class)
	public static class Gpu {
		/** Copies of the bitmaps uploaded as textures since the test (or the launcher) started. */
		public static final List<Bitmap> textures = Collections.synchronizedList(new ArrayList<Bitmap>());

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			power();
			textures.add(bitmap.copy(bitmap.getConfig(), false));
		}
	}

	@Implements(MediaMetadataRetriever.class)
	public static class Retriever {
		private final Extractor reader = new Extractor();

		@Implementation
		protected void setDataSource(String path) {
			try {
				reader.setDataSource(path);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
			if (reader.tracks.isEmpty())
				throw new IllegalArgumentException("No media in " + path);
		}

		/** The longest track's duration in milliseconds, and the video's rotation. */
		@Implementation
		protected String extractMetadata(int key) {
			Long duration = null;
			Integer rotation = null;
			for (Track track : reader.tracks) {
				duration = Math.max(duration == null ? 0 : duration, track.format.getLong(MediaFormat.KEY_DURATION) / 1000);
				if (track.format.containsKey(MediaFormat.KEY_ROTATION))
					rotation = track.format.getInteger(MediaFormat.KEY_ROTATION);
			}
			Object value = key == MediaMetadataRetriever.METADATA_KEY_DURATION ? duration
					: key == MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION ? rotation : null;
			return value == null ? null : value.toString();
		}
	}

	private static class Track {
		final MediaFormat format;
		// Each sample: {offset, size, time in microseconds, 1 when it is a sync sample}
		final List<long[]> samples = new ArrayList<long[]>();

		Track(MediaFormat format) {
			this.format = format;
		}
	}

	@Implements(MediaExtractor.class)
	public static class Extractor {
		private static final List<String> MP4_TYPES = Arrays.asList("avc1", "video/avc", "avc3", "video/avc",
				"hvc1", "video/hevc", "hev1", "video/hevc", "mp4v", "video/mp4v-es", "s263", "video/3gpp",
				"mp4a", "audio/mp4a-latm", "samr", "audio/3gpp", "sawb", "audio/amr-wb");
		private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
		private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

		private final List<Track> tracks = new ArrayList<Track>();
		private ByteBuffer data;
		private Track selected;
		private int at;

		@Implementation
		protected void setDataSource(String path) throws IOException {
			try (FileChannel channel = FileChannel.open(Paths.get(path))) {
				read(channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()));
			}
		}

		// The descriptor stays open: it is the caller's
		@Implementation
		protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
			read(new FileInputStream(fd).getChannel().map(FileChannel.MapMode.READ_ONLY, offset, length));
		}

		private void read(ByteBuffer data) throws IOException {
			this.data = data;
			tracks.clear();
			if (data.limit() >= 8 && type(4).matches("ftyp|moov|mdat|wide|free|skip"))
				readMp4();
			else
				readMp3();
		}

		private String type(int at) {
			byte[] type = new byte[4];
			data.duplicate().position(at).get(type);
			return new String(type, StandardCharsets.ISO_8859_1);
		}

		// Of the top-level boxes only the movie box is parsed; the samples stay where the file has them
		private void readMp4() throws IOException {
			for (int at = 0, size = 8; at + 8 <= data.limit() && size >= 8; at += size) {
				size = data.getInt(at) == 1 ? (int) data.getLong(at + 8) : data.getInt(at) == 0 ? data.limit() - at : data.getInt(at);
				if (type(at + 4).equals("moov"))
					readMovie(new IsoFile(new ByteBufferByteChannel(data.duplicate().position(at).limit(at + size).slice())).getMovieBox());
			}
		}

		private void readMovie(MovieBox moov) {
			for (TrackBox trak : moov.getBoxes(TrackBox.class)) {
				SampleTableBox stbl = trak.getSampleTableBox();
				AbstractSampleEntry entry = stbl.getSampleDescriptionBox().getSampleEntry();
				int mime = entry == null ? -1 : MP4_TYPES.indexOf(entry.getType());
				if (mime < 0 || mime % 2 != 0)
					continue;
				MediaFormat format;
				if (entry instanceof VisualSampleEntry) {
					VisualSampleEntry video = (VisualSampleEntry) entry;
					format = MediaFormat.createVideoFormat(MP4_TYPES.get(mime + 1), video.getWidth(), video.getHeight());
					Matrix turn = trak.getTrackHeaderBox().getMatrix();
					format.setInteger(MediaFormat.KEY_ROTATION, turn.equals(Matrix.ROTATE_90) ? 90
							: turn.equals(Matrix.ROTATE_180) ? 180 : turn.equals(Matrix.ROTATE_270) ? 270 : 0);
				} else {
					AudioSampleEntry audio = (AudioSampleEntry) entry;
					format = MediaFormat.createAudioFormat(MP4_TYPES.get(mime + 1), (int) audio.getSampleRate(), audio.getChannelCount());
				}
				MediaHeaderBox mdhd = trak.getMediaBox().getMediaHeaderBox();
				long scale = mdhd.getTimescale();
				format.setLong(MediaFormat.KEY_DURATION, mdhd.getDuration() * 1000000 / scale);
				Track track = new Track(format);
				// Chunks hold runs of samples one after the other; times are decoding deltas (stts)
				// plus each sample's composition offset (ctts)
				long[] chunks = stbl.getChunkOffsetBox().getChunkOffsets();
				long[] perChunk = stbl.getSampleToChunkBox().blowup(chunks.length);
				long[] deltas = TimeToSampleBox.blowupTimeToSamples(stbl.getTimeToSampleBox().getEntries());
				CompositionTimeToSample ctts = stbl.getCompositionTimeToSample();
				int[] shifts = ctts == null ? null : CompositionTimeToSample.blowupCompositionTimes(ctts.getEntries());
				long[] syncs = stbl.getSyncSampleBox() == null ? null : stbl.getSyncSampleBox().getSampleNumber();
				long count = stbl.getSampleSizeBox().getSampleCount(), decoded = 0;
				for (int chunk = 0, s = 0; chunk < chunks.length; chunk++) {
					for (long offset = chunks[chunk], k = 0; k < perChunk[chunk] && s < count; k++, s++) {
						long size = stbl.getSampleSizeBox().getSampleSizeAtIndex(s);
						long time = (decoded + (shifts == null ? 0 : shifts[s])) * 1000000 / scale;
						track.samples.add(new long[] {offset, size, time, syncs == null || Arrays.binarySearch(syncs, s + 1) >= 0 ? 1 : 0});
						offset += size;
						decoded += deltas[s];
					}
				}
				tracks.add(track);
			}
		}

		// MPEG audio layer III frames, after an ID3v2 tag when there is one
		private void readMp3() {
			int pos = 0, rate = 0, channels = 0;
			long samples = 0;
			if (data.limit() >= 10 && data.get(0) == 'I' && data.get(1) == 'D' && data.get(2) == '3')
				pos = 10 + ((data.get(6) & 0x7f) << 21 | (data.get(7) & 0x7f) << 14 | (data.get(8) & 0x7f) << 7 | data.get(9) & 0x7f);
			List<long[]> frames = new ArrayList<long[]>();
			while (pos + 4 <= data.limit()) {
				int header = data.getInt(pos);
				int version = header >>> 19 & 3, kbps = header >>> 12 & 15, rateIndex = header >>> 10 & 3;
				if ((header & 0xffe00000) != 0xffe00000 || version == 1 || (header >>> 17 & 3) != 1 || kbps == 0 || kbps == 15
						|| rateIndex == 3) {
					// Bytes before the first frame are skipped, the first other bytes after one end the track
					if (!frames.isEmpty())
						break;
					pos++;
					continue;
				}
				// version 3 is MPEG-1, 2 MPEG-2 and 0 MPEG-2.5
				rate = new int[] {44100, 48000, 32000}[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
				channels = (header >>> 6 & 3) == 3 ? 1 : 2;
				int size = (version == 3 ? 144000 * MPEG1_KBPS[kbps] : 72000 * MPEG2_KBPS[kbps]) / rate + (header >>> 9 & 1);
				if (pos + size > data.limit())
					break;
				frames.add(new long[] {pos, size, samples * 1000000 / rate, 1});
				samples += version == 3 ? 1152 : 576;
				pos += size;
			}
			if (frames.isEmpty())
				return;
			Track track = new Track(MediaFormat.createAudioFormat("audio/mpeg", rate, channels));
			track.format.setLong(MediaFormat.KEY_DURATION, samples * 1000000 / rate);
			track.samples.addAll(frames);
			tracks.add(track);
		}

		@Implementation
		protected int getTrackCount() {
			return tracks.size();
		}

		@Implementation
		protected MediaFormat getTrackFormat(int index) {
			return tracks.get(index).format;
		}

		@Implementation
		protected void selectTrack(int index) {
			selected = tracks.get(index);
			at = 0;
		}

		private long[] sample() {
			return selected != null && at < selected.samples.size() ? selected.samples.get(at) : null;
		}

		@Implementation
		protected long getSampleTime() {
			return sample() == null ? -1 : sample()[2];
		}

		@Implementation
		protected int readSampleData(ByteBuffer buffer, int offset) {
			long[] sample = sample();
			if (sample == null)
				return -1;
			ByteBuffer bytes = data.duplicate();
			bytes.limit((int) (sample[0] + sample[1])).position((int) sample[0]);
			buffer.clear().position(offset);
			buffer.put(bytes).limit(offset + (int) sample[1]).position(offset);
			return (int) sample[1];
		}

		@Implementation
		protected boolean advance() {
			if (sample() != null)
				at++;
			return sample() != null;
		}

		/** To the sync sample before, after or closest to the time, as the mode asks. */
		@Implementation
		protected void seekTo(long timeUs, int mode) {
			if (selected == null)
				return;
			int found = mode == MediaExtractor.SEEK_TO_NEXT_SYNC ? selected.samples.size() : 0;
			long best = Long.MAX_VALUE;
			for (int i = 0; i < selected.samples.size(); i++) {
				long[] sample = selected.samples.get(i);
				long away = sample[2] - timeUs;
				if (sample[3] == 1 && Math.abs(away) < best && !(mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC && away > 0)
						&& !(mode == MediaExtractor.SEEK_TO_NEXT_SYNC && away < 0)) {
					best = Math.abs(away);
					found = i;
				}
			}
			at = found;
		}
	}
}
