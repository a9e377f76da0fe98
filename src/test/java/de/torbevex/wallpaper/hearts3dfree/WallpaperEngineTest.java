/*
 * Runs the wallpaper engine's life cycle and checks it against EGLImpl's counts of swapped frames,
 * live contexts and live surfaces. It covers steady drawing, the plain engine used when no ES 2.0
 * config exists, no swaps while hidden, and the surface being freed while the context lives on. It
 * then checks that thread and context are both gone after onDestroy, and tests EGLHelper's exact
 * matching.
 */
package de.torbevex.wallpaper.hearts3dfree;

import static de.torbevex.wallpaper.hearts3dfree.WallpaperStart.awaitFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.service.wallpaper.WallpaperService.Engine;

import com.google.android.gles_jni.EGLImpl;

import de.torbevex.wallpaper.hearts3dfree.gpu.EglStandInRunner;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(EglStandInRunner.class)
public class WallpaperEngineTest {

	private WallpaperGL20 service;
	private final WallpaperStart.Holder holder = new WallpaperStart.Holder();

	@Before
	public void setUp() {
		EGLImpl.reset();
		service = Robolectric.setupService(WallpaperGL20.class);
	}

	private Engine startEngine() {
		Engine engine = service.onCreateEngine();
		WallpaperStart.show(engine, holder, 480, 800);
		return engine;
	}

	private static boolean renderThreadAlive() {
		// Searches every live thread for one of the engine's RenderThread class.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(
				t -> t instanceof WallpaperGL20.WallpaperEngineGL20.RenderThread);
	}

	@Test
	public void engineDrawsFrameAfterFrame() {
		Engine engine = startEngine();
		awaitFrames(3);
		assertTrue(engine instanceof WallpaperGL20.WallpaperEngineGL20);
		assertEquals(1, EGLImpl.getLiveContextCount());
		assertEquals(1, EGLImpl.getLiveSurfaceCount());
		engine.onDestroy();
	}

	@Test
	public void withoutGLES20ConfigToastAndPlainEngine() {
		// With no ES 2.0 config, onCreateEngine shows a toast and returns a plain Engine; no
		// render thread starts and nothing is swapped.
		EGLImpl.setOffersGLES20(false);
		Engine engine = service.onCreateEngine();
		assertFalse(engine instanceof WallpaperGL20.WallpaperEngineGL20);
		assertEquals("Sorry OpenGL ES 2.0 via SDK is not supported on your Device",
				ShadowToast.getTextOfLatestToast());
		assertFalse(renderThreadAlive());
		assertEquals(0, EGLImpl.getSwapCount());
	}

	@Test
	public void hideShowDestroyEndWithThreadGoneAndContextReleased() throws Exception {
		Engine engine = startEngine();
		awaitFrames(2);
		engine.onVisibilityChanged(false);
		int swapsWhenHidden = EGLImpl.getSwapCount();
		// For 200 ms a hidden engine must not swap a single frame.
		Thread.sleep(200);
		assertEquals(swapsWhenHidden, EGLImpl.getSwapCount());

		engine.onVisibilityChanged(true);
		awaitFrames(2);
		engine.onSurfaceDestroyed(holder);
		assertEquals(0, EGLImpl.getLiveSurfaceCount());
		// Destroying the surface frees only the EGL surface; the context stays.
		assertEquals(1, EGLImpl.getLiveContextCount());

		engine.onDestroy();
		assertFalse(renderThreadAlive());
		// By the time onDestroy returns, the thread has ended and the context is released.
		assertEquals(0, EGLImpl.getLiveContextCount());
	}

	@Test
	public void eglHelperPicksTheExactFormatOrThrows() {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		// 8-8-8-8 also meets 4-4-4-4's minimums, yet only the exact config is taken
		EGLConfig config = EGLHelper.chooseEGLConfig(egl, display, 4, 4, 4, 4, true, false);
		int[] value = new int[1];
		egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value);
		assertEquals(4, value[0]);
		egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, value);
		assertEquals(4, value[0]);
		try {
			// No config offers 6-bit channels, so the search ends in the RuntimeException.
			EGLHelper.chooseEGLConfig(egl, display, 6, 6, 6, 0, true, false);
			fail("no 6-6-6 config exists");
		} catch (RuntimeException expected) {
		}
	}
}
