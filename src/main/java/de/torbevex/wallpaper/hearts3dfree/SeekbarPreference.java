/*
 * Dialog preference that shows its title, a seek bar and the current number in a vertical layout,
 * and persists an int under its key. The bar's progress runs from 0 to max - min, and the stored
 * value is min + progress. initAttrs reads start, end and interval from the custom styleable and
 * reads the default from the android namespace. While the user drags, onProgressChanged snaps the
 * progress to the interval and updates the label. Only when the touch ends is the value offered to
 * the change listener and, if accepted, committed. The built layout is cached for getView, and
 * onDependencyChanged enables or disables its three child views.
 */
package de.torbevex.wallpaper.hearts3dfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekbarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {

	private static final String androidns = "http://schemas.android.com/apk/res/android";

	private SeekBar seekbar;
	private TextView viewCurrent;
	private TextView viewName;

	/**
	 * Last value accepted by the change listener or loaded in onSetInitialValue; it is in value
	 * units, not progress units.
	 */
	private int currentPrefValue;
	/**
	 * Both constructors replace these field defaults through initAttrs, which falls back to 10, 1,
	 * 1 and 25.
	 */
	public int max = 50;
	public int min = 2;
	public int interval = 2;
	public int defaultVal = 25;
	
	private LinearLayout layout = null;

	public SeekbarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(attrs);
	}

	public SeekbarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(attrs);
	}

	private void initAttrs(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.SeekbarPreference);

		interval = a.getInt(R.styleable.SeekbarPreference_interval, 1);
		min = a.getInt(R.styleable.SeekbarPreference_start, 1);
		max = a.getInt(R.styleable.SeekbarPreference_end, 10);
		// Read straight from the XML android:defaultValue attribute; a missing attribute gives 25.
		defaultVal = attrs.getAttributeIntValue(androidns, "defaultValue", 25);
		a.recycle();

	}

	/**
	 * Clamps progress to 0..max - min and otherwise rounds it down to a multiple of interval.
	 * Example: with min 2, max 50 and interval 4, progress 51 becomes 48 and progress 7 becomes 4.
	 * Only one branch applies, so the upper clamp is not rounded.
	 */
	private int validateProgress(int progress) {
		if (progress > (max - min))
			progress = max - min;
		else if (progress < 0)
			progress = 0;
		else if (!(progress % interval == 0))
			progress -= progress % interval;
		return progress;
	}

	private int convertProgressToPrefValue(int progress) {
		return min + progress;
	}

	public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
		// Snap the progress to a valid step
		int tmpProgressValue = validateProgress(progress);
		if (tmpProgressValue != progress) {
			// Setting the progress fires this callback again with the snapped value, which then
			// passes through unchanged.
			seek.setProgress(tmpProgressValue);
		}
		viewCurrent
				.setText(String.valueOf(convertProgressToPrefValue(tmpProgressValue)));
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
		// The value is offered to callChangeListener only when the touch ends. A rejected value
		// leaves the stored value and currentPrefValue untouched, while the bar keeps its moved
		// position.
		int tmpPrefValue = convertProgressToPrefValue(seek.getProgress());
		if (callChangeListener(tmpPrefValue)) {
			currentPrefValue = tmpPrefValue;
			updatePreference(currentPrefValue);
			notifyChanged();
		}
	}

	private void updatePreference(int newPreferenceValue) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), newPreferenceValue);
		editor.commit();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams lpName = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpName.gravity = Gravity.LEFT;

		LinearLayout.LayoutParams lpSeekbar = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lpSeekbar.gravity = Gravity.LEFT;
		lpSeekbar.weight = 1.0f;

		LinearLayout.LayoutParams lpCurrent = new LinearLayout.LayoutParams(50,
				LayoutParams.WRAP_CONTENT);
		lpCurrent.gravity = Gravity.CENTER;
		layout.setPadding(15, 5, 10, 5);
		layout.setOrientation(LinearLayout.VERTICAL);

		viewName = new TextView(getContext());
		viewName.setText(getTitle());
		viewName.setTextSize(18);
		viewName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		viewName.setGravity(Gravity.LEFT);
		viewName.setLayoutParams(lpName);

		seekbar = new SeekBar(getContext());
		seekbar.setMax(max - min);

		// Progress is the persisted value minus min. For example, a stored 25 with min 2 gives
		// progress 23.
		seekbar.setProgress((getPersistedInt(defaultVal) - min));

		seekbar.setLayoutParams(lpSeekbar);
		seekbar.setOnSeekBarChangeListener(this);
		seekbar.setPadding(seekbar.getPaddingLeft() + 10, seekbar
				.getPaddingTop(), seekbar.getPaddingRight() + 10, seekbar
				.getPaddingBottom());

		viewCurrent = new TextView(getContext());
		// Change the textsize
		viewCurrent.setTextSize(12);
		viewCurrent.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		viewCurrent.setLayoutParams(lpCurrent);
		viewCurrent.setPadding(2, 5, 0, 0);
		// Shows min + progress, matching convertProgressToPrefValue.
		viewCurrent.setText(String.valueOf(seekbar.getProgress() + min));

		layout.addView(viewName);
		layout.addView(seekbar);
		layout.addView(viewCurrent);
		layout.setId(android.R.id.widget_frame);

		return layout;

	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		return ta.getInt(index, defaultVal);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// When restoring, this reads the persisted int. Otherwise the default from
		// onGetDefaultValue is persisted at once so that later reads find it.
		int temp = restore ? getPersistedInt(defaultVal)
				: (Integer) defaultValue;
		if (!restore)
			persistInt(temp);
		currentPrefValue = temp;
	}
	
	@Override
	public View getView(View convertView, ViewGroup parent) {
		// Returns the cached layout, so the views and listener from the first build are reused and
		// convertView is ignored.
		return layout == null ? onCreateView(parent) : layout;
	}
	
	@Override
	public void onDependencyChanged(Preference dependency, boolean disableDependent) {
		super.onDependencyChanged(dependency, disableDependent);
		// Before the view is built, the child views are null, so only the superclass state
		// changes.
		if (layout != null) {
			viewCurrent.setEnabled(!disableDependent);
			seekbar.setEnabled(!disableDependent);
			viewName.setEnabled(!disableDependent);
		}
		
	}

}
