/*
 * Turns frames from a video decoder into JPEG frames of the project being imported. The decoder
 * draws into getSurface, and its SurfaceTexture signals each new frame through onFrameAvailable.
 * awaitNewImage waits for that signal and latches the frame into an external texture, drawImage
 * renders it into an offscreen pbuffer through a small shader program, and saveFrame reads the
 * pixels back, rotates them and writes them out. The constructor sets up EGL before any GL object
 * because every GL call needs a current context. Each frame then takes the calls await, draw and
 * save in that order, and release frees everything.
 */
package ui.utils.codec;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.ui.LapseIt.LapseItApplication;
import com.ui.LapseIt.list.ListView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The surface a video decoder renders into. Each decoded frame is drawn through an external
 * texture into an offscreen EGL pbuffer of the video's size, read back and saved as a JPEG frame
 * of the project being imported (ListView.IMPORT_URI). All calls come from the decoding thread,
 * which holds the EGL context.
 */
@TargetApi(17)
public class MediaCodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
	/**
	 * Positions pass through uMVPMatrix, which setupRender leaves as the identity. Texture
	 * coordinates pass through uSTMatrix, the SurfaceTexture's transform that drawImage loads for
	 * each frame.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uSTMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"  gl_Position = uMVPMatrix * aPosition;\n" +
			"  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
			"}\n";
	/**
	 * Samples the decoder's frame through a samplerExternalOES, which needs the
	 * GL_OES_EGL_image_external extension required in the first line; an ordinary sampler2D cannot
	 * read an external texture.
	 */
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";
	// x, y, z, u, v of a strip covering the viewport
	private static final float[] VERTICES = {
			-1f, -1f, 0f, 0f, 0f,
			1f, -1f, 0f, 1f, 0f,
			-1f, 1f, 0f, 0f, 1f,
			1f, 1f, 0f, 1f, 1f};
	/**
	 * Bytes from one vertex to the next: five floats (x, y, z, u, v) of four bytes each, 20 in
	 * all.
	 */
	private static final int STRIDE = 5 * 4;
	/**
	 * How long awaitNewImage waits for onFrameAvailable before throwing, in milliseconds.
	 */
	private static final long FRAME_TIMEOUT_MS = 2500;

	/**
	 * Size of the pbuffer, the viewport and the read-back, all taken from the constructor's
	 * arguments.
	 */
	private int mWidth;
	private int mHeight;

	private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

	/**
	 * Receives the decoder's output through mSurface and feeds it to the texture named mTextureId.
	 */
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;

	/**
	 * Looked up once in setupRender and reused by every drawImage call.
	 */
	private int mProgram;
	private int mTextureId;
	private int maPositionHandle;
	private int maTextureHandle;
	private int muMVPMatrixHandle;
	private int muSTMatrixHandle;
	private FloatBuffer mVertices;
	private float[] mMVPMatrix = new float[16];
	/**
	 * Texture transform of the current frame, refilled by drawImage from the SurfaceTexture and
	 * flipped there when invert is set.
	 */
	private float[] mSTMatrix = new float[16];
	/**
	 * Direct buffer of width × height × 4 bytes, one RGBA pixel each; at 1280×720 that is
	 * 3,686,400 bytes, reused for every frame.
	 */
	private ByteBuffer mPixelBuf;

	/**
	 * Shared between the thread that delivers onFrameAvailable and the decoding thread in
	 * awaitNewImage; mFrameAvailable is only read or written while holding this lock.
	 */
	private final Object mFrameSyncObject = new Object();
	private boolean mFrameAvailable;

	public MediaCodecOutputSurface(int width, int height) {
		mWidth = width;
		mHeight = height;

		// eglSetup leaves the context current, and setupRender's GL calls rely on that; in the
		// other order they would run with no context.
		eglSetup();
		setupRender();

		// The texture name made in setupRender has to exist before the SurfaceTexture is built on
		// it.
		mSurfaceTexture = new SurfaceTexture(mTextureId);
		// Without a looper on this thread, frame callbacks arrive on the main thread.
		mSurfaceTexture.setOnFrameAvailableListener(this);
		mSurface = new Surface(mSurfaceTexture);

		mPixelBuf = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
		mPixelBuf.order(ByteOrder.LITTLE_ENDIAN);
	}

	private void eglSetup() {
		mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
			throw new RuntimeException("unable to get EGL14 display");
		}
		int[] version = new int[2];
		if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
			throw new RuntimeException("unable to initialize EGL14");
		}

		// Eight bits per RGBA channel, ES2 rendering and pbuffer surfaces, so the pbuffer matches
		// glReadPixels with GL_RGBA and GL_UNSIGNED_BYTE into mPixelBuf.
		int[] attribList = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
				EGL14.EGL_NONE};
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// eglChooseConfig can succeed and still find no config, so a zero count is treated as a
		// failure too.
		if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
			throw new RuntimeException("unable to find an RGBA8888 pbuffer EGL config");
		}

		int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
		mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
		checkEglError("eglCreateContext");

		// The pbuffer gets the video's size, so one decoded frame fills it pixel for pixel.
		int[] surfaceAttribs = {EGL14.EGL_WIDTH, mWidth, EGL14.EGL_HEIGHT, mHeight, EGL14.EGL_NONE};
		mEGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttribs, 0);
		checkEglError("eglCreatePbufferSurface");

		// The context becomes current on the constructing thread, so the later GL and
		// SurfaceTexture calls have to come from that same thread.
		if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	private void setupRender() {
		// glVertexAttribPointer reads the buffer straight from memory, so it is direct and in
		// native order. position(0) rewinds after the put so that reading starts at the first
		// vertex.
		mVertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mVertices.put(VERTICES).position(0);
		// Both start as the identity; mMVPMatrix stays so and leaves positions unchanged.
		Matrix.setIdentityM(mSTMatrix, 0);
		Matrix.setIdentityM(mMVPMatrix, 0);

		mProgram = createProgram();
		maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		maTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
		muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		muSTMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uSTMatrix");

		// External textures use the GL_TEXTURE_EXTERNAL_OES target rather than GL_TEXTURE_2D, and
		// they clamp to the edge on both axes.
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		mTextureId = textures[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		checkGlError("texture setup");
	}

	/**
	 * On a link failure the info log is read before the program is deleted, and the exception
	 * carries it.
	 */
	private int createProgram() {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		if (linkStatus[0] != GLES20.GL_TRUE) {
			String log = GLES20.glGetProgramInfoLog(program);
			GLES20.glDeleteProgram(program);
			throw new RuntimeException("could not link program: " + log);
		}
		return program;
	}

	private int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// A zero status means the compile failed; the log is taken before the shader is deleted.
		if (compiled[0] == 0) {
			String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("could not compile shader " + type + ": " + log);
		}
		return shader;
	}

	public Surface getSurface() {
		return mSurface;
	}

	/**
	 * Runs on whichever thread delivers SurfaceTexture callbacks. It only marks the frame as ready
	 * and wakes awaitNewImage, leaving all GL work to the decoding thread.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		synchronized (mFrameSyncObject) {
			mFrameAvailable = true;
			mFrameSyncObject.notifyAll();
		}
	}

	/**
	 * Waits for the decoder's next frame and latches it into the texture. Throws when none comes
	 * within FRAME_TIMEOUT_MS.
	 */
	public void awaitNewImage() {
		synchronized (mFrameSyncObject) {
			// If the frame arrived before this call, the flag is already set and no wait happens.
			if (!mFrameAvailable) {
				try {
					// Waits once, for at most FRAME_TIMEOUT_MS; notifyAll in onFrameAvailable ends
					// the wait early.
					mFrameSyncObject.wait(FRAME_TIMEOUT_MS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				if (!mFrameAvailable) {
					throw new RuntimeException("frame wait timed out");
				}
			}
			// Cleared while still holding the lock, so the next call waits for a frame that comes
			// after this one.
			mFrameAvailable = false;
		}
		checkGlError("before updateTexImage");
		// Latches the newest frame into mTextureId on the thread whose context is current. It runs
		// outside the lock, so the callback never waits on GL work.
		mSurfaceTexture.updateTexImage();
	}

	/**
	 * Draws the latched frame into the pbuffer. With invert, the frame is flipped vertically so
	 * that glReadPixels, which reads bottom-up, gives it top-down.
	 */
	public void drawImage(boolean invert) {
		// The matrix is column-major: element 5 scales and element 13 offsets the v coordinate.
		mSurfaceTexture.getTransformMatrix(mSTMatrix);
		if (invert) {
			// Maps v to (1 - t) - s·v instead of s·v + t. With the identity (s = 1, t = 0), v = 0
			// becomes 1 and v = 1 becomes 0, so the frame lands upside down in the pbuffer.
			mSTMatrix[5] = -mSTMatrix[5];
			mSTMatrix[13] = 1.0f - mSTMatrix[13];
		}

		// Clears to opaque black before drawing.
		GLES20.glViewport(0, 0, mWidth, mHeight);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);

		// Both attributes read the same interleaved buffer, 20 bytes per vertex: positions are
		// three floats starting at float 0, and texture coordinates are two floats starting at
		// float 3.
		mVertices.position(0);
		GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, STRIDE, mVertices);
		GLES20.glEnableVertexAttribArray(maPositionHandle);
		mVertices.position(3);
		GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, STRIDE, mVertices);
		GLES20.glEnableVertexAttribArray(maTextureHandle);

		GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);
		GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, mSTMatrix, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		checkGlError("glDrawArrays");
		// Blocks until the draw has finished, so the pbuffer holds the whole frame when saveFrame
		// reads it.
		GLES20.glFinish();
	}

	/**
	 * Reads the drawn frame, turns it by the video's rotation and writes it as a JPEG through the
	 * provider into the project being imported, which adds it to the project's frames. After the
	 * last frame (end) the EGL resources are released.
	 */
	public void saveFrame(MediaCodecDecoder decoder, boolean end) throws IOException {
		OutputStream out = null;
		Bitmap frame = null;
		try {
			// Rewound before glReadPixels fills the buffer and again before the bitmap copy,
			// because each of them starts at the buffer's position.
			mPixelBuf.rewind();
			GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPixelBuf);
			frame = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			mPixelBuf.rewind();
			frame.copyPixelsFromBuffer(mPixelBuf);

			// A turn of 90 or 270 degrees swaps the sides: a 1920×1080 frame becomes 1080×1920.
			// The filtered copy replaces the original, which is recycled at once to free its
			// pixels.
			int rotation = decoder.getVideoRotation();
			if (rotation != 0) {
				android.graphics.Matrix turn = new android.graphics.Matrix();
				turn.postRotate(rotation);
				Bitmap turned = Bitmap.createBitmap(frame, 0, 0, mWidth, mHeight, turn, true);
				frame.recycle();
				frame = turned;
			}

			// A new stream is opened for each frame and closed in the finally block.
			out = LapseItApplication.getContext().getContentResolver().openOutputStream(ListView.IMPORT_URI);
			// compress returns false when the JPEG at quality 90 could not be written, and that is
			// reported as an IOException.
			if (!frame.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
				throw new IOException("diskfull");
			}
		} finally {
			// This cleanup runs whether or not the write succeeded, so when end is set the EGL
			// resources are freed even after a failure.
			if (out != null) {
				out.close();
			}
			if (frame != null) {
				frame.recycle();
			}
			if (end) {
				release();
			}
		}
	}

	public void release() {
		// Unbinds the context before destroying the surface and context, and then resets the
		// fields, so a second call skips this block.
		if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
			EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
			EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(mEGLDisplay);
		}
		mEGLDisplay = EGL14.EGL_NO_DISPLAY;
		mEGLContext = EGL14.EGL_NO_CONTEXT;
		mEGLSurface = EGL14.EGL_NO_SURFACE;
		// Each of the two surfaces is released and dropped, so calling release again leaves it
		// alone.
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		if (mSurfaceTexture != null) {
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}
	}

	private void checkEglError(String op) {
		int error = EGL14.eglGetError();
		if (error != EGL14.EGL_SUCCESS) {
			throw new RuntimeException(op + ": EGL error 0x" + Integer.toHexString(error));
		}
	}

	/**
	 * glGetError returns one queued error per call, and this check reports that one with the
	 * step's name.
	 */
	private void checkGlError(String op) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			throw new RuntimeException(op + ": GL error 0x" + Integer.toHexString(error));
		}
	}
}
