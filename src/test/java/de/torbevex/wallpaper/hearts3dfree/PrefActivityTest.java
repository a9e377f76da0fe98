/*
 * Opens PrefActivity on the same shared preferences file the wallpaper reads. The tests check the
 * preference types, how the 3d-mode check box disables the other two options, and how the colour
 * seek bar snaps and counts down its allowed changes. They also check how tapping demo3d moves the
 * purchase state through the billing classes.
 */
package de.torbevex.wallpaper.hearts3dfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import de.torbevex.wallpaper.hearts3dfree.billing.BillingService;
import de.torbevex.wallpaper.hearts3dfree.billing.Consts.PurchaseState;
import de.torbevex.wallpaper.hearts3dfree.billing.ResponseHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences(WallpaperGL20.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static PrefActivity open() {
		return Robolectric.buildActivity(PrefActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Billing support is set through a static method, so every test ends with billing
		// supported again.
		BillingService.setBillingSupported(true);
	}

	@Test
	public void screenOpensWithItsPreferencesAndTheSensorModeDisablesTheOtherTwo() {
		// Stored before the activity opens, so the screen starts with the 3d mode on.
		prefs().edit().putBoolean("accelerometerDriven", true).commit();
		PrefActivity activity = open();
		assertTrue(activity.findPreference("demo3d") instanceof InfotextPreference);
		assertTrue(activity.findPreference("lightcol") instanceof SeekbarPreference);
		CheckBoxPreference sensor = (CheckBoxPreference) activity.findPreference("accelerometerDriven");
		assertTrue(sensor.isChecked());
		// While the 3d mode is checked these two are disabled, and unchecking it enables them at
		// once.
		assertFalse(activity.findPreference("animateLight").isEnabled());
		assertFalse(activity.findPreference("touchSensitive").isEnabled());

		sensor.setChecked(false);
		assertTrue(activity.findPreference("animateLight").isEnabled());
		assertTrue(activity.findPreference("touchSensitive").isEnabled());
	}

	@Test
	public void seekbarSnapsShowsAndStoresFifteenColourChanges() {
		PrefActivity activity = open();
		SeekbarPreference lightcol = (SeekbarPreference) activity.findPreference("lightcol");
		SeekBar seekbar = WallpaperStart.findSeekBar(lightcol, activity);
		// The text showing the current value is the third child of the seek bar's parent.
		TextView current = (TextView) ((ViewGroup) seekbar.getParent()).getChildAt(2);

		seekbar.setProgress(123);
		// 123 snaps to 120, and the text shows the snapped value.
		assertEquals(120, seekbar.getProgress());
		assertEquals("120", current.getText().toString());
		// Ending a drag stores the value and uses up one change, leaving 14.
		lightcol.onStopTrackingTouch(seekbar);
		assertEquals(120, prefs().getInt("lightcol", -1));
		assertEquals("There are 14 colorchanges remaining", ShadowToast.getTextOfLatestToast());

		for (int i = 0; i < 14; i++) {
			lightcol.onStopTrackingTouch(seekbar);
		}
		// Fifteen changes are now used up. The next one is refused, so the stored value stays 120
		// although the bar is at 200.
		assertEquals("There are 0 colorchanges remaining", ShadowToast.getTextOfLatestToast());
		seekbar.setProgress(200);
		lightcol.onStopTrackingTouch(seekbar);
		assertEquals(120, prefs().getInt("lightcol", -1));
		assertEquals("no more colorchanges possible, get full version or reinstall",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingDemo3dBuysTheSensorModeOnlyWhenTheStoreDeliversIt() {
		PrefActivity activity = open();
		int state = prefs().getInt(PrefActivity.PURCHASE_STATE_PREF_NAME, -1);
		assertEquals(PrefActivity.PURCHASE_STATE_NOT_PURCHASED, state);

		// List item 0 is demo3d. Clicking it stores the pending state first.
		activity.getListView().performItemClick(null, 0, 0);
		assertEquals(PrefActivity.PURCHASE_STATE_PENDING,
				prefs().getInt(PrefActivity.PURCHASE_STATE_PREF_NAME, -1));
		// Running the main looper delivers the billing reply, which here is a cancel and restores
		// the not-purchased state.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PrefActivity.PURCHASE_STATE_NOT_PURCHASED,
				prefs().getInt(PrefActivity.PURCHASE_STATE_PREF_NAME, -1));
		assertEquals("purchase canceled", ShadowToast.getTextOfLatestToast());

		// A PURCHASED response for INAPPID stores the purchased state and retitles demo3d.
		ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, PrefActivity.INAPPID);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PrefActivity.PURCHASE_STATE_PURCHASED,
				prefs().getInt(PrefActivity.PURCHASE_STATE_PREF_NAME, -1));
		assertEquals("Demo feature unlocked", activity.findPreference("demo3d").getTitle());
	}

	@Test
	public void withoutBillingTheDemoTextShows() {
		BillingService.setBillingSupported(false);
		PrefActivity activity = open();
		assertEquals("Demo feature", activity.findPreference("demo3d").getTitle());
		assertTrue(activity.findPreference("demo3d").getSummary().toString()
				.startsWith("This Feature runs only for 90 seconds."));
		activity.getListView().performItemClick(null, 0, 0);
		// Read with a default of 0, the result -1 shows that -1 is what is stored.
		assertEquals(-1, prefs().getInt(PrefActivity.PURCHASE_STATE_PREF_NAME, 0));
	}
}
