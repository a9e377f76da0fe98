/*
 * Settings screen for the wallpaper, stored in the "SkullSettings" shared preferences, that also
 * gates a paid feature through in-app billing and caps light color changes. onCreate inflates the
 * preference XML and reads the purchase state stored under "ps". Unless that state is purchased,
 * it registers the inner observer with ResponseHandler and asks BillingService whether billing is
 * supported. The observer's callbacks then write the new purchase state back into the same
 * preferences and update the "demo3d" info entry, so every reader of "ps" sees the latest outcome.
 * onResume and onPause pair the registration of a listener that enables or disables two entries
 * when "accelerometerDriven" changes.
 */
package de.torbevex.wallpaper.hearts3dfree;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import de.torbevex.wallpaper.hearts3dfree.billing.BillingService;
import de.torbevex.wallpaper.hearts3dfree.billing.BillingService.RequestPurchase;
import de.torbevex.wallpaper.hearts3dfree.billing.BillingService.RestoreTransactions;
import de.torbevex.wallpaper.hearts3dfree.billing.Consts.PurchaseState;
import de.torbevex.wallpaper.hearts3dfree.billing.Consts.ResponseCode;
import de.torbevex.wallpaper.hearts3dfree.billing.PurchaseObserver;
import de.torbevex.wallpaper.hearts3dfree.billing.ResponseHandler;

public class PrefActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener, OnPreferenceChangeListener {
	// Debug
	public static final boolean DEBUG = false;

	// Googles In-App-Billing-System
	private BillingService mBillingService;
	/**
	 * Receives the billing callbacks; it is registered with ResponseHandler in onCreate only when
	 * the stored state is not purchased.
	 */
	private StarsPurchaseObserver mPurchaseObserver; // event-handling

	/**
	 * Tag used for logging.
	 */
	private static final String TAG = "Hearts3DFree PreferenceActivity";

	// PREFS
	public static final String PURCHASE_STATE_PREF_NAME = "ps";

	// PURCHASE-STATES
	private static final int PURCHASE_STATE_NOT_INITIALIZED = -1;
	/**
	 * Default passed to getInt for "ps", so a key that was never written reads as -1.
	 */
	private static final int PURCHASE_STATE_NOT_SAVED = -1;
	/**
	 * Values stored under "ps". Pending is written when a purchase request is accepted; purchased
	 * and not purchased are written by the observer's callbacks.
	 */
	public static final int PURCHASE_STATE_PENDING = 5;
	public static final int PURCHASE_STATE_PURCHASED = 4;
	public static final int PURCHASE_STATE_NOT_PURCHASED = 6;

	// Product-ID
	public static final String INAPPID = "de.torbevex.mode3d";

	// Handler and infotext in prefs-menu
	private Handler mHandler; // used for purchase-observer
	/**
	 * Info entry with key "demo3d". Its title, summary and click listener reflect the billing
	 * state.
	 */
	private InfotextPreference mInfoText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before addPreferencesFromResource so the inflated entries read and persist
		// their values in "SkullSettings" rather than the default preferences file.
		this.getPreferenceManager().setSharedPreferencesName(
				"SkullSettings");
		addPreferencesFromResource(R.xml.prefs);
		mInfoText = (InfotextPreference) findPreference("demo3d");
		mHandler = new Handler();
		mPurchaseObserver = new StarsPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);

		int purchaseState = this.getPreferenceManager().getSharedPreferences()
				.getInt(PURCHASE_STATE_PREF_NAME, PURCHASE_STATE_NOT_SAVED);
		if (purchaseState == PURCHASE_STATE_NOT_SAVED) {
			SharedPreferences.Editor editor = this.getPreferenceManager()
					.getSharedPreferences().edit();
			editor.putInt(PURCHASE_STATE_PREF_NAME,
					PURCHASE_STATE_NOT_INITIALIZED);
			editor.commit();
		}
		// Every state other than purchased, including pending and not purchased, triggers a
		// billing support check. The answer arrives later in onBillingSupported.
		if (purchaseState != PURCHASE_STATE_PURCHASED) {
			ResponseHandler.register(mPurchaseObserver);
			mBillingService.checkBillingSupported();
		} else {
			mInfoText.setTitle("Demo feature unlocked");
			mInfoText
					.setSummary("You purchased the 3d-mode for unlimited use!");
		}

		// Only the "lightcol" entry goes through onPreferenceChange, so only light color changes
		// count toward the limit.
		getPreferenceManager().findPreference("lightcol")
				.setOnPreferenceChangeListener(this);
		// Opens the same "SkullSettings" file the preference manager was pointed at, so both see
		// the same values.
		SharedPreferences settings = getSharedPreferences("SkullSettings", MODE_PRIVATE);
		// override enbled of several prefs if accelerometerdriven
		if (settings.getBoolean("accelerometerDriven", false) == true) {
			((CheckBoxPreference) getPreferenceManager().findPreference(
					"accelerometerDriven")).setChecked(true);
			// While steering by accelerometer, light animation and touch sensitivity are greyed
			// out; onSharedPreferenceChanged keeps this in step after start.
			getPreferenceManager().findPreference("animateLight").setEnabled(false);
			getPreferenceManager().findPreference("touchSensitive").setEnabled(false);
		} else {
			((CheckBoxPreference) getPreferenceManager().findPreference(
					"accelerometerDriven")).setChecked(false);
			getPreferenceManager().findPreference("animateLight").setEnabled(true);
			getPreferenceManager().findPreference("touchSensitive").setEnabled(true);
		}
		String msg = "Free Version - lightcolor animation and g-sensor steer get disabled after 90 seconds. Lightcolor changes are limited to 15.";
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so changes are handled only while the screen is
		// in the foreground.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		// Repeats the sync from onCreate because the flag may have changed while the screen was
		// paused and the listener was unregistered.
		SharedPreferences settings = getSharedPreferences("SkullSettings", MODE_PRIVATE);
		// override enbled of several prefs if accelerometerdriven
		if (settings.getBoolean("accelerometerDriven", false) == true) {
			((CheckBoxPreference) getPreferenceManager().findPreference(
					"accelerometerDriven")).setChecked(true);
			getPreferenceManager().findPreference("animateLight").setEnabled(false);
			getPreferenceManager().findPreference("touchSensitive").setEnabled(false);
		} else {
			((CheckBoxPreference) getPreferenceManager().findPreference(
					"accelerometerDriven")).setChecked(false);
			getPreferenceManager().findPreference("animateLight").setEnabled(true);
			getPreferenceManager().findPreference("touchSensitive").setEnabled(true);
		}
		String msg = "Free Version - lightcolor animation and g-sensor steer get disabled after 90 seconds. Lightcolor changes are limited to 15.";
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		super.onResume();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("accelerometerDriven")) {
			// Reads the new value from the changed preferences, falling back to false if the key
			// was removed.
			boolean b = prefs.getBoolean(key, false);
			if (b == true) {
				getPreferenceManager().findPreference("animateLight").setEnabled(false);
				getPreferenceManager().findPreference("touchSensitive").setEnabled(false);
			} else {
				getPreferenceManager().findPreference("animateLight").setEnabled(true);
				getPreferenceManager().findPreference("touchSensitive").setEnabled(true);
			}
		}
	}

	/**
	 * @see
	 * android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange
	 * (android.preference.Preference, java.lang.Object)
	 * 
	 *      Used to limit changes of lightcolor
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The "changes" counter lives in the same preferences, and -1 means it was never written.
		int changes = this.getPreferenceManager().getSharedPreferences()
				.getInt("changes", -1);

		if (changes == -1) {
			changes = 0;
			SharedPreferences.Editor editor = this.getPreferenceManager()
					.getSharedPreferences().edit();
			editor.putInt("changes", changes);
			editor.commit();
		}
		// Example: with 14 stored, the counter becomes 15, the toast reports 0 remaining and the
		// change is accepted. The next attempt reads 15 and is rejected.
		if (changes < 15) {
			SharedPreferences.Editor editor = this.getPreferenceManager()
					.getSharedPreferences().edit();
			editor.putInt("changes", ++changes);
			editor.commit();
			Toast
					.makeText(
							this,
							"There are "
									+ (15 - changes)
									+ " colorchanges remaining",
							Toast.LENGTH_LONG).show();

			return true;
		}
		Toast.makeText(this,
				"no more colorchanges possible, get full version or reinstall",
				Toast.LENGTH_LONG).show();
		// Returning false makes the preference framework discard the new color, so the stored
		// value stays as it was.
		return false;
	}

	// hangling INAPP-Billingnotifications
	private class StarsPurchaseObserver extends PurchaseObserver {
		public StarsPurchaseObserver(Handler handler) {
			super(PrefActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {

			if (supported) {
				int state = PrefActivity.this.getPreferenceManager()
						.getSharedPreferences()
						.getInt(PURCHASE_STATE_PREF_NAME, PURCHASE_STATE_NOT_SAVED);
				// A restore is requested here only when no purchase state has been stored.
				if (state == PURCHASE_STATE_NOT_SAVED) {
					mBillingService.restoreTransactions();
					Toast.makeText(PrefActivity.this, "Restoring transactions",
							Toast.LENGTH_LONG).show();
				}
				// Clicking the info entry starts a purchase of INAPPID. An accepted request stores
				// pending, which onRequestPurchaseResponse later checks before rolling the state
				// back.
				mInfoText
						.setOnPreferenceClickListener(new OnPreferenceClickListener() {

							// call when clicking
							@Override
							public boolean onPreferenceClick(
									Preference preference) {
								if (!mBillingService.requestPurchase(INAPPID, null)) {
									Toast.makeText(PrefActivity.this,
											"Billing not supported",
											Toast.LENGTH_LONG).show();
								} else {
									// store PURCHASE_STATE_PENDING
									SharedPreferences.Editor editor = PrefActivity.this
											.getPreferenceManager()
											.getSharedPreferences().edit();
									editor.putInt(PURCHASE_STATE_PREF_NAME,
											PURCHASE_STATE_PENDING);
									editor.commit();
									System.out.println("State set to pending");
								}
								// Returning false leaves the click unconsumed for the framework's
								// default handling.
								return false;
							}

						});
				// Asks for a restore every time billing is reported as supported; the result
				// arrives in onRestoreTransactionsResponse.
				mBillingService.restoreTransactions();

			} else {
				mInfoText.setTitle("Demo feature");
				mInfoText
						.setSummary("This Feature runs only for 90 seconds. You can't buy it, because inapp-billing isn't supported on your device, but it's included in Hearts3D Full in the market");
			}
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			// Events for any other item id are ignored.
			if (itemId.equals(INAPPID)) {
				// Purchased persists state 4 and unlocks the info entry. Any other state persists
				// not purchased, and a toast appears only for canceled or refunded.
				if (purchaseState == PurchaseState.PURCHASED) {
					// store PURCHASE_STATE_PURCHASED
					SharedPreferences.Editor editor = PrefActivity.this
							.getPreferenceManager().getSharedPreferences()
							.edit();
					editor.putInt(PURCHASE_STATE_PREF_NAME,
							PURCHASE_STATE_PURCHASED);
					editor.commit();
					System.out.println("State set to purchased");

					mInfoText.setTitle("Demo feature unlocked");
					mInfoText
							.setSummary("You purchased the 3d-mode for unlimited use!");
					// disable clicklistener
					mInfoText.setOnPreferenceClickListener(null);

				} else {
					// store PURCHASE_STATE_NOT_PURCHASED
					SharedPreferences.Editor editor = PrefActivity.this
							.getPreferenceManager().getSharedPreferences()
							.edit();
					editor.putInt(PURCHASE_STATE_PREF_NAME,
							PURCHASE_STATE_NOT_PURCHASED);
					editor.commit();
					if (purchaseState == PurchaseState.CANCELED) {
						Toast.makeText(PrefActivity.this, "purchase canceled",
								Toast.LENGTH_SHORT).show();
					} else if (purchaseState == PurchaseState.REFUNDED) {
						Toast.makeText(PrefActivity.this, "purchase refunded",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request,
				ResponseCode responseCode) {
			// A failed request changes the state only while it is still pending, so a purchased
			// state written by onPurchaseStateChange is never overwritten here.
			if (responseCode != ResponseCode.RESULT_OK) {
				if (PrefActivity.this.getPreferenceManager()
						.getSharedPreferences().getInt(PURCHASE_STATE_PREF_NAME,
								PURCHASE_STATE_NOT_SAVED) == PURCHASE_STATE_PENDING) {
					// set PURCHASE_STATE_NOT_PURCHASED
					SharedPreferences.Editor editor = PrefActivity.this
							.getPreferenceManager().getSharedPreferences()
							.edit();
					editor.putInt(PURCHASE_STATE_PREF_NAME,
							PURCHASE_STATE_NOT_PURCHASED);
					editor.commit();
					Toast.makeText(PrefActivity.this, "purchase canceled",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request,
				ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				int state = PrefActivity.this.getPreferenceManager()
						.getSharedPreferences()
						.getInt(PURCHASE_STATE_PREF_NAME, PURCHASE_STATE_NOT_SAVED);
				// Writes not purchased only when nothing was stored, leaving any pending or
				// purchased state already written by the callbacks intact.
				if (state == PURCHASE_STATE_NOT_SAVED) {
					// set PURCHASE_STATE_NOT_PURCHASED
					SharedPreferences.Editor editor = PrefActivity.this
							.getPreferenceManager().getSharedPreferences()
							.edit();
					editor.putInt(PURCHASE_STATE_PREF_NAME,
							PURCHASE_STATE_NOT_PURCHASED);
					editor.commit();
				}
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}

	}
}
