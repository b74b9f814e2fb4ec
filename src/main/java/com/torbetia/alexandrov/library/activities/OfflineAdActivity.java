/*
 * Shows a full-screen offline ad that cannot be closed until a countdown ends or the user follows
 * the ad link. m_time holds the seconds left; while the activity is resumed, a Timer lowers it
 * once a second on the UI thread and updates the progress view, and at zero the progress is
 * swapped for the close icon. Back presses are ignored while m_time is positive. The ad arrives as
 * a parcelable extra built by getStartIntent, and OfflineAdChannel is told when the activity is
 * created and destroyed.
 */
package com.torbetia.alexandrov.library.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.ad.OfflineAdChannel;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.utils.AdUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;
import com.torbetia.alexandrov.library.widget.AppButton;
import com.torbetia.alexandrov.library.widget.ProgressView;

import java.util.Timer;
import java.util.TimerTask;

public class OfflineAdActivity extends AppCompatActivity {

	private static final String INTENT_PARAM_AD = "ad";

	ProgressView vProgress;
	ImageView ivClose;

	private Ad m_ad;
	private Timer m_timer = null;
	/**
	 * Seconds left before closing is allowed; it survives pause and resume because the timer
	 * restarts from this value.
	 */
	private int m_time = LibraryDefines.OFFLINE_AD_SHOW_DURATION_S;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_offline_ad);

		// Needs the extras bundle built by getStartIntent.
		m_ad = getIntent().getExtras().getParcelable(INTENT_PARAM_AD);

		vProgress = (ProgressView) findViewById(R.id.v_progress);
		vProgress.setMaxValue(LibraryDefines.OFFLINE_AD_SHOW_DURATION_S);
		vProgress.setValue(m_time);

		ivClose = (ImageView) findViewById(R.id.iv_close);
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		ImageView ivAd = (ImageView) findViewById(R.id.iv_ad);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Scales the cover to fit inside the screen size while keeping its aspect ratio.
		AdUtils.loadAdCover(this, m_ad)
				.resize(metrics.widthPixels, metrics.heightPixels)
				.centerInside()
				.into(ivAd);

		AppButton btnFollow = (AppButton) findViewById(R.id.btn_follow);
		btnFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a successful open ends the countdown; if openUri returns false the timer
				// keeps running.
				if (SoftUtils.openUri(OfflineAdActivity.this, m_ad.link)) {
					m_time = 0;
					// No timer runs on return, so the close icon shows now.
					vProgress.setVisibility(View.INVISIBLE);
					ivClose.setVisibility(View.VISIBLE);
				}
			}
		});

		OfflineAdChannel.onAdActivityCreate(this);
	}

	@Override
	protected void onDestroy() {
		OfflineAdChannel.onAdActivityDestroy(this);

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The timer runs only while the ad is visible, and it does not restart once the countdown
		// is over or the link was followed.
		if (m_time > 0)
			startTimer();
	}

	@Override
	protected void onPause() {
		// Stopping here pauses the countdown while the ad is off screen; onResume carries on from
		// the current m_time.
		stopTimer();

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Blocks both the back key and the close icon until the countdown ends.
		if (m_time <= 0)
			super.onBackPressed();
	}

	private void startTimer() {
		m_timer = new Timer();
		// The first tick comes after one second, then one every second; with m_time at 5 the ticks
		// give 4, 3, 2, 1, 0 and the close icon appears after about five seconds.
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer callbacks run on a background thread, so the counter and views are changed
				// on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_time--;
						if (m_time > 0) {
							vProgress.setValue(m_time);
						} else {
							// Stops further ticks and nulls m_timer, so the stopTimer call in
							// onPause then does nothing.
							stopTimer();
							vProgress.setVisibility(View.INVISIBLE);
							ivClose.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}, 1000, 1000);
	}

	private void stopTimer() {
		// The null check lets onPause call this after the countdown has already stopped the timer.
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}

	public static Intent getStartIntent(Context context, Ad ad) {
		Bundle args = new Bundle();
		args.putParcelable(INTENT_PARAM_AD, ad);

		Intent intent = new Intent(context, OfflineAdActivity.class);
		intent.putExtras(args);
		return intent;
	}
}
