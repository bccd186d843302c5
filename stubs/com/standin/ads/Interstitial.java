// Stand-in ad network (ad services are not rebuilt here): a plain full-screen dialog with a Close button.
package com.standin.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;

public class Interstitial {
	private final Activity activity;

	public Interstitial(Activity activity) {
		this.activity = activity;
	}

	/** Received only while the device reports a connected active network. */
	public boolean load() {
		NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/** Returns false when the activity is finishing; onClosed runs when the user closes the ad. */
	public boolean show(final Runnable onClosed) {
		if (activity.isFinishing()) {
			return false;
		}
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		Button close = new Button(activity);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(close);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				onClosed.run();
			}
		});
		dialog.show();
		return true;
	}
}
