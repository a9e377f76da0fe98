/*
 * Walks through one run of the wallpaper as the system would. It creates the engine, gives it a
 * 1080x1920 surface, then shows, scrolls, taps, hides and destroys it. Next it opens the settings
 * screen and works the 3d-mode box, the colour bar and the demo3d entry, printing each step with
 * the frames swapped or the state reached. It also holds the helpers the other tests share: show,
 * findSeekBar, awaitFrames and Holder.
 */
package de.torbevex.wallpaper.hearts3dfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.android.internal.view.BaseSurfaceHolder;

import com.google.android.gles_jni.EGLImpl;

import de.torbevex.wallpaper.hearts3dfree.gpu.EglStandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does what Android does for this live wallpaper, with Robolectric as the host. The
 * system binds the service and drives its engine on a phone-sized surface, then the wallpaper
 * picker opens the settings screen. Run it with: mvn -q test -Dtest=WallpaperStart
 */
@RunWith(EglStandInRunner.class)
public class WallpaperStart {

	@Test
	public void start() {
		WallpaperGL20 service = Robolectric.setupService(WallpaperGL20.class);
		Engine engine = service.onCreateEngine();
		step("engine created: " + engine.getClass().getSimpleName());
		Holder holder = new Holder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		// This size sets the renderer's aspect to 0.5625.
		engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 1080, 1920);
		step("surface created and sized 1080x1920, frames swapped: " + awaitFrames(1));
		engine.onVisibilityChanged(true);
		step("visible, frames swapped: " + awaitFrames(5));
		// 0.75 with a step of 0.25 is the fourth of five screens. drawLayer shifts each layer left
		// by half its parallax reach, since 1 - 2 * 0.75 = -0.5.
		engine.onOffsetsChanged(0.75f, 0f, 0.25f, 0f, -810, 0);
		step("home screen scrolled to 0.75, frames swapped: " + awaitFrames(5));
		// If touch is enabled, x 540 of 1080 puts the light at x = 0, and y 480 of 1920 puts it at
		// y = 0.5.
		engine.onCommand(WallpaperManager.COMMAND_TAP, 540, 480, 0, null, false);
		step("tapped at 540,480, frames swapped: " + awaitFrames(5));
		engine.onVisibilityChanged(false);
		step("hidden, frames swapped: " + EGLImpl.getSwapCount());
		engine.onSurfaceDestroyed(holder);
		step("surface destroyed, EGL surfaces left: " + EGLImpl.getLiveSurfaceCount());
		engine.onDestroy();
		step("engine destroyed, EGL contexts left: " + EGLImpl.getLiveContextCount());

		PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
		step("settings opened, toast: " + ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = settings.getSharedPreferences(WallpaperGL20.SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		((CheckBoxPreference) settings.findPreference("accelerometerDriven")).setChecked(true);
		step("3d-mode on, animateLight enabled: "
				+ settings.findPreference("animateLight").isEnabled());
		SeekbarPreference lightcol = (SeekbarPreference) settings.findPreference("lightcol");
		SeekBar seekbar = findSeekBar(lightcol, settings);
		// Snaps to 120, and ending the drag stores it as the first of fifteen changes.
		seekbar.setProgress(123);
		lightcol.onStopTrackingTouch(seekbar);
		step("light colour moved to 123, stored: " + prefs.getInt("lightcol", -1) + ", toast: "
				+ ShadowToast.getTextOfLatestToast());
		settings.getListView().performItemClick(null, 0, 0);
		step("demo3d tapped, ps: " + prefs.getInt(PrefActivity.PURCHASE_STATE_PREF_NAME, -1));
		shadowOf(Looper.getMainLooper()).idle();
		step("billing answered, ps: " + prefs.getInt(PrefActivity.PURCHASE_STATE_PREF_NAME, -1)
				+ ", toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** Creates the engine on the holder's surface at the given size and shows it. */
	static void show(Engine engine, Holder holder, int width, int height) {
		// The order the system uses: create, surface created, surface sized, then visible.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGB_565, width, height);
		engine.onVisibilityChanged(true);
	}

	static SeekBar findSeekBar(SeekbarPreference preference, PrefActivity activity) {
		// Builds the preference's row with nothing to recycle. Only the direct children are
		// searched, and null comes back if none is a SeekBar.
		ViewGroup layout = (ViewGroup) preference.getView(null,
				activity.getListView());
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof SeekBar) {
				return (SeekBar) layout.getChildAt(i);
			}
		}
		return null;
	}

	private static void step(String what) {
		System.out.println("[start] " + what);
	}

	/** Waits until the render thread has swapped count more frames; returns the total swapped. */
	static int awaitFrames(int count) {
		// The target counts from the current total, so earlier frames do not count. The loop polls
		// every 5 ms and throws AssertionError after 10 seconds or on interruption.
		int target = EGLImpl.getSwapCount() + count;
		long deadline = System.currentTimeMillis() + 10000;
		while (EGLImpl.getSwapCount() < target) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no frames swapped");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return EGLImpl.getSwapCount();
	}

	/** The engine's own holder needs an attached window; this one only keeps what it is told. */
	static class Holder extends BaseSurfaceHolder {
		@Override
		public void onUpdateSurface() {
		}

		@Override
		public void onRelayoutContainer() {
		}

		/**
		 * Refuses canvas locking; drawing goes through EGL.
		 */
		@Override
		public boolean onAllowLockCanvas() {
			return false;
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}
	}
}
