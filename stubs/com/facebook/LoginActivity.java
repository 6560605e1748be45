// Stand-in written for this project. It replaces com.facebook.LoginActivity of the Facebook
// Android SDK 3, which is not served. The real activity shows Facebook's login page; this one is
// a plain screen built in code for the one local account: "Log in" returns RESULT_OK, "Cancel" or
// back returns RESULT_CANCELED.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Login screen started by Session.openForRead. It shows the local account's name with a
 * "Log in" and a "Cancel" button.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaving by back or Cancel reports a cancelled login.
		setResult(RESULT_CANCELED);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(32, 32, 32, 32);

		TextView account = new TextView(this);
		account.setText(Session.accountName());
		account.setGravity(Gravity.CENTER);
		account.setTextSize(20);
		layout.addView(account);

		Button login = new Button(this);
		login.setText("Log in");
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		layout.addView(login);

		Button cancel = new Button(this);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		layout.addView(cancel);

		setContentView(layout);
	}
}
