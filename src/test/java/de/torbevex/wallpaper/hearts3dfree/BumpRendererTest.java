/*
 * Starts the engine on a 1080x1920 surface, with RecordingGLES20 catching uniforms. The tests
 * change preferences, tap, tilt and advance the clock, then check the light's position and colour,
 * the layer shifts and the sensor listeners. Each action waits for two swapped frames, so at least
 * one whole frame is drawn after the change, since a frame already under way may have read the old
 * state. ShadowSystemClock drives the uptime that the renderer measures its 90 seconds with.
 */
package de.torbevex.wallpaper.hearts3dfree;

import static de.torbevex.wallpaper.hearts3dfree.WallpaperStart.awaitFrames;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService.Engine;

import com.google.android.gles_jni.EGLImpl;

import de.torbevex.wallpaper.hearts3dfree.gpu.EglStandInRunner;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The picture as the wallpaper's engine draws it, read from what reaches GL. */
@RunWith(EglStandInRunner.class)
@Config(shadows = RecordingGLES20.class)
public class BumpRendererTest {

	/**
	 * The aspect ratio the renderer computes for this surface, 0.5625; it scales every expected x.
	 */
	private static final float ASPECT = 1080f / 1920f;
	private static final float DELTA = 1e-4f;

	private SharedPreferences prefs;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	private Engine engine;

	@Before
	public void setUp() {
		EGLImpl.reset();
		WallpaperGL20 service = Robolectric.setupService(WallpaperGL20.class);
		prefs = service.getSharedPreferences(WallpaperGL20.SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		sensors = shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE));
		// The shadowed manager has no accelerometer until one is added, and without it the
		// renderer could not register.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		engine = service.onCreateEngine();
		WallpaperStart.show(engine, new WallpaperStart.Holder(), 1080, 1920);
	}

	@After
	public void tearDown() {
		engine.onDestroy();
	}

	private void set(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
		awaitFrames(2);
	}

	private void tap(int x, int y) {
		engine.onCommand(WallpaperManager.COMMAND_TAP, x, y, 0, null, false);
		awaitFrames(2);
	}

	private void tilt(float x, float y) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, y, 7f }).build());
		awaitFrames(2);
	}

	private static void assertLight(float x, float y) {
		assertArrayEquals(new float[] { x, y, 0.6f }, RecordingGLES20.uniform("uLightPos"), DELTA);
	}

	private static void assertLightColor(float r, float g, float b) {
		assertArrayEquals(new float[] { r, g, b }, RecordingGLES20.uniform("uLightColor"), DELTA);
	}

	/** x of the front (hearts) and back (stars) layers' translation, read while hidden. */
	private float[] layerShifts(float offsetX) {
		engine.onOffsetsChanged(offsetX, 0f, 0.25f, 0f, 0, 0);
		awaitFrames(2);
		// Hiding stops the drawing, so neither recorded matrix changes while it is read. The front
		// layer is drawn last, so its model matrix is the latest value and the back layer's is the
		// previous one. Element 12 is the x translation.
		engine.onVisibilityChanged(false);
		float[] shifts = { RecordingGLES20.uniform("uModelMatrix")[12],
				RecordingGLES20.previousUniform("uModelMatrix")[12] };
		engine.onVisibilityChanged(true);
		return shifts;
	}

	@Test
	public void offsetPansTheFrontLayerFurtherThanTheBack() {
		float[] left = layerShifts(0f);
		float[] right = layerShifts(1f);
		// Offset 0 shifts the front layer right by 0.5 * mAspect and the back layer by 0.25 *
		// mAspect; offset 1 gives the negatives.
		assertEquals(0.5f * ASPECT, left[0], DELTA);
		assertEquals(-0.5f * ASPECT, right[0], DELTA);
		assertEquals(0.25f * ASPECT, left[1], DELTA);
		assertEquals(-0.25f * ASPECT, right[1], DELTA);
	}

	@Test
	public void tapMovesTheLightOnlyWhenTouchSensitiveAndNotSensorDriven() {
		awaitFrames(1);
		// The light starts at the scene's centre.
		assertLight(0f, 0f);
		tap(810, 480);
		// 810 of 1080 and 480 of 1920 map to x = 0.5 * mAspect and y = 0.5.
		assertLight(0.5f * ASPECT, 0.5f);

		set("touchSensitive", false);
		// This tap would move the light to -0.5 * mAspect, -0.5, so an unchanged light shows the
		// tap was ignored.
		tap(270, 1440);
		assertLight(0.5f * ASPECT, 0.5f);

		set("touchSensitive", true);
		set("accelerometerDriven", true);
		tap(270, 1440);
		assertLight(0.5f * ASPECT, 0.5f);
	}

	@Test
	public void aDesiredSizeLeavesTheSurfaceSizeDrawn() {
		// A doubled desired width leaves the size the renderer maps taps with unchanged, so the
		// same tap lands on the same point.
		engine.onDesiredSizeChanged(2 * 1080, 1920);
		tap(810, 480);
		assertLight(0.5f * ASPECT, 0.5f);
	}

	@Test
	public void lightColourIsTheStoredHueAndCyclesWhenAnimated() {
		prefs.edit().putInt("lightcol", 120).commit();
		awaitFrames(2);
		// Hue 120 at full saturation and value is pure green.
		assertLightColor(0f, 1f, 0f);

		set("animateLight", true);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		awaitFrames(2);
		// Five seconds at 36 degrees per second move the hue from 120 to 300, which is magenta.
		assertLightColor(1f, 0f, 1f);

		// the g-sensor steer takes the light over, and the colour stays
		set("accelerometerDriven", true);
		assertLightColor(0f, 1f, 0f);
	}

	@Test
	public void tiltSteersTheLightInThe3dMode() {
		tilt(-SensorManager.GRAVITY_EARTH / 2, 0f);
		// With the 3d mode off no listener is registered, so the event has no effect.
		assertTrue(sensors.getListeners().isEmpty());
		assertLight(0f, 0f);

		set("accelerometerDriven", true);
		assertEquals(1, sensors.getListeners().size());
		tilt(-SensorManager.GRAVITY_EARTH / 2, SensorManager.GRAVITY_EARTH / 2);
		// An x reading of -4.9 gives 0.5 * mAspect, and a y reading of 4.9 gives -0.5.
		assertLight(0.5f * ASPECT, -0.5f);
	}

	@Test
	public void after90SecondsAnimationAndUnboughtSensorSteerStop() {
		prefs.edit().putInt("lightcol", 120).putBoolean("animateLight", true).commit();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(85));
		awaitFrames(2);
		// After 85 seconds the hue is (120 + 3060) % 360 = 300.
		assertLightColor(1f, 0f, 1f);
		set("accelerometerDriven", true);
		assertEquals(1, sensors.getListeners().size());

		ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
		awaitFrames(2);
		// At 91 seconds, past the limit and not bought, the next frame unregisters the listener.
		assertTrue(sensors.getListeners().isEmpty());
		tilt(-SensorManager.GRAVITY_EARTH, 0f);
		assertLight(0f, 0f);
		set("accelerometerDriven", false);
		// Past 90 seconds, leaving the 3d mode does not restart the animation, so the stored green
		// shows.
		assertLightColor(0f, 1f, 0f);
	}

	@Test
	public void after90SecondsABoughtSensorSteerGoesOn() {
		prefs.edit().putInt(PrefActivity.PURCHASE_STATE_PREF_NAME,
				PrefActivity.PURCHASE_STATE_PURCHASED).commit();
		set("accelerometerDriven", true);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(91));
		awaitFrames(2);
		assertEquals(1, sensors.getListeners().size());
		tilt(-SensorManager.GRAVITY_EARTH, 0f);
		// A full -g reading on x clamps to 1, which puts the light at the right edge, x = mAspect.
		assertLight(ASPECT, 0f);
	}
}
