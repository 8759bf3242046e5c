/*
 * Encodes a sequence of bitmaps into an H.264 video track and, when an audio file decodes, an AAC
 * audio track, and writes both into one MPEG-4 file through a muxer wrapper. initRender sets up
 * the video encoder with a GL input surface and pairs an audio encoder with a decoder. Each
 * drawTextureFromFile call then draws one bitmap, stamps it with a time taken from the frame count
 * and drains the video encoder. writeAudioTrack pushes decoded PCM through decoderDelegate until
 * the audio matches the frames drawn so far. Muxer tracks are added as each encoder reports its
 * output format, and finishRender must come last to send end of stream, drain and release
 * everything.
 */
package com.ui.LapseIt.project;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.utils.GeneralUtils;
import ui.utils.ImageUtils;
import ui.utils.ReflectionAPI_21;
import ui.utils.codec.MediaCodecDecoder;
import ui.utils.codec.MediaCodecInputSurface;
import ui.utils.codec.MediaMuxerWrapper;

/**
 * The muxer and the encoder input surface both need this API level.
 */
@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
public class RendererCodec {
	private static final int OUTPUT_FORMAT = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
	private static final String VIDEO_MIME_TYPE = "video/avc";
	private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";
	private static final String AUDIO_CODEC_NAME = "OMX.google.aac.encoder";
	private static final String VIDEO_CODEC_NAME = "OMX.google.h264.encoder";

	/**
	 * Set only once an audio encoder was created for this decoder, so non-null together with
	 * mAudioEncoder means audio is being encoded.
	 */
	public MediaCodecDecoder mCodecDecoder;
	public boolean eosSentToVideoEncoder, eosSentToAudioEncoder;
	/**
	 * Set by finishRender and polled by the writeAudioTrack loop; being atomic lets the flag be
	 * seen across threads.
	 */
	public AtomicBoolean fullStopReceived;
	/**
	 * Read from System.nanoTime at the end of prepareEncoder and of finishRender, so their
	 * difference is the encode time in nanoseconds.
	 */
	public long startTime, endTime;

	/**
	 * IFRAME_INTERVAL is in seconds between key frames; the -1 values mark sizes and rates not yet
	 * set by initRender.
	 */
	private int IFRAME_INTERVAL = 5, mWidth = -1, mHeight = -1, mFrameRate = -1, mBitRate = -1;
	/**
	 * kTimeOutUs is the wait of each dequeue call, 100000 µs or 0.1 s.
	 */
	private long kTimeOutUs = 100000, mAudioOffset;
	private File mOutputFile,mAudioFile;
	// Related to the texture renderer
	private RendererCodecTexture mTexRenderer = new RendererCodecTexture();
	/**
	 * Drives both the video presentation time and the length of audio written by writeAudioTrack.
	 */
	private int renderedFrames = 0;
	// Related to the video
	private MediaCodec mVideoEncoder;
	private MediaFormat mVideoFormat;
	private MediaMuxerWrapper mMuxerWrapper;
	private MediaCodecInputSurface mInputSurface;
	private MediaCodec.BufferInfo mVideoBufferInfo;
	/**
	 * Its index stays -1 until the video encoder reports its output format and the track is added.
	 */
	private MediaMuxerWrapper.TrackInfo mVideoTrackInfo;

	private MediaFormat mAudioOutputFormat;
	private MediaFormat mAudioFormat;
	private MediaFormat mVideoOutputFormat;

	// Related to the audio
	private MediaCodec mAudioEncoder;
	private MediaCodec.BufferInfo mAudioBufferInfo;
	private MediaMuxerWrapper.TrackInfo mAudioTrackInfo;
	/**
	 * These arrays are used only below API 21; from API 21 each buffer is fetched by index through
	 * ReflectionAPI_21.
	 */
	private ByteBuffer[] mVideoOutputBuffers;
	private ByteBuffer[] mAudioOutputBuffers;
	private ByteBuffer[] mAudioInputBuffers;
	/**
	 * Timestamp of the last PCM chunk handled, used to keep input times rising and stamped onto
	 * every encoded audio sample.
	 */
	private long lastEncodedAudioTimeStamp;

	/**
	 * Passed to loadTexture for each frame and released with the texture renderer.
	 */
	private Effect mEffect;
	private EffectContext mEffectContext;

	/**
	 * Returns true when the video encoder and texture are ready; a failure in the audio setup
	 * leaves the result true and renders video only, while an IOException returns false.
	 */
	public boolean initRender(File outputFile, int outputWidth, int outputHeight, int frameRate, int bitRate, File audioFile,long audioOffset) {
		boolean result;

		mOutputFile = outputFile;
		mWidth = outputWidth;
		mHeight = outputHeight;
		Crashlytics.setString("render_video_size",mWidth+"x"+mHeight);
		mFrameRate = frameRate;
		// bitRate is used as the video bit rate in bits per second.
		mBitRate = bitRate;
		mAudioFile = audioFile;
		mAudioOffset=audioOffset;

		// Resetting the count makes the timestamps of a new render start again at frame zero.
		renderedFrames = 0;

		result = false;
		try {
			if (prepareEncoder()) {
				prepareTexture();
				result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	private boolean prepareEncoder() throws IOException {
		Log.i("trace", "Preparing media codec " + mWidth + "x" + mHeight);
		eosSentToAudioEncoder = false;
		eosSentToVideoEncoder = false;
		// A fresh flag per render keeps a stop from an earlier render from ending this one.
		fullStopReceived = new AtomicBoolean(false);
		mVideoEncoder = null;
		mAudioEncoder = null;
		mCodecDecoder = null;

		// The muxer is created first because both track infos point to it.
		mMuxerWrapper = new MediaMuxerWrapper(OUTPUT_FORMAT, mOutputFile);


		// ------- RELATED TO THE VIDEO ----------
		mVideoBufferInfo = new MediaCodec.BufferInfo();
		mVideoTrackInfo = new MediaMuxerWrapper.TrackInfo();
		mVideoTrackInfo.index = -1;
		mVideoTrackInfo.muxerWrapper = mMuxerWrapper;
		mVideoFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, mWidth, mHeight);
		mVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
		mVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
		// The surface color format means frames reach the encoder through the input surface rather
		// than through byte buffers.
		mVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		mVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
		if (mVideoEncoder == null && android.os.Build.VERSION.SDK_INT>=21) {
			String videoCodecName = null;
			boolean usable=false;
			try{
				Crashlytics.setString("videoCodecName", videoCodecName);
				Log.d("trace", "Found video codec name " + videoCodecName);
				if(usable){
					mVideoEncoder = MediaCodec.createByCodecName(videoCodecName);
				}
			}catch (Throwable e){e.printStackTrace();}
		}
		if (mVideoEncoder==null) {
			// Asks RendererCodecToolbox for a codec matching the AVC type and surface color
			// format; without one the render cannot start.
			MediaCodecInfo mCodecInfo=RendererCodecToolbox.selectCodec(null,VIDEO_MIME_TYPE,true,MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			if (mCodecInfo==null) {
				Log.e("trace", "Video Codec is not supported");
				return false;
			}
			Crashlytics.setString("videoCodecName", mCodecInfo.getName());
			mVideoEncoder = MediaCodec.createByCodecName(mCodecInfo.getName());
		}
		if (mVideoEncoder!=null) {
			// The input surface must be created between configure and start, and made current so
			// the later GL drawing lands on it.
			mVideoEncoder.configure(mVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mInputSurface = new MediaCodecInputSurface(mVideoEncoder.createInputSurface());
			mInputSurface.makeCurrent();
			mVideoEncoder.start();
			// Below API 21 the output buffers are read once here and refreshed on
			// INFO_OUTPUT_BUFFERS_CHANGED.
			if (Build.VERSION.SDK_INT < 21) {//In versions before lollipop the default is the buffer mode
				mVideoOutputBuffers = mVideoEncoder.getOutputBuffers();
			}
		} else {
			return false;
		}
		// --------------------------------------
		
		// ------ RELATED TO THE AUDIO ----------
		boolean AUDIO_ENABLED=true;

		if (AUDIO_ENABLED) {
			MediaCodecDecoder audioDecoder = null;
			try {
				if(mAudioFile!=null && mAudioFile.exists()){
					audioDecoder = new MediaCodecDecoder(mAudioFile, decoderDelegate);
				}else{
					// Clearing the file makes writeAudioTrack and invalidAudioWarning treat this
					// render as having no audio file.
					mAudioFile=null;
					audioDecoder = new MediaCodecDecoder(null, decoderDelegate);
				}
				// When the decoder cannot be prepared no audio encoder is made and the video is
				// rendered alone.
				if (audioDecoder.prepareAudioDecoder(mAudioOffset*1000, false)) {
					mAudioBufferInfo = new MediaCodec.BufferInfo();
					mAudioTrackInfo = new MediaMuxerWrapper.TrackInfo();
					mAudioTrackInfo.index = -1;
					mAudioTrackInfo.muxerWrapper = mMuxerWrapper;
					mAudioFormat = new MediaFormat();
					mAudioFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
					mAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
					// Sample rate and channel count come from the decoder so the encoder expects
					// the same PCM layout, and the maximum input size is the decoder's minimum
					// buffer size.
					mAudioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, audioDecoder.getSampleRate());
					mAudioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioDecoder.getChannelCount());
					if(ImageUtils.IS_HIGH_QUALITY){
						mAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 256000);
					}else{
						mAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
					}
					mAudioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioDecoder.getMinBufferSize());

					if (android.os.Build.VERSION.SDK_INT>=21) {
						String audioCodecName =null;
						boolean usable=false;
						try{
							Crashlytics.setString("audioCodecName", audioCodecName);
							Log.d("trace", "Found audio codec name " + audioCodecName);
							if(usable){
								mAudioEncoder = MediaCodec.createByCodecName(audioCodecName);
							}
						}catch (Throwable e){e.printStackTrace();}
					}
					if (mAudioEncoder==null) {
						// Audio has no color format, so 0 is passed.
						MediaCodecInfo mAudioCodecInfo = RendererCodecToolbox.selectCodec(null,AUDIO_MIME_TYPE, true, 0);
						if (mAudioCodecInfo != null) {
							Crashlytics.setString("audioCodecName", mAudioCodecInfo.getName());
							mAudioEncoder = MediaCodec.createByCodecName(mAudioCodecInfo.getName());
						}
					}
					if (mAudioEncoder!=null) {
						mAudioEncoder.configure(mAudioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
						mAudioEncoder.start();
						if (Build.VERSION.SDK_INT < 21) {
							mAudioInputBuffers = mAudioEncoder.getInputBuffers();
							mAudioOutputBuffers = mAudioEncoder.getOutputBuffers();
						}
						// The decoder is kept only when an encoder exists for it; otherwise it is
						// released and audio is skipped.
						mCodecDecoder = audioDecoder;
					} else {
						audioDecoder.releaseDecoder();
					}
				}
			}catch (Throwable t){
				// What was made before the failure is released; configure may have failed, so no stop
				if (mAudioEncoder!=null) {
					mAudioEncoder.release();
				}
				if (audioDecoder!=null) {
					audioDecoder.releaseDecoder();
				}
				invalidAudioWarning(false);
				Crashlytics.logException(t);
				t.printStackTrace();
			}
		}
		// Polls the audio encoder up to 10 times, about one second at 0.1 s each, for its output
		// format, so the audio track is added before the first video format starts the muxer; a
		// track cannot be added after that. Without a format the encoder is stopped, released and
		// dropped.
		if (mAudioEncoder!=null && mCodecDecoder!=null) {
			int tries=10;
			while(mAudioOutputFormat==null && tries>0){
				Log.w("trace","Audio output format loop");
				requestOutputBufferIndex(mAudioEncoder,mAudioBufferInfo);
				tries--;
			}
			if(mAudioOutputFormat==null){//Audio encoder was unable to produce the audio output format
				invalidAudioWarning(true);
			}
		}

		startTime = System.nanoTime();
		return true;
	}
	

	/**
	 * Replaces the renderer made at field setup; it runs after makeCurrent so the texture is
	 * created in the input surface's GL context.
	 */
	private void prepareTexture() {
		mTexRenderer = new RendererCodecTexture();
		mTexRenderer.init();//Create the texture on the input surface
		mTexRenderer.updateViewSize(mWidth, mHeight);
	}

	/**
	 * Needs a successful initRender. Draws one frame, submits it to the encoder with a time
	 * computed from renderedFrames and mFrameRate, then writes every encoded buffer that is ready.
	 */
	public void drawTextureFromFile(Bitmap bitmap, boolean shouldRecycle, boolean isLastFrame) {
		int textureResult = mTexRenderer.loadTexture(bitmap, mEffect, shouldRecycle);
		mTexRenderer.renderTexture(textureResult);

		mInputSurface.setPresentationTime(MediaMuxerWrapper.computePresentationTimeNsec(renderedFrames,mFrameRate));

		// Swapping hands the drawn frame to the video encoder.
		mInputSurface.swapBuffers();

		int encoderOutputResult;

		// The loop ends on any negative result; format and buffer changes are handled inside
		// requestOutputBufferIndex, and output still pending is drained after the next frame.
		while ((encoderOutputResult=requestOutputBufferIndex(mVideoEncoder,mVideoBufferInfo))>=0) {
			Log.d("trace", "Video output result " + encoderOutputResult);
			populateOutputBuffer(mVideoEncoder,mVideoBufferInfo, encoderOutputResult, mVideoTrackInfo.index);
		}
		renderedFrames++;
	}

	/**
	 * Encodes audio up to the length of the video drawn so far; for example 90 frames at 30 fps
	 * give 3.0 s, so audioDuration is 3,000,000 µs.
	 */
	public void writeAudioTrack(Renderer renderer) {
		Log.d("trace", "writing audio track");
		if (mAudioEncoder==null || mCodecDecoder==null || fullStopReceived.get()) {
			return;
		}
		// Without an added track or output format the encoded audio has nowhere to go in the
		// muxer.
		if (mAudioTrackInfo==null || mAudioTrackInfo.index < 0 || mAudioOutputFormat==null) {
			
			stopAndReleaseAudioEncoder();// Stop audio if it has no track index or no output format
			return;
		}
		long audioDuration = (long)((((float) renderedFrames / (float) mFrameRate) * 1e6f));
		Log.d("trace", "Writing audio with duration: " + audioDuration);
		// Each sendMediaToEncoder call hands PCM to decoderDelegate; the loop repeats until it
		// returns true or finishRender sets the stop flag.
		while (!fullStopReceived.get() && !mCodecDecoder.sendMediaToEncoder(audioDuration)) {
			// If decoder is false, then the audio render hasn't finished yet
			if(renderer!=null && mAudioFile!=null)
				renderer.changeProcessingMix();
		}
	}
	/**
	 * Receives each PCM chunk from the decoder, queues it into the audio encoder and then writes
	 * all ready encoded output to the audio track.
	 */
	private MediaCodecDecoder.MediaCodecDecoderDelegate decoderDelegate=new MediaCodecDecoder.MediaCodecDecoderDelegate() {
		@Override
		public void writePCMBytes(byte[] bb,int offset,int size, long presentationTimeUs,boolean endOfTrack) {
			// A timestamp earlier than the last one becomes the last plus 23219 µs; for a last
			// value of 1,000,000 and an input of 990,000 the chunk is queued at 1,023,219.
			if (presentationTimeUs < lastEncodedAudioTimeStamp) {
				presentationTimeUs = lastEncodedAudioTimeStamp+23219L;//Keep timestamps increasing
			}
			try{
				int inputBufferResult=requestInputBufferIndex(mAudioEncoder);
				Log.d("trace", "Got audio input buffer index "+inputBufferResult);
				// When no input buffer frees up within the timeout this chunk is not queued, yet
				// the timestamp below still moves on.
				if (inputBufferResult >= 0) {
					ByteBuffer inputBuffer;
					if(android.os.Build.VERSION.SDK_INT>=21){
						inputBuffer=ReflectionAPI_21.getInputBuffer(mAudioEncoder, inputBufferResult);
					}else {
						inputBuffer=mAudioInputBuffers[inputBufferResult];
					}
					// Clearing resets position and limit so the chunk is written from the start of
					// the buffer.
					inputBuffer.clear();
					inputBuffer.put(bb);
					mAudioEncoder.queueInputBuffer(inputBufferResult, 0, bb.length, presentationTimeUs, 0);
				}
			}catch (Throwable t){
				t.printStackTrace();
			}
			// Stored after queueing so the next chunk and the encoded samples written next use
			// this time.
			lastEncodedAudioTimeStamp=presentationTimeUs;
			int encoderOutputResult;
			while ((encoderOutputResult=requestOutputBufferIndex(mAudioEncoder,mAudioBufferInfo))>=0) {
				Log.d("trace", "Audio output result " + encoderOutputResult);
				populateOutputBuffer(mAudioEncoder,mAudioBufferInfo, encoderOutputResult, mAudioTrackInfo.index);
			}
		}
	};
	/**
	 * Return the buffer index available for the encoder
	 * @param encoder Encoder to request the input buffer from
	 * @return Index
	 */
	private int requestInputBufferIndex(MediaCodec encoder) {
		// Waits up to kTimeOutUs; a negative index means no buffer became free in that time.
		int inputBufferIndex=encoder.dequeueInputBuffer(kTimeOutUs);
		if(inputBufferIndex<0) {
			// No input buffer is free yet
			Log.d("trace", "No input available, awaiting for "+encoder.getName());
		}
		return inputBufferIndex;
	}

	/**
	 * Dequeues one output buffer and handles the info codes here, returning the raw result so
	 * callers act only on indexes of zero or more.
	 */
	private int requestOutputBufferIndex(MediaCodec encoder,MediaCodec.BufferInfo bufferInfo){
		int encoderOutputResult = encoder.dequeueOutputBuffer(bufferInfo, kTimeOutUs);
		if(encoderOutputResult == MediaCodec.INFO_TRY_AGAIN_LATER) {
			Log.d("trace", "No output available, awaiting for "+encoder.getName());
		}else if(encoderOutputResult == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
			// In versions >=21 this is ignored, buffers are fetched by index instead
			if(android.os.Build.VERSION.SDK_INT<21){
				if (encoder==mVideoEncoder) {
					mVideoOutputBuffers = encoder.getOutputBuffers();
				} else {
					mAudioOutputBuffers = encoder.getOutputBuffers();
				}
			}
		}else if(encoderOutputResult == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
			final MediaFormat newFormat=encoder.getOutputFormat();
			Log.d("trace", "Output format changed: "+newFormat);
			// Tracks can be added only before the muxer starts; the video format adds its track
			// and starts it, so a format reported afterwards is only logged.
			if (!mMuxerWrapper.started) {
				if (encoder==mVideoEncoder) {
					mVideoOutputFormat = newFormat;
					mVideoTrackInfo.index = mMuxerWrapper.addTrack(mVideoOutputFormat);
					mMuxerWrapper.start();//The muxer starts when the video format is received
				} else if (mAudioEncoder!=null && encoder == mAudioEncoder) {
					mAudioOutputFormat = newFormat;
					mAudioTrackInfo.index = mMuxerWrapper.addTrack(mAudioOutputFormat);
				}
			} else {
				Log.d("trace","Format changed after muxer started");
			}
		}
		return encoderOutputResult;
	}
	/**
	 * Writes one encoded buffer to the given track and returns it to the codec. Codec config
	 * buffers are skipped because that data already travels in the output format passed to
	 * addTrack.
	 */
	private void populateOutputBuffer(MediaCodec encoder,MediaCodec.BufferInfo bufferInfo, int encoderOutputResult, int trackIndex) {
		ByteBuffer encodedData = null;
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			Log.w("trace","Ignoring buffer config flag");
			encoder.releaseOutputBuffer(encoderOutputResult, false);
		} else {
			if(android.os.Build.VERSION.SDK_INT>=21){
				encodedData= ReflectionAPI_21.getOutputBuffer(encoder, encoderOutputResult);
			}else {
				if (encoder == mVideoEncoder) {
					encodedData = mVideoOutputBuffers[encoderOutputResult];
				} else {
					encodedData = mAudioOutputBuffers[encoderOutputResult];
				}
			}
			// Position and limit select exactly the valid bytes the encoder reported.
			encodedData.position(bufferInfo.offset);
			encodedData.limit(bufferInfo.offset + bufferInfo.size);
			// Audio samples are written with the last PCM input time instead of the time the
			// encoder reported.
			if (encoder==mAudioEncoder) {
				bufferInfo.presentationTimeUs = lastEncodedAudioTimeStamp;
			}
			mMuxerWrapper.muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
			encoder.releaseOutputBuffer(encoderOutputResult, false);
		}
	}
	/**
	 * Always returns 0; errors while draining are printed and the release steps still run.
	 */
	public int finishRender() {
		int retCode = 0;
		// Ends any writeAudioTrack loop still waiting on the decoder, before the decoder is released.
		fullStopReceived.set(true);
		// The encoders are told that their input has ended and are drained, so the frames they still
		// hold reach the muxer before it stops.
		try {
			if (mVideoEncoder!=null) {
				mVideoEncoder.signalEndOfInputStream();
				eosSentToVideoEncoder = true;
				drainToEndOfStream(mVideoEncoder, mVideoBufferInfo, mVideoTrackInfo);
			}
			int inputBufferResult;
			// End of stream goes to the audio encoder only when its track was added, as an empty
			// input buffer flagged END_OF_STREAM at the last audio time.
			if (mAudioEncoder!=null && mAudioTrackInfo!=null && mAudioTrackInfo.index>=0
					&& (inputBufferResult=requestInputBufferIndex(mAudioEncoder))>=0) {
				mAudioEncoder.queueInputBuffer(inputBufferResult, 0, 0, lastEncodedAudioTimeStamp, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				eosSentToAudioEncoder = true;
				drainToEndOfStream(mAudioEncoder, mAudioBufferInfo, mAudioTrackInfo);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Encoders and muxer are released before the texture renderer and the input surface.
		releaseEncodersAndMuxer();
		releaseTextureRenderer();

		if (mInputSurface != null) {
			mInputSurface.release();
			mInputSurface = null;
		}
		endTime = System.nanoTime();
		return retCode;
	}


	/**
	 * Writes what the encoder still holds after its end of input, up to its end-of-stream buffer, or
	 * until it has nothing more within a whole wait.
	 */
	private void drainToEndOfStream(MediaCodec encoder, MediaCodec.BufferInfo bufferInfo, MediaMuxerWrapper.TrackInfo trackInfo) {
		// Format or buffer-change codes keep the loop going; only a timed-out wait or the
		// end-of-stream buffer stops it.
		int encoderOutputResult;
		while ((encoderOutputResult=requestOutputBufferIndex(encoder,bufferInfo))!=MediaCodec.INFO_TRY_AGAIN_LATER) {
			if (encoderOutputResult>=0) {
				populateOutputBuffer(encoder,bufferInfo, encoderOutputResult, trackInfo.index);
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					break;
				}
			}
		}
	}

	/**
	 * The track is finished only if it was added; the field is then nulled so a later call does
	 * nothing.
	 */
	private void stopAndReleaseVideoEncoder() {
		if (mVideoEncoder!=null) {
			if(mVideoTrackInfo.index>=0){
				mMuxerWrapper.finishTrack();
			}
			mVideoEncoder.stop();
			mVideoEncoder.release();
			mVideoEncoder = null;
		}
	}
	/**
	 * Also called from writeAudioTrack when audio has no track or output format, so finishRender
	 * then skips audio.
	 */
	private void stopAndReleaseAudioEncoder() {
		if (mAudioEncoder!=null) {
			if(mAudioTrackInfo.index>=0){
				mMuxerWrapper.finishTrack();
			}
			mAudioEncoder.stop();
			mAudioEncoder.release();
			mAudioEncoder=null;
		}
	}
	/**
	 * The muxer is stopped while holding its sync lock, then dropped.
	 */
	private void releaseEncodersAndMuxer() {
		stopAndReleaseEncoders();
		if (mMuxerWrapper!=null) {
			synchronized (mMuxerWrapper.sync) {
				mMuxerWrapper.stop();
				mMuxerWrapper = null;
			}
		}
	}

	private void stopAndReleaseEncoders() {
		stopAndReleaseVideoEncoder();
		stopAndReleaseAudioEncoder();
		stopAndReleaseDecoder();
	}
	
	/**
	 * Nulling the decoder makes writeAudioTrack return at once afterwards.
	 */
	private void stopAndReleaseDecoder() {
		if (mCodecDecoder!=null) {
			mCodecDecoder.releaseDecoder();
			mCodecDecoder = null;
		}
	}
	/**
	 * Each member is nulled after release so a second call does nothing.
	 */
	private void releaseTextureRenderer() {
		if (mTexRenderer!=null) {
			mTexRenderer.tearDown();
			mTexRenderer = null;
		}
		if (mEffect!=null) {
			mEffect.release();
			mEffect=null;
		}
		if (mEffectContext!=null) {
			mEffectContext.release();
			mEffectContext=null;
		}
	}
	/**
	 * Has the same four methods, with the same arguments, as MediaCodec.Callback.
	 */
	public interface ReflectedCallback{
		public void onInputBufferAvailable(MediaCodec codec,int index);
		public void onError(MediaCodec codec,Exception e);
		public void onOutputFormatChanged(MediaCodec codec,MediaFormat format);
		public void onOutputBufferAvailable(MediaCodec codec,int index,MediaCodec.BufferInfo info);
	}
	/**
	 * The toast is shown only when an audio file was chosen and a project view exists, and it is
	 * posted to that view's UI thread. mAudioEncoder is always nulled, so writeAudioTrack and
	 * finishRender then skip audio; doRelease also stops and releases it first.
	 */
	private void invalidAudioWarning(boolean doRelease){
		if(mAudioFile!=null && ProjectView.getProjectView()!=null){
			try{
				ProjectView.getProjectView().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GeneralUtils.createCenteredToast(ProjectView.getProjectView(),"Audio couldn't be added, try switching from the awesome render mode", Toast.LENGTH_LONG);
					}
				});
			}catch (Exception e){
				e.printStackTrace();
			}

		}
		Log.d("trace","Audio couldn't be added");
		if(doRelease && mAudioEncoder!=null){
			//Try stopping the encoder
			mAudioEncoder.stop();
			mAudioEncoder.release();
		}
		mAudioEncoder=null;
	}
}
