/*
 * GPU stand-in: replaces Android's com.google.android.gles_jni.EGLContextImpl on the test class
 * path. Android's builds a native GLImpl, which cannot be loaded here; this context's GL is a
 * no-op. See EGLImpl.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLContextImpl extends EGLContext {

	private static final GL NO_OP_GL = (GL) Proxy.newProxyInstance(
			GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> null);

	/**
	 * A counter value handed out by EGLImpl here, where Android keeps a native context pointer.
	 */
	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	@Override
	public GL getGL() {
		return NO_OP_GL;
	}
}
