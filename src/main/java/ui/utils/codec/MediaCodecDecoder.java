/*
 * Decodes the first audio or video track of a media file, or of a bundled asset when the file is
 * absent, using MediaExtractor and MediaCodec. A caller first runs prepareAudioDecoder or
 * prepareVideoDecoder. These select the track, read its format values and, for video, record
 * sample times and pick which frames to extract. The caller then calls sendMediaToEncoder
 * repeatedly until it returns true, and finally calls releaseDecoder. Video frames are rendered to
 * an offscreen surface and saved through it. Other output bytes go to the delegate.
 * requestSpectrum runs that loop itself to build a reduced wave for a SoundTrackView, and
 * isCanceled stops it.
 */
package ui.utils.codec;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ui.LapseIt.LapseItApplication;
import com.ui.LapseIt.project.SoundTrackView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.utils.GeneralUtils;
import ui.utils.ReflectionAPI_17;
import ui.utils.ReflectionAPI_21;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecDecoder {
	/**
	 * Step used when advancing without a surface. The loop at the advance step moves the extractor
	 * 7 samples past the one just read, so inputs are samples 0, 7, 14 and so on.
	 */
	private int 					 SPECTRUM_ADVANCE = 8;

	/**
	 * Each dequeue of an input or output buffer waits up to 100 ms.
	 */
	private long 					 kTimeOutUs = 100000L;
	private File 					 mMediaFile;
	private MediaExtractor 			 mExtractor;
	private MediaFormat 			 mMediaFormat;
	private int 					 mSampleRate;
	private int 					 mChannelCount;
	private int 					 mChannelConfig;
	private int 					 mAudioFormat;
	private int 					 mMinBufferSize;
	private long 					 mDuration;
	private String 					 mMimeType;
	private int 					 mVideoWidth;
	private int 					 mVideoHeight;
	private int 					 mVideoRotation;
	private double 					 mVideoFrameRate;
	private MediaCodec 				 mDecodeCodec;
	private MediaCodec.BufferInfo 	 mBufferInfo;
	private ByteBuffer[] 			 mCodecInputBuffers;
	private ByteBuffer[] 			 mCodecOutputBuffers;
	private MediaCodecDecoderDelegate 			 mDelegate;
	/**
	 * Start position in microseconds for audio. Audio seeks to it only when positive.
	 */
	private long 					 mMediaOffset;
	/**
	 * Chooses skipping mode in sendMediaToEncoder: frame-time seeking for video, or a fixed step
	 * without a surface.
	 */
	private boolean 				 shouldAdvance;
	/**
	 * Fraction of video frames to keep. The audio prepare sets 1.
	 */
	private float 					 mExtractRate;
	/**
	 * Sample times in microseconds of the frames to decode, in order. queueCount indexes this
	 * list.
	 */
	private ArrayList<Long>			 mVideoFrameTimes;
	
	public SoundTrackView stv;

	/**
	 * Decoding state kept across calls of sendMediaToEncoder.
	 */
	private boolean sawInputEOS = false;
	private boolean sawOutputEOS = false;
	/**
	 * First sample time after the initial seek. It is subtracted so that reported times start near
	 * zero.
	 */
	private long startSampleTime;
	/**
	 * Time of the last sample read. The empty end-of-stream input reuses it.
	 */
	private long presentationTimeUs;
	private int decodeCount = 0;
	private int queueCount = 0;
	private long frameSaveTime = 0L;
	
	private MediaCodecOutputSurface  mOutputSurface;
	
	private static final File FILES_DIR = new File(Environment.getExternalStorageDirectory(), "fuck");

	private enum DecoderType {Audio, Video}
	
	/**
	 * Replaced by a new false flag on each prepare, so it is null before the first one. The loop
	 * checks it before each step.
	 */
	public AtomicBoolean isCanceled;
	
	/**
	 * mediaFile may be null; prepare then reads the bundled asset.
	 */
	public MediaCodecDecoder(File mediaFile, MediaCodecDecoderDelegate delegate) {
		mMediaFile = mediaFile;
		mDelegate = delegate;
	}
	
	
	/**
	 * mediaOffset is in microseconds. Returns false when no audio track is found or the codec
	 * can't be set up.
	 */
	public boolean prepareAudioDecoder(long mediaOffset, boolean shouldAdvance) {
		mMediaOffset = mediaOffset;
		mExtractRate = 1.0f;
		this.shouldAdvance = shouldAdvance;
		
		return prepareDecoder(DecoderType.Audio);
	}

	/**
	 * A rate of 0, or one that gives more frames than exist, keeps every frame.
	 */
	public boolean prepareVideoDecoder(float rate, boolean shouldAdvance) {
		mMediaOffset = 0;
		mExtractRate = rate;
		this.shouldAdvance = shouldAdvance;
		
		return prepareDecoder(DecoderType.Video);
	}
	
	
	/**
	 * Every exception is caught here and yields false, as do zero tracks and no matching track.
	 */
	private boolean prepareDecoder(DecoderType type) {
		String mime;
		isCanceled = new AtomicBoolean(false);
		
		mExtractor = new MediaExtractor();
		try {
			if (mMediaFile != null && mMediaFile.exists()) {
				mExtractor.setDataSource(mMediaFile.getAbsolutePath());
			} else {
				// Fall back to a bundled asset when there is no media file.
				AssetFileDescriptor afd = LapseItApplication.getContext().getAssets().openFd("point1sec.mp3");
				FileDescriptor fd = afd.getFileDescriptor();
				mExtractor.setDataSource(fd, afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			if (mExtractor.getTrackCount() <= 0) {
				return false;
			}
			
			// Select the first track of the requested type and keep its format.
			int i = 0;
			try {
				for (i = 0; i < mExtractor.getTrackCount(); i++) {
					MediaFormat format = mExtractor.getTrackFormat(i);
					if (format.containsKey(MediaFormat.KEY_MIME)) {
						mime = format.getString(MediaFormat.KEY_MIME).toLowerCase();
						if (type == DecoderType.Audio && mime.contains("audio")) {
							mExtractor.selectTrack(i);
							mMediaFormat = mExtractor.getTrackFormat(i);
							break;
						} else if (type == DecoderType.Video && mime.contains("video")) {
							mExtractor.selectTrack(i);
							mMediaFormat = mExtractor.getTrackFormat(i);
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (mMediaFormat == null) {
				return false;
			}
			
			mMimeType = mMediaFormat.getString(MediaFormat.KEY_MIME);
			if (mMediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
				mDuration = mMediaFormat.getLong(MediaFormat.KEY_DURATION);
			}
			
			if (type == DecoderType.Audio) {
				if (mMediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
					mSampleRate = mMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				}
				if (mMediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
					mChannelCount = mMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

					// Any channel count other than 2 is treated as mono.
					mChannelConfig = (mChannelCount == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
					mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
					// The minimum AudioTrack buffer for 16-bit PCM at this rate, exposed through
					// getMinBufferSize.
					mMinBufferSize = AudioTrack.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat);
					
					Log.d("trace", "Audio: " + mMimeType + " / " + mSampleRate);
				}
				// The closest sync frame lets decoding begin at a key frame, which may be before
				// or after the offset.
				if (mMediaOffset > 0) {
					mExtractor.seekTo(mMediaOffset, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				}
			} else if (type == DecoderType.Video) {
				if (mMediaFormat.containsKey(MediaFormat.KEY_WIDTH)) {
					mVideoWidth = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
				}
				if (mMediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
					mVideoHeight = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
				}
				if (mMediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
					mVideoFrameRate = mMediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
				}
				Crashlytics.setString("import_video_size", mVideoWidth + "x" + mVideoHeight);
				
				if (Build.VERSION.SDK_INT >= 17) {
					mVideoRotation = ReflectionAPI_17.getVideoRotation(mMediaFile.getAbsolutePath());
				} else {
					mVideoRotation = 0;
				}
				
				
				// Create the video timestamps.
				ArrayList<Long> sampleTimes = new ArrayList<Long>();
				
				// Walks the whole track once. This leaves the extractor at the end, so it is
				// sought back to 0 below.
				while (mExtractor.getSampleTime() >= 0) {
					sampleTimes.add(mExtractor.getSampleTime());
					mExtractor.advance();
				}
                
                // Advance if needed.
                if (shouldAdvance) {
                	// Extract rate is used to limit the number of extracted frames (video pre-slicing).
                	int totalFramesToExtract = (int)Math.floor(sampleTimes.size() * mExtractRate);
                	if (totalFramesToExtract > sampleTimes.size() || totalFramesToExtract == 0) {
                		totalFramesToExtract = sampleTimes.size();
                	}
                	
                	mVideoFrameTimes = new ArrayList<Long>();
                	
	                for (i = 0; i < totalFramesToExtract; i++) {
	                	float percentage = (float)i / (float)totalFramesToExtract;
	                	int desiredFrameNumber = (int)Math.floor(sampleTimes.size() * percentage);
	
	                	if (desiredFrameNumber <= sampleTimes.size()) {
		                	long desiredFrameTime = sampleTimes.get(desiredFrameNumber);
		                	mVideoFrameTimes.add(desiredFrameTime);
	                	}
	                }
                } else {
                	// Without advancing, every sample time is kept.
                	mVideoFrameTimes = sampleTimes;
                }
                
                
                // Without KEY_FRAME_RATE, this value is derived from count and duration. For
                // example, 300 frames over 10,000,000 µs gives 300 / 10 = 30.
                if (mVideoFrameRate <= 0d) {
    				mVideoFrameRate = ((double)mVideoFrameTimes.size() / ((double)mDuration / 1000000d));
    			}

                Log.d("trace", "Total frames " + mVideoFrameTimes.size() + " and FPS " + mVideoFrameRate);
                
                // Seek beginning.
                mExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

			} // end if video.
			

			// Read after the seeks, so for audio it reflects the offset seek.
			startSampleTime = mExtractor.getSampleTime();

			// An IOException from codec creation reaches the catch below and gives false.
			return prepareDecodeCodec();
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Audio is configured without a surface, so its output arrives as byte buffers. Video needs a
	 * known size to build an output surface of that size. Any other case returns false before
	 * start.
	 */
	private boolean prepareDecodeCodec() throws IOException {
		Crashlytics.setString("import_video_mime", mMimeType);
		
		mDecodeCodec = MediaCodec.createDecoderByType(mMimeType);
		if (mMimeType.contains("audio")) {
			mDecodeCodec.configure(mMediaFormat, null, null, 0);
		} else if (mMimeType.contains("video") && mVideoWidth > 0 && mVideoHeight > 0) {
			mOutputSurface = new MediaCodecOutputSurface(mVideoWidth, mVideoHeight);
			mDecodeCodec.configure(mMediaFormat, mOutputSurface.getSurface(), null, 0);
		} else {
			return false;
		}
		mDecodeCodec.start();
		mBufferInfo = new MediaCodec.BufferInfo();
		// Before API 21 the buffer arrays are fetched here and refreshed on
		// INFO_OUTPUT_BUFFERS_CHANGED. From 21, buffers are fetched per index through
		// ReflectionAPI_21.
		if (Build.VERSION.SDK_INT < 21) {
			mCodecInputBuffers = mDecodeCodec.getInputBuffers();
			mCodecOutputBuffers = mDecodeCodec.getOutputBuffers();
		}
		return true;
	}
	
	
	/**
	 * Needs a prior prepare so that isCanceled exists. It replaces the delegate and decodes on the
	 * calling thread until end or cancel, then releases the decoder. The parameter shadows the
	 * field stv.
	 */
	public void requestSpectrum(final SoundTrackView stv) {
		final List<Short> waveList = new ArrayList<Short>();
		
		mDelegate = new MediaCodecDecoderDelegate() {
			@Override
			public void writePCMBytes(byte[] pcm, int offset, int size, long presentationTimeUs, boolean end) {
				// Keeps the last byte of each non-empty output buffer, up to 2000 values. The
				// array is built and passed to the view only on the end call, and only when not
				// canceled.
				if (waveList.size() < 2000 && size > 0) {
					waveList.add((short) pcm[pcm.length - 1]);
				}
				if (end) {
					Log.d("trace", "Ended spectrum stream");
					short[] wave = new short[waveList.size()];
					for (int i = 0; i < waveList.size(); i++) {
						wave[i] = waveList.get(i);
					}
					if (!MediaCodecDecoder.this.isCanceled.get()) {
						stv.readWave(wave);
					}
				}
			}
		};
		
		while (!isCanceled.get() && !sendMediaToEncoder(-1)) { }
		
		releaseDecoder();
	}
	
	
	/**
	 * Each call queues at most one input sample and drains at most one output buffer, and each
	 * dequeue can wait up to kTimeOutUs. It returns true on cancel, on the codec's end-of-stream
	 * output, or when the relative time reaches timeLimit. A negative timeLimit disables the time
	 * check.
	 */
	public boolean sendMediaToEncoder(long timeLimit) {	
		long realPresentationTimeUs;
		int inputBufIndex;
		int outputBufIndex;
		long startWhen;
		
		if (isCanceled.get()) {
			return true;
		}
		
		// Once end of stream has been queued, only the output side runs.
		if (!sawInputEOS) {
			// A negative index means no input buffer was free within the timeout. That is logged,
			// and only output is tried.
			inputBufIndex = mDecodeCodec.dequeueInputBuffer(kTimeOutUs);
			if (inputBufIndex >= 0) {
				ByteBuffer inputBuf;
				if (Build.VERSION.SDK_INT >= 21) {
					inputBuf = ReflectionAPI_21.getInputBuffer(mDecodeCodec, inputBufIndex);
				} else {
					inputBuf = mCodecInputBuffers[inputBufIndex];
				}
				// A negative size means the extractor has no more samples.
				int sampleSize = mExtractor.readSampleData(inputBuf, 0);
				
				if (sampleSize < 0) {
					Log.d("trace", "saw input EOS.");
					sawInputEOS = true;
					sampleSize = 0;
				} else {
					presentationTimeUs = mExtractor.getSampleTime();
				}
				mDecodeCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, 
					presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
				
				if (!sawInputEOS) {
					if (shouldAdvance) {
						// If we had pre-extracted frame times, seek to the time we need.
						if (mOutputSurface != null) {
							// queueCount counts the frames queued, so each target is sought once
							// however far the output lags. After the last one the target lies past
							// every sample, so the next call reads the end of the track and queues
							// end of stream.
							queueCount++;
							long desiredFrameTime = queueCount < mVideoFrameTimes.size() ? mVideoFrameTimes.get(queueCount) : Long.MAX_VALUE;
							mExtractor.seekTo(desiredFrameTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
							while (mExtractor.getSampleTime() >= 0 && mExtractor.getSampleTime() < desiredFrameTime) {
								mExtractor.advance();
							}
							Log.d("trace", "Was seeking " + desiredFrameTime + " found " + mExtractor.getSampleTime());
						}
						// Advance spectrum advance frames.
						else {
							// This branch also serves audio, since an audio decoder has no
							// surface. advance returning false at the track end stops the loop
							// early.
							int l = SPECTRUM_ADVANCE;
		                	while (--l > 0 && mExtractor.advance()) {
		                		
		                	}
						}
					}
					// Otherwise, just advance the extractor.
					else {
						// Moves to the next sample, so every sample is decoded.
						mExtractor.advance();
					}
				}
				
			} else {
				Log.e("trace", "inputBufIndex " + inputBufIndex);
			}
		}
	
		// Relative time, used for the timeLimit check and passed to the delegate.
		realPresentationTimeUs = presentationTimeUs - startSampleTime;
		outputBufIndex = mDecodeCodec.dequeueOutputBuffer(mBufferInfo, kTimeOutUs);
		
		// The end comes with the codec's end-of-stream output, so the outputs it still holds after
		// the end of input are drained first, and the buffer that carries it is delivered marked as
		// the last. The time is that of the last queued input.
		boolean end = ((timeLimit >= 0 && realPresentationTimeUs >= timeLimit) || sawOutputEOS
				|| (outputBufIndex >= 0 && (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0));
		
		// Non-negative values are real buffers. Negative values are info codes such as
		// INFO_TRY_AGAIN_LATER.
		if (outputBufIndex >= 0) {
			startWhen = System.nanoTime();
			
			// Check if we can render to surface.
			boolean canRenderToSurface = (mOutputSurface != null && mBufferInfo.size != 0);

			if (canRenderToSurface) {
				// Render to the surface.
				mDecodeCodec.releaseOutputBuffer(outputBufIndex, true);
				
				Log.d("trace", "awaiting decode of frame " + decodeCount);
				mOutputSurface.awaitNewImage();
				mOutputSurface.drawImage(true);
				
				if (!FILES_DIR.exists()) {
					FILES_DIR.mkdirs();
				}
				
				try {
					// The save receives this decoder and the end flag. An IOException shows its
					// message, if any, and ends decoding.
					mOutputSurface.saveFrame(this, end);
				} catch (IOException e) {
					if (e.getMessage() != null) {
						GeneralUtils.createCenteredToast(LapseItApplication.getContext(), e.getMessage(), Toast.LENGTH_SHORT);
					}
					e.printStackTrace();
					end = true;
				}
			} else {
				// If we can't render to a surface, save the bytes from the output buffer.
				ByteBuffer outBuf;
				if (Build.VERSION.SDK_INT >= 21) {
					outBuf = ReflectionAPI_21.getOutputBuffer(mDecodeCodec, outputBufIndex);
				} else {
					outBuf = mCodecOutputBuffers[outputBufIndex];
				}
				// Sized from the buffer info, so an end-of-stream buffer gives an empty array.
				byte[] data = new byte[mBufferInfo.size];
				// A codec bound to a surface gives no byte buffer, as for its empty end-of-stream one
				if (outBuf != null) {
					outBuf.get(data);
					outBuf.clear();
				}
				// An empty last buffer is still delivered, so that the delegate learns of the end
				if ((data.length > 0 || end) && mDelegate != null) {
					mDelegate.writePCMBytes(data, 0, data.length, realPresentationTimeUs, end);
				}
				// Returned to the codec without rendering, after its bytes are copied.
				mDecodeCodec.releaseOutputBuffer(outputBufIndex, false);
			}
		
			decodeCount++;
			
			// Total nanoseconds spent handling output buffers.
			frameSaveTime += System.nanoTime() - startWhen;
			// Once set, later calls keep returning true through the end expression, even with no
			// buffer.
			if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				Log.d("trace", "saw output EOS.");
				sawOutputEOS = true;
			}
			
		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			// Only the pre-21 array path reads this refreshed array.
			mCodecOutputBuffers = mDecodeCodec.getOutputBuffers();
			Log.d("trace", "output buffers have changed.");
		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			// The new format is only logged; the sample rate and channel fields are not updated.
			MediaFormat oformat = mDecodeCodec.getOutputFormat();
			Log.d("trace", "output format has changed to " + oformat);
		} else {
			// Usually INFO_TRY_AGAIN_LATER, when no output was ready within the timeout.
			Log.d("trace", "dequeueOutputBuffer returned " + outputBufIndex);
		}
		
		return end;
	}
	
	
	/**
	 * Each resource is nulled after release, so a second call does nothing.
	 */
	public void releaseDecoder() {
		if (mDecodeCodec != null) {
			mDecodeCodec.stop();
			mDecodeCodec.release();
			mDecodeCodec = null;
		}
		if (mExtractor != null) {
			mExtractor.release();
			mExtractor = null;
		}
		if (mOutputSurface != null) {
			mOutputSurface.release();
			mOutputSurface = null;
		}
	}
	
	
	/**
	 * 0 when the format had no channel count or an audio prepare has not run.
	 */
	public int getChannelCount() {
		return mChannelCount;
	}
	
	
	public int getMinBufferSize() {
		return mMinBufferSize;
	}
	
	
	public int getSampleRate() {
		return mSampleRate;
	}
	
	
	public MediaCodec.BufferInfo getBufferInfo() {
		return mBufferInfo;
	}
	
	
	public MediaCodec getDecodeCodec() {
		return mDecodeCodec;
	}
	
	
	public MediaFormat getMediaFormat() {
		return mMediaFormat;
	}
	
	
	public int getVideoWidth() {
		return mVideoWidth;
	}
	
	
	public int getVideoHeight() {
		return mVideoHeight;
	}
	
	
	public int getVideoRotation() {
		return mVideoRotation;
	}
	
	
	/**
	 * 0 until a video prepare builds the frame list.
	 */
	public int getFramesCount() {
		return mVideoFrameTimes != null ? mVideoFrameTimes.size() : 0;
	}
	
	
	/**
	 * Receives decoded bytes. presentationTimeUs is relative to the first sample, and end is true
	 * only on the last delivery.
	 */
	public static interface MediaCodecDecoderDelegate {
		void writePCMBytes(byte[] pcm, int offset, int size, long presentationTimeUs, boolean end);
	}

}
