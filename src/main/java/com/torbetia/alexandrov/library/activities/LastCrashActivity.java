/*
 * Shows a stored crash report once before moving on. If the default preferences hold a report
 * under last_crash, it is shown and the button calls proceed; otherwise proceed runs at once from
 * onCreate.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;

public abstract class LastCrashActivity extends Activity {

	public static final String SETTINGS_NAME_LAST_CRASH = "last_crash";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_last_crash);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String lastCrash = prefs.getString(SETTINGS_NAME_LAST_CRASH, null);
		if (lastCrash != null) {
			((TextView) findViewById(R.id.tv_crash_info)).setText(lastCrash);
			((Button) findViewById(R.id.btn_go)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					proceed();
				}
			});

			// The report is removed as soon as it is shown, so it appears on one launch only;
			// commit writes it synchronously.
			prefs.edit().remove(SETTINGS_NAME_LAST_CRASH).commit();
		} else {
			proceed();
		}
	}

	/**
	 * Called from the button, or directly inside onCreate when no report exists.
	 */
	protected abstract void proceed();
}
