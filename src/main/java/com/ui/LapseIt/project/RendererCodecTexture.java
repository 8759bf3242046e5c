/*
 * Draws one bitmap as a full-screen textured quad on whatever GLES20 surface is current,
 * optionally passing it through an android.media.effect Effect first. init must run first, on the
 * thread that owns the GL context: it builds the shader program, looks up its sampler and
 * attribute handles, fills the two vertex buffers and reserves two texture names. For each frame,
 * loadTexture returns the texture id that renderTexture then draws, and updateViewSize sets the
 * viewport renderTexture uses. tearDown frees the textures and the program, so init is needed
 * again afterwards.
 */
package com.ui.LapseIt.project;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.effect.Effect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a bitmap over the whole current GLES20 surface (the encoder's input surface when
 * rendering), optionally through a media effect.
 */
@TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class RendererCodecTexture {

	/**
	 * Passes each corner through unchanged as a clip-space position, so the quad's corners are the
	 * viewport's corners, and hands its texture coordinate on to the fragment stage.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec4 a_position;\n" +
			"attribute vec2 a_texcoord;\n" +
			"varying vec2 v_texcoord;\n" +
			"void main() {\n" +
			"  gl_Position = a_position;\n" +
			"  v_texcoord = a_texcoord;\n" +
			"}\n";

	/**
	 * Samples the bound texture with no colour change; renderTexture points the sampler at unit 0.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D tex_sampler;\n" +
			"varying vec2 v_texcoord;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n" +
			"}\n";

	// A quad over the whole viewport, drawn as a triangle strip
	private static final float[] POS_VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
	// The bitmap's first row is uploaded at t=0, so the top of the quad takes t=0
	private static final float[] TEX_VERTICES = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

	/**
	 * The uniform and attribute handles below belong to this program only, so they are looked up
	 * again whenever init rebuilds it.
	 */
	private int mProgram;
	private int mTexSamplerHandle, mTexCoordHandle, mPosCoordHandle;
	private FloatBuffer mTexVertices, mPosVertices;
	/**
	 * Both stay 0 until updateViewSize is called, and glViewport then has no area to draw into, so
	 * call it before the first renderTexture.
	 */
	private int mViewWidth, mViewHeight;
	// [0] holds the bitmap, [1] what the effect makes of it
	private int[] mTextures = new int[2];

	public void init() {
		mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		mTexSamplerHandle = GLES20.glGetUniformLocation(mProgram, "tex_sampler");
		mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_texcoord");
		mPosCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_position");
		mTexVertices = asFloatBuffer(TEX_VERTICES);
		mPosVertices = asFloatBuffer(POS_VERTICES);
		// This only reserves names: [0] gets its storage on the first loadTexture upload, and
		// Effect.apply writes into [1].
		GLES20.glGenTextures(2, mTextures, 0);
	}

	public void updateViewSize(int width, int height) {
		mViewWidth = width;
		mViewHeight = height;
	}

	/**
	 * Uploads the bitmap into a texture and, with an effect, applies it into the second texture.
	 * Returns the texture to draw.
	 */
	public int loadTexture(Bitmap bitmap, Effect effect, boolean shouldRecycle) {
		// Read before the upload because the bitmap may be recycled below, and effect.apply still
		// needs the size.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
		// Uploads with the bitmap's own size and format, reallocating the texture, so bitmaps of
		// different sizes can follow one another.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// Applies to the texture bound just above; linear filtering with clamp-to-edge and no
		// mipmaps also keeps non-power-of-two sizes usable under GLES 2.0.
		setTextureParameters();
		// The pixels now live in GL memory, so the caller may let the bitmap be recycled here.
		if (shouldRecycle) {
			bitmap.recycle();
		}
		if (effect == null) {
			return mTextures[0];
		}
		// The effect reads texture [0] at the bitmap's width and height and writes its output into
		// [1].
		effect.apply(mTextures[0], width, height, mTextures[1]);
		return mTextures[1];
	}

	public void renderTexture(int texId) {
		// Draws to the default framebuffer, the current surface, rather than any framebuffer a
		// previous call left bound.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glUseProgram(mProgram);
		checkGlError("glUseProgram");
		GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
		GLES20.glDisable(GLES20.GL_BLEND);

		// Each vertex takes two tightly packed floats (stride 0); both buffers start at position
		// 0, as asFloatBuffer leaves them.
		GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexVertices);
		GLES20.glEnableVertexAttribArray(mTexCoordHandle);
		GLES20.glVertexAttribPointer(mPosCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mPosVertices);
		GLES20.glEnableVertexAttribArray(mPosCoordHandle);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
		// Points the sampler at unit 0, the unit just activated and bound.
		GLES20.glUniform1i(mTexSamplerHandle, 0);

		// Clears the whole surface to opaque black, including any part outside the viewport.
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// The four vertices form two triangles, (-1,-1),(1,-1),(-1,1) and (1,-1),(-1,1),(1,1),
		// which together cover the viewport.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		checkGlError("glDrawArrays");
	}

	/**
	 * Needs the same GL context to still be current.
	 */
	public void tearDown() {
		GLES20.glDeleteTextures(2, mTextures, 0);
		GLES20.glDeleteProgram(mProgram);
	}

	private static void setTextureParameters() {
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	private static FloatBuffer asFloatBuffer(float[] values) {
		// Four bytes per float in native order, in direct memory that GL can read; the eight
		// floats of a quad take 32 bytes.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Rewinds to 0 so that glVertexAttribPointer reads from the first value.
		buffer.put(values).position(0);
		return buffer;
	}

	private static int loadShader(int shaderType, String source) {
		int shader = GLES20.glCreateShader(shaderType);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// A failed compile deletes the shader and throws with its log, so createProgram and init
		// fail too.
		if (compiled[0] == 0) {
			String info = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("Could not compile shader " + shaderType + ": " + info);
		}
		return shader;
	}

	private static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, pixelShader);
		GLES20.glLinkProgram(program);
		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		// On a failed link, the program is deleted and the exception carries the link log.
		if (linkStatus[0] != GLES20.GL_TRUE) {
			String info = GLES20.glGetProgramInfoLog(program);
			GLES20.glDeleteProgram(program);
			throw new RuntimeException("Could not link program: " + info);
		}
		return program;
	}

	/**
	 * Logs only the first queued error, and drawing carries on.
	 */
	private static void checkGlError(String op) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			Log.e("trace", op + ": glError " + error);
		}
	}
}
