// Stand-in written for this project. It replaces the interstitial of the ad network SDK that
// MainActivity.ShowAd uses, which is not served. A real interstitial loads and shows a full-screen
// ad; this one shows a plain placeholder dialog with the word "Ad" and a close button, and counts
// how many it showed (getShownCount).
package com.adnetwork;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A placeholder full-screen ad.
 */
public class InterstitialAd {

	private static int shownCount = 0;

	private final Context context;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	/** Shows the placeholder and counts it. */
	public void show() {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);

		TextView text = new TextView(context);
		text.setText("Ad");
		text.setTextSize(32);
		text.setGravity(Gravity.CENTER);
		layout.addView(text);

		Button close = new Button(context);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		layout.addView(close);

		dialog.setContentView(layout);
		dialog.show();
		synchronized (InterstitialAd.class) {
			shownCount++;
		}
	}

	public static synchronized int getShownCount() {
		return shownCount;
	}
}
