/*
 * Replaces GLES20's uniform calls under Robolectric with a record. Each new uniform name gets its
 * index in a list as its location, and glUniform3f and glUniformMatrix4fv file their values under
 * that location, keeping the latest and the one before. The state is static and concurrent,
 * because the render thread writes it while the test thread reads.
 */
package de.torbevex.wallpaper.hearts3dfree;

import android.opengl.GLES20;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/** Keeps the last value of each float uniform and matrix that reaches GL, by uniform name. */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {

	private static final List<String> names = new CopyOnWriteArrayList<>();
	private static final Map<Integer, float[]> last = new ConcurrentHashMap<>();
	private static final Map<Integer, float[]> previous = new ConcurrentHashMap<>();

	static float[] uniform(String name) {
		// An unknown name has index -1, which gives null.
		return last.get(names.indexOf(name));
	}

	/** The value set before the last one, as for the back layer of a frame. */
	static float[] previousUniform(String name) {
		return previous.get(names.indexOf(name));
	}

	@Implementation
	protected static synchronized int glGetUniformLocation(int program, String name) {
		if (!names.contains(name)) {
			names.add(name);
		}
		return names.indexOf(name);
	}

	@Implementation
	protected static void glUniform3f(int location, float x, float y, float z) {
		last.put(location, new float[] { x, y, z });
	}

	@Implementation
	protected static void glUniformMatrix4fv(int location, int count, boolean transpose,
			float[] value, int offset) {
		// Copied because the renderer reuses its matrix arrays. previous changes only when an
		// older value existed.
		float[] before = last.put(location, Arrays.copyOfRange(value, offset, offset + 16));
		if (before != null) {
			previous.put(location, before);
		}
	}
}
