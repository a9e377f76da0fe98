/*
 * GPU stand-in: the Robolectric runner for everything that draws. It keeps the EGL stand-in
 * (package com.google.android.gles_jni) out of Robolectric's sandbox, so that tests see the same
 * EGLImpl that EGLContext.getEGL() builds from the JVM's class path.
 */
package de.torbevex.wallpaper.hearts3dfree.gpu;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class EglStandInRunner extends RobolectricTestRunner {

	public EglStandInRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.google.android.gles_jni").build();
	}
}
