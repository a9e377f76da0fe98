/*
 * Picks an EGLConfig for OpenGL ES 2.0 whose red, green, blue and alpha sizes equal the request
 * exactly. It asks EGL for all candidates and then filters them.
 */
package de.torbevex.wallpaper.hearts3dfree;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class EGLHelper {

	// EGL10 has no constant for this; 4 is EGL_OPENGL_ES2_BIT from EGL 1.4.
	private static final int EGL_OPENGL_ES2_BIT = 4;

	/**
	 * Returns an OpenGL ES 2.0 renderable config with exactly the given channel sizes, with a
	 * depth and a stencil buffer where wanted. Throws RuntimeException where there is none.
	 */
	public static EGLConfig chooseEGLConfig(EGL10 egl, EGLDisplay display,
			int red, int green, int blue, int alpha, boolean depth, boolean stencil) {
		int[] configAttribs = { EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green,
				EGL10.EGL_BLUE_SIZE, blue, EGL10.EGL_ALPHA_SIZE, alpha,
				EGL10.EGL_DEPTH_SIZE, depth ? 16 : 0, EGL10.EGL_STENCIL_SIZE, stencil ? 8 : 0,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
		int[] num_config = new int[1];
		// The first call passes no array and only counts the matches, and the second fills an
		// array of that size. With no match the array is empty, the loop does nothing, and the
		// method throws.
		egl.eglChooseConfig(display, configAttribs, null, 0, num_config);
		EGLConfig[] configs = new EGLConfig[num_config[0]];
		egl.eglChooseConfig(display, configAttribs, configs, configs.length, num_config);

		// eglChooseConfig takes sizes as minimums, so the channels are compared exactly here
		for (int i = 0; i < num_config[0]; i++) {
			// Depth and stencil stay minimums (16 and 8 bits when wanted, otherwise 0), so only
			// the colour sizes must be exact. The first match in EGL's order wins.
			if (getAttrib(egl, display, configs[i], EGL10.EGL_RED_SIZE) == red
					&& getAttrib(egl, display, configs[i], EGL10.EGL_GREEN_SIZE) == green
					&& getAttrib(egl, display, configs[i], EGL10.EGL_BLUE_SIZE) == blue
					&& getAttrib(egl, display, configs[i], EGL10.EGL_ALPHA_SIZE) == alpha) {
				return configs[i];
			}
		}
		throw new RuntimeException("no EGLConfig with " + red + "-" + green + "-" + blue
				+ "-" + alpha + " for OpenGL ES 2.0");
	}

	private static int getAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
		int[] value = new int[1];
		// -1 on failure never equals a requested size of 0 or more, so a config whose size cannot
		// be read is skipped.
		return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : -1;
	}

}
