/*
 * Activates and recovers promo codes against two Firebase Realtime Database nodes: promo holds
 * unused codes, and devices maps device ids to the code each redeemed. An unpromoted device first
 * looks for its id under devices to restore a past activation, then for a promo entry keyed by its
 * id, and otherwise shows the code-entry fragment; a promoted device reads its own code to show
 * the transfer fragment. Each lookup reads a whole node once, wrapped in one shared progress
 * dialog, and the promoted and registered flags in the settings manager record the result.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.fragments.promo.EnterPromoFragment;
import com.torbetia.alexandrov.library.fragments.promo.TransferPromoFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.utils.DeviceUtils;
import com.torbetia.alexandrov.library.utils.ToastUtils;
import com.torbetia.alexandrov.library.utils.WidgetUtils;

public class PromotionActivity extends TitlebarWallpaperActivity {

	/**
	 * Callback for the code-entry screen: success fires from the activated dialog's OK button,
	 * failure right after a declined code.
	 */
	public interface IPromoListener {
		public void onEnterCodeSuccess();
		public void onEnterCodeFail();
	}

	/**
	 * Holds the single open progress dialog, or null while none is shown.
	 */
	private ProgressDialog m_progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_promotion);

		setTitlebarTitle(R.string.title_promotion);

		boolean promoted = getLibrarySettingsManager().get("promoted", false);
		if (!promoted)
			checkRegistration();
		else
			readPromoCode();
	}

	public void showProgress(boolean show) {
		if (show) {
			// A show request while a dialog already exists is ignored, so checkRegistration
			// passing into checkTransfer keeps one dialog.
			if (m_progressDialog == null) {
				m_progressDialog = new ProgressDialog(this);
				m_progressDialog.setMessage(getResources().getString(R.string.dialog_please_wait));
				m_progressDialog.show();
			}
		} else {
			// Any exception from dismiss is ignored and the field is cleared either way, so the
			// next show creates a new dialog.
			try {
				if (m_progressDialog != null) {
					m_progressDialog.dismiss();
				}
			} catch (Exception e) { }
			m_progressDialog = null;
		}
	}

	public void readPromoCode() {
		showProgress(true);

		FirebaseDatabase database = FirebaseDatabase.getInstance();
		// Reads every device entry and scans them here for this device's id.
		DatabaseReference reference = database.getReference("devices");
		reference.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				showProgress(false);

				String deviceId = DeviceUtils.getDeviceId(PromotionActivity.this);
				for (DataSnapshot ds: dataSnapshot.getChildren()) {
					if (ds.getKey().equals(deviceId)) {
						// The value stored under the device id is the redeemed code, which is
						// handed to the transfer fragment.
						showFragment(TransferPromoFragment.getInstance(ds.getValue(String.class)));
						return;
					}
				}

				// Reached when this device is not listed, even though the local promoted flag is
				// set.
				ToastUtils.showToast(PromotionActivity.this, R.string.promo_read_fail, Toast.LENGTH_SHORT);
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				showProgress(false);

				ToastUtils.showToast(PromotionActivity.this, R.string.promo_read_fail, Toast.LENGTH_SHORT);
			}
		});
	}

	public void enterCode(final String code, final IPromoListener listener) {
		showProgress(true);

		FirebaseDatabase database = FirebaseDatabase.getInstance();
		DatabaseReference reference = database.getReference("promo");
		reference.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				showProgress(false);

				LibrarySettingsManager settings = getLibrarySettingsManager();

				// Scans every unused code in turn; the first equal value is taken and the loop
				// stops.
				for (DataSnapshot ds: dataSnapshot.getChildren()) {
					String promoCode = ds.getValue(String.class);
					if (promoCode.equals(code)) {
						// Records the code under this device id before deleting it from promo, so
						// a later checkRegistration can restore the activation.
						registerDevice(PromotionActivity.this, promoCode);

						settings.set("promoted", true);
						settings.set("registered", true);

						// Deletes the redeemed code from the promo node.
						ds.getRef().removeValue();

						showPromoActivatedDialog(listener);

						break;
					}
				}

				// The promoted flag set in the loop stands in for a match result, so no separate
				// found variable is kept.
				if (!settings.get("promoted", false)) {
					ToastUtils.showToast(PromotionActivity.this, R.string.promo_declined, Toast.LENGTH_SHORT);
					listener.onEnterCodeFail();
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				showProgress(false);

				ToastUtils.showToast(PromotionActivity.this, R.string.firebase_request_cancelled, Toast.LENGTH_SHORT);
			}
		});
	}

	private void checkRegistration() {
		showProgress(true);

		FirebaseDatabase database = FirebaseDatabase.getInstance();
		DatabaseReference reference = database.getReference("devices");
		reference.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// The progress dialog stays open on the no-match path because checkTransfer reuses
				// it.
				String deviceId = DeviceUtils.getDeviceId(PromotionActivity.this);
				for (DataSnapshot ds: dataSnapshot.getChildren()) {
					if (ds.getKey().equals(deviceId)) {
						showProgress(false);

						LibrarySettingsManager settings = getLibrarySettingsManager();
						settings.set("promoted", true);
						settings.set("registered", true);

						// Once the activation is restored, leaves for the command activity and
						// confirms with a long toast.
						LibraryApplication.getInstance().startCommandActivity(PromotionActivity.this, -1);
						Toast.makeText(PromotionActivity.this, R.string.promo_recovered, Toast.LENGTH_LONG).show();
						return;
					}
				}

				// Device not registered: look for a code stored in promo under this device id.
				checkTransfer();
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				showProgress(false);

				ToastUtils.showToast(PromotionActivity.this, R.string.firebase_request_cancelled, Toast.LENGTH_SHORT);
			}
		});
	}

	private void checkTransfer() {
		showProgress(true);

		FirebaseDatabase database = FirebaseDatabase.getInstance();
		DatabaseReference reference = database.getReference("promo");
		reference.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				showProgress(false);

				String deviceId = DeviceUtils.getDeviceId(PromotionActivity.this);
				for (DataSnapshot ds: dataSnapshot.getChildren()) {
					// Here promo keys are compared to the device id, so a code stored under this
					// id is offered for transfer rather than entry.
					if (ds.getKey().equals(deviceId)) {
						showFragment(TransferPromoFragment.getInstance(ds.getValue(String.class)));
						return;
					}
				}

				showFragment(EnterPromoFragment.getInstance());
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				showProgress(false);

				ToastUtils.showToast(PromotionActivity.this, R.string.firebase_request_cancelled, Toast.LENGTH_SHORT);
			}
		});
	}

	private void showFragment(Fragment fragment) {
		// Database callbacks can arrive after the user has left; a finishing activity gets no
		// fragment.
		if (isFinishing())
			return;

		FragmentManager fm = getSupportFragmentManager();
		try {
			// commit throws IllegalStateException once the activity state has been saved; that
			// case is dropped and no fragment is shown.
			fm.beginTransaction().replace(R.id.ll_fragment, fragment).commit();
		} catch (IllegalStateException e) {}
	}

	/**
	 * Writes the code to devices under this device id without waiting for the write to complete.
	 */
	public static void registerDevice(Context context, String promoCode) {
		String deviceId = DeviceUtils.getDeviceId(context);
		FirebaseDatabase database = FirebaseDatabase.getInstance();
		DatabaseReference devicesTable = database.getReference().child("devices");
		devicesTable.child(deviceId).setValue(promoCode);
	}

	protected void showPromoActivatedDialog(final IPromoListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the success callback can only run through the OK button.
		builder.setCancelable(false);

		View dialogView = getLayoutInflater().inflate(R.layout.dialog_promo_activated, null);
		builder.setView(dialogView);

		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onEnterCodeSuccess();
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

		// Title and text share the form-field typeface; the text is set as HTML with no link
		// listener.
		Typeface typeface = StyleManager.getInstance(this).getTypeface(StyleManager.FONT_ID_FORM_FIELD);

		TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
		tvTitle.setTypeface(typeface);

		TextView tvText = (TextView) dialogView.findViewById(R.id.tv_text);
		tvText.setTypeface(typeface);
		WidgetUtils.setTextViewHtml(tvText, getString(R.string.promo_activated_text), null);
	}
}
