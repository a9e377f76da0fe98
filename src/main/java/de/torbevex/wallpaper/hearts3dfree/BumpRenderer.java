/*
 * Renders two full-width textured quads each frame, stars behind and hearts in front. Each quad
 * samples a colour map on texture unit 0 and a normal map on unit 1, and is lit by a point light
 * whose position and colour reach the shader as uniforms. onSurfaceCreated builds the program and
 * textures, onSurfaceChanged sets the orthographic projection, and onDrawFrame reads the shared
 * preferences every frame to pick the light colour and to decide whether the accelerometer
 * listener stays registered. The light position is shared state: onTouch and onSensorChanged write
 * it, and onDrawFrame reads it.
 */
package de.torbevex.wallpaper.hearts3dfree;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Scanner;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;

/**
 * Draws the star layer and the hearts in front of it, bump-mapped and lit by one point light.
 * Called on the render thread only; the sensor callbacks come on the main thread.
 */
public class BumpRenderer implements SensorEventListener {

	// Free version: light colour animation and g-sensor steer run this long
	private static final long DEMO_MILLIS = 90 * 1000;
	/**
	 * At 36 degrees per second the hue goes once round the colour wheel every 10 seconds, so after
	 * 5 seconds a stored hue of 120 becomes 300.
	 */
	private static final float HUE_DEGREES_PER_SECOND = 36f;

	/**
	 * Sent as the z of uLightPos, the one part of the light position that touch and tilt never
	 * change.
	 */
	private static final float LIGHT_HEIGHT = 0.6f;
	private static final float AMBIENT = 0.2f;
	// How far each layer reaches past the screen's sides, in screen widths; the front one pans
	// further
	private static final float BACK_PARALLAX = 0.25f;
	private static final float FRONT_PARALLAX = 0.5f;

	// x, y, u, v of a quad from -1 to 1, as a triangle strip
	private static final float[] QUAD = { -1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f,
			1f, 1f, 1f, 0f };
	/**
	 * drawLayer reads these in pairs. Entries 0 and 1 are the back layer's colour and normal maps,
	 * and 2 and 3 are the front layer's, so the order must match the firstTexture values passed to
	 * drawLayer.
	 */
	private static final int[] TEXTURE_IDS = { R.raw.r32, R.raw.star_n2, R.raw.r3, R.raw.r3n };

	private final Resources mResources;
	private final AssetManager mAssets;
	private final SensorManager mSensorManager;
	private final SharedPreferences mPrefs;
	/**
	 * Taken at construction, so the 90-second limit counts from when this renderer was made.
	 */
	private final long mStartTime;

	/**
	 * A direct buffer in native byte order, as glVertexAttribPointer needs for reading vertex
	 * data.
	 */
	private final FloatBuffer mQuad;
	private final int[] mTextures = new int[TEXTURE_IDS.length];
	private final float[] mProjection = new float[16];
	/**
	 * Rebuilt for each layer; mMVP is the projection times this matrix.
	 */
	private final float[] mModel = new float[16];
	private final float[] mMVP = new float[16];
	/**
	 * Hue, saturation and value; only the hue ever changes, so the light is always fully saturated
	 * and at full brightness.
	 */
	private final float[] mHsv = { 0f, 1f, 1f };
	private int mProgram;
	private int maPosition, maTexCoord, muMVPMatrix, muModelMatrix, muTiles;
	private int muColorMap, muNormalMap, muLightPos, muLightColor, muAmbient;

	/**
	 * These start at 1 so that onTouch divides by a non-zero size even before onSurfaceChanged has
	 * run.
	 */
	private int mWidth = 1, mHeight = 1;
	private float mAspect = 1f;
	/**
	 * 0.5 is the middle home screen, where drawLayer's sideways shift is zero.
	 */
	private float mOffsetX = 0.5f;
	// The light in scene coordinates: y from -1 to 1, x from -mAspect to mAspect
	private volatile float mLightX, mLightY;
	/**
	 * Lets setSensorListening, which runs every frame, register or unregister only when the wanted
	 * state changes.
	 */
	private boolean mSensorRegistered;

	public BumpRenderer(Resources resources, AssetManager assets,
			SensorManager sensorManager, Context context) {
		mResources = resources;
		mAssets = assets;
		mSensorManager = sensorManager;
		mPrefs = context.getSharedPreferences(WallpaperGL20.SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		mStartTime = SystemClock.uptimeMillis();
		// Four bytes per float. position(0) follows put because put leaves the position at the
		// end, and GL reads from the position.
		mQuad = ByteBuffer.allocateDirect(QUAD.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		mQuad.put(QUAD).position(0);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram,
				loadShader(GLES20.GL_VERTEX_SHADER, "shaders/bump.vert"));
		GLES20.glAttachShader(mProgram,
				loadShader(GLES20.GL_FRAGMENT_SHADER, "shaders/bump.frag"));
		GLES20.glLinkProgram(mProgram);
		int[] status = new int[1];
		GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
		// A failed link throws with GL's link log rather than drawing with a program that cannot
		// run.
		if (status[0] != GLES20.GL_TRUE) {
			throw new RuntimeException("link failed: "
					+ GLES20.glGetProgramInfoLog(mProgram));
		}
		// Looked up once per program. A name the linked shader lacks gives -1, and GL ignores
		// uniform calls at -1.
		maPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
		maTexCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
		muMVPMatrix = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		muModelMatrix = GLES20.glGetUniformLocation(mProgram, "uModelMatrix");
		muTiles = GLES20.glGetUniformLocation(mProgram, "uTiles");
		muColorMap = GLES20.glGetUniformLocation(mProgram, "uColorMap");
		muNormalMap = GLES20.glGetUniformLocation(mProgram, "uNormalMap");
		muLightPos = GLES20.glGetUniformLocation(mProgram, "uLightPos");
		muLightColor = GLES20.glGetUniformLocation(mProgram, "uLightColor");
		muAmbient = GLES20.glGetUniformLocation(mProgram, "uAmbient");

		// Each texture repeats in both directions, because drawLayer's tile counts go past 1, for
		// example 1.40625 across the back layer on 1080x1920.
		GLES20.glGenTextures(mTextures.length, mTextures, 0);
		for (int i = 0; i < mTextures.length; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
			Bitmap bitmap = BitmapFactory.decodeResource(mResources, TEXTURE_IDS[i]);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			// texImage2D has copied the pixels into GL, so the bitmap can be freed at once.
			bitmap.recycle();
		}

		GLES20.glClearColor(0f, 0f, 0f, 1f);
		// Alpha blending lets the back layer show through the transparent parts of the front
		// layer, which is drawn second.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		mWidth = width;
		mHeight = height;
		// For 1080x1920, mAspect is 0.5625, so the scene spans -0.5625 to 0.5625 across and -1 to
		// 1 up, with equal units on both axes.
		mAspect = (float) width / height;
		Matrix.orthoM(mProjection, 0, -mAspect, mAspect, -1f, 1f, -1f, 1f);
	}

	/**
	 * x is the home-screen offset, 0 at the leftmost screen and 1 at the rightmost.
	 */
	public void onOffsetXChanged(float x) {
		mOffsetX = x;
	}

	public void onTouch(int x, int y) {
		if (mPrefs.getBoolean("touchSensitive", true)
				&& !mPrefs.getBoolean("accelerometerDriven", false)) {
			// Maps the touch to scene coordinates, flipping y because screen y grows downward. On
			// 1080x1920, a tap at 810,480 gives x = (1.5 - 1) * 0.5625 = 0.28125 and y = 1 - 0.5 =
			// 0.5.
			mLightX = (2f * x / mWidth - 1f) * mAspect;
			mLightY = 1f - 2f * y / mHeight;
		}
	}

	public void onDrawFrame(GL10 gl) {
		long elapsed = SystemClock.uptimeMillis() - mStartTime;
		boolean demoOver = elapsed > DEMO_MILLIS;
		boolean accelerometerDriven = mPrefs.getBoolean("accelerometerDriven", false);
		// The listener stays registered while the 3d mode is on and either the 90 seconds have not
		// passed or the purchase state is PURCHASED. Removing it freezes the light where the last
		// event left it.
		setSensorListening(accelerometerDriven
				&& (!demoOver || mPrefs.getInt(PrefActivity.PURCHASE_STATE_PREF_NAME, -1)
						== PrefActivity.PURCHASE_STATE_PURCHASED));

		// The hue is reloaded every frame, so the animation comes from elapsed time rather than
		// adding up frame by frame. After 85 seconds, 120 + 3060 = 3180, and % 360 gives 300. The
		// animation runs only outside the 3d mode and within the 90 seconds; otherwise the stored
		// hue shows.
		mHsv[0] = mPrefs.getInt("lightcol", 0);
		if (!accelerometerDriven && !demoOver && mPrefs.getBoolean("animateLight", false)) {
			mHsv[0] = (mHsv[0] + elapsed * HUE_DEGREES_PER_SECOND / 1000f) % 360f;
		}
		int color = Color.HSVToColor(mHsv);

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(mProgram);
		GLES20.glUniform3f(muLightPos, mLightX, mLightY, LIGHT_HEIGHT);
		GLES20.glUniform3f(muLightColor, Color.red(color) / 255f,
				Color.green(color) / 255f, Color.blue(color) / 255f);
		GLES20.glUniform1f(muAmbient, AMBIENT);
		// The colour map samples unit 0 and the normal map unit 1, the units drawLayer binds its
		// pair to.
		GLES20.glUniform1i(muColorMap, 0);
		GLES20.glUniform1i(muNormalMap, 1);

		// Both attributes read one interleaved buffer with a 16-byte stride, four floats per
		// vertex. Moving the position before each pointer call starts positions at float 0 and
		// texture coordinates at float 2.
		mQuad.position(0);
		GLES20.glVertexAttribPointer(maPosition, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		GLES20.glEnableVertexAttribArray(maPosition);
		mQuad.position(2);
		GLES20.glVertexAttribPointer(maTexCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		GLES20.glEnableVertexAttribArray(maTexCoord);

		// stars behind, a tile a scene unit; hearts in front, a tile the screen's height
		drawLayer(0, BACK_PARALLAX, 1f);
		// Drawn after the star layer so that blending puts the hearts on top.
		drawLayer(2, FRONT_PARALLAX, 2f);
	}

	private void drawLayer(int firstTexture, float parallax, float tileSize) {
		// Widens the quad past each screen edge by mAspect * parallax. On 1080x1920 the back
		// layer's half width is 0.5625 * 1.25 = 0.703125.
		float halfWidth = mAspect * (1f + parallax);
		Matrix.setIdentityM(mModel, 0);
		// At offset 0 the shift is +mAspect * parallax, which lines the quad's left edge up with
		// the screen's left edge. At offset 1 the shift is negative and the right edges line up,
		// so no offset shows past a layer's edge. translateM then scaleM scales the quad first and
		// translates it second, which leaves the shift in element 12.
		Matrix.translateM(mModel, 0, (1f - 2f * mOffsetX) * mAspect * parallax, 0f, 0f);
		Matrix.scaleM(mModel, 0, halfWidth, 1f, 1f);
		Matrix.multiplyMM(mMVP, 0, mProjection, 0, mModel, 0);
		GLES20.glUniformMatrix4fv(muMVPMatrix, 1, false, mMVP, 0);
		GLES20.glUniformMatrix4fv(muModelMatrix, 1, false, mModel, 0);
		// How many tileSize units the quad spans on each axis. For the front layer on 1080x1920
		// that is 2 * 0.84375 / 2 = 0.84375 across and 1 up.
		GLES20.glUniform2f(muTiles, 2f * halfWidth / tileSize, 2f / tileSize);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[firstTexture]);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[firstTexture + 1]);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void setSensorListening(boolean listen) {
		// If there is no accelerometer or registerListener returns false, the flag stays false and
		// the next frame tries again.
		if (listen && !mSensorRegistered) {
			Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorRegistered = accelerometer != null && mSensorManager.registerListener(
					this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		} else if (!listen && mSensorRegistered) {
			mSensorManager.unregisterListener(this);
			mSensorRegistered = false;
		}
	}

	/**
	 * The light goes downhill: tilting an edge down moves it towards that edge.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Dividing by standard gravity makes a reading of g equal to 1, and clamping keeps the
		// light inside the scene. An x reading of -4.9 gives 0.5 * mAspect, and a y reading of 4.9
		// gives -0.5.
		mLightX = clamp(-event.values[0] / SensorManager.GRAVITY_EARTH) * mAspect;
		mLightY = clamp(-event.values[1] / SensorManager.GRAVITY_EARTH);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private static float clamp(float value) {
		return Math.max(-1f, Math.min(1f, value));
	}

	private int loadShader(int type, String asset) {
		String source;
		// The \\A delimiter makes next() return the whole asset as one token. An empty asset has
		// no token, so next() throws NoSuchElementException. The stream and scanner are closed on
		// every path.
		try (InputStream in = mAssets.open(asset); Scanner scanner = new Scanner(in, "UTF-8")) {
			source = scanner.useDelimiter("\\A").next();
		} catch (IOException e) {
			throw new RuntimeException("cannot read " + asset, e);
		}
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		// The message names the asset and carries GL's compile log.
		if (status[0] != GLES20.GL_TRUE) {
			throw new RuntimeException(asset + ": " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}
}
