/*
 * A preference that lifts its summary's line limit to Integer.MAX_VALUE after normal binding, so a
 * long summary wraps instead of being cut off.
 */
package de.torbevex.wallpaper.hearts3dfree;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A preference that shows its title and its whole summary, however long.
 */
public class InfotextPreference extends Preference {

	public InfotextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InfotextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView summary = view.findViewById(android.R.id.summary);
		// A layout with no android.R.id.summary view stays as super bound it.
		if (summary != null) {
			summary.setMaxLines(Integer.MAX_VALUE);
		}
	}

}
