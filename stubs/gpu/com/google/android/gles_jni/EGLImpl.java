/*
 * GPU stand-in: replaces Android's com.google.android.gles_jni.EGLImpl, whose methods are native
 * and cannot be loaded here. EGLContext.getEGL() builds it from the JVM's class path (Robolectric
 * never takes javax.* into its sandbox, so no shadow can reach it), which is why it stands here
 * under Android's name, ahead of android-all. It offers a few OpenGL ES 2.0 configs (5-6-5,
 * 8-8-8-8 and 4-4-4-4, each with a depth buffer), chooses among them by the attributes asked for,
 * hands out display, context and window surface handles and counts eglSwapBuffers. Nothing is
 * drawn. Tests reach its counters through EglStandInRunner.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {

	private static final int EGL_OPENGL_ES2_BIT = 4;
	/** A frame takes as long as on a 60 Hz display. */
	private static final long FRAME_MILLIS = 16;

	private static final Config[] CONFIGS = {
			new Config(5, 6, 5, 0, 16, EGL_OPENGL_ES2_BIT | 1),
			new Config(8, 8, 8, 8, 24, EGL_OPENGL_ES2_BIT | 1),
			new Config(4, 4, 4, 4, 16, EGL_OPENGL_ES2_BIT | 1) };

	private static boolean sOffersGLES20 = true;
	private static long sHandles;
	private static int sLiveContexts;
	private static int sLiveSurfaces;
	private static int sSwaps;

	/** For tests: false makes a device whose configs cannot render OpenGL ES 2.0. */
	public static synchronized void setOffersGLES20(boolean offers) {
		sOffersGLES20 = offers;
	}

	public static synchronized int getSwapCount() {
		return sSwaps;
	}

	public static synchronized int getLiveContextCount() {
		return sLiveContexts;
	}

	public static synchronized int getLiveSurfaceCount() {
		return sLiveSurfaces;
	}

	public static synchronized void reset() {
		sOffersGLES20 = true;
		sLiveContexts = 0;
		sLiveSurfaces = 0;
		sSwaps = 0;
	}

	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		// Ignores nativeDisplay and hands out a new display with handle 1 on every call, where
		// Android's asks the native EGL for the display.
		return new EGLDisplayImpl(1);
	}

	public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		majorMinor[0] = 1;
		majorMinor[1] = 4;
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs,
			int configSize, int[] numConfig) {
		int found = 0;
		// Matches come back in CONFIGS order, so 5-6-5 comes first whenever it qualifies, not
		// sorted the way EGL's chooser sorts them.
		for (Config config : CONFIGS) {
			if (config.matches(attribList)) {
				if (configs != null && found < configSize) {
					configs[found] = config;
				}
				found++;
			}
		}
		numConfig[0] = configs == null ? found : Math.min(found, configSize);
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute,
			int[] value) {
		value[0] = ((Config) config).get(attribute);
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config,
			EGLContext shareContext, int[] attribList) {
		synchronized (EGLImpl.class) {
			sLiveContexts++;
			return new EGLContextImpl(++sHandles);
		}
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		synchronized (EGLImpl.class) {
			// No handle is checked, here or in eglDestroySurface, so destroying the same one twice
			// counts down twice and still returns true, where EGL reports EGL_BAD_CONTEXT or
			// EGL_BAD_SURFACE.
			sLiveContexts--;
		}
		return true;
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config,
			Object nativeWindow, int[] attribList) {
		synchronized (EGLImpl.class) {
			sLiveSurfaces++;
			return new EGLSurfaceImpl(++sHandles);
		}
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		synchronized (EGLImpl.class) {
			sLiveSurfaces--;
		}
		return true;
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read,
			EGLContext context) {
		return true;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		try {
			Thread.sleep(FRAME_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (EGLImpl.class) {
			sSwaps++;
		}
		return true;
	}

	public int eglGetError() {
		// Always EGL_SUCCESS, since no call here records an error as Android's EGL would.
		return EGL_SUCCESS;
	}

	// Not called by the wallpaper
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
		throw new UnsupportedOperationException();
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config,
			int[] attribList) {
		throw new UnsupportedOperationException();
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config,
			Object nativePixmap, int[] attribList) {
		throw new UnsupportedOperationException();
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize,
			int[] numConfig) {
		throw new UnsupportedOperationException();
	}

	public EGLContext eglGetCurrentContext() {
		throw new UnsupportedOperationException();
	}

	public EGLDisplay eglGetCurrentDisplay() {
		throw new UnsupportedOperationException();
	}

	public EGLSurface eglGetCurrentSurface(int readdraw) {
		throw new UnsupportedOperationException();
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute,
			int[] value) {
		throw new UnsupportedOperationException();
	}

	public String eglQueryString(EGLDisplay display, int name) {
		throw new UnsupportedOperationException();
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute,
			int[] value) {
		throw new UnsupportedOperationException();
	}

	public boolean eglReleaseThread() {
		throw new UnsupportedOperationException();
	}

	public boolean eglWaitGL() {
		throw new UnsupportedOperationException();
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		throw new UnsupportedOperationException();
	}

	private static class Config extends EGLConfig {
		private final int[] mAttribs;

		Config(int red, int green, int blue, int alpha, int depth, int renderableType) {
			mAttribs = new int[] { EGL_RED_SIZE, red, EGL_GREEN_SIZE, green, EGL_BLUE_SIZE, blue,
					EGL_ALPHA_SIZE, alpha, EGL_DEPTH_SIZE, depth, EGL_STENCIL_SIZE, 0,
					EGL_RENDERABLE_TYPE, renderableType };
		}

		int get(int attribute) {
			for (int i = 0; i < mAttribs.length; i += 2) {
				if (mAttribs[i] == attribute) {
					synchronized (EGLImpl.class) {
						return attribute == EGL_RENDERABLE_TYPE && !sOffersGLES20
								? mAttribs[i + 1] & ~EGL_OPENGL_ES2_BIT : mAttribs[i + 1];
					}
				}
			}
			// An attribute not listed, such as EGL_SURFACE_TYPE, reads 0, so eglGetConfigAttrib
			// still returns true and matches fails any minimum above 0, where Android reports the
			// config's real value.
			return 0;
		}

		/** Sizes are minimums, the renderable type a mask, as eglChooseConfig takes them. */
		boolean matches(int[] attribList) {
			for (int i = 0; attribList[i] != EGL_NONE; i += 2) {
				int wanted = attribList[i + 1];
				int have = get(attribList[i]);
				if (attribList[i] == EGL_RENDERABLE_TYPE ? (have & wanted) != wanted
						: have < wanted) {
					return false;
				}
			}
			return true;
		}
	}
}
