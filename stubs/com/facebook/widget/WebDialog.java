// Stand-in written for this project. It replaces com.facebook.widget.WebDialog of the Facebook
// Android SDK 3, which is not served. The real class shows Facebook's app-request ("invite
// friends") web page; this one is a plain dialog built in code showing the "message" parameter and
// a "Send" button that records the request (getSentRequests, getSentCount) and dismisses.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app-request dialog. Each "Send" adds the request's message to a static list.
 */
public class WebDialog extends Dialog {

	private static final List<String> sentRequests = Collections.synchronizedList(new ArrayList<String>());

	/** Builds the app-request dialog for a session with its parameters ("message"). */
	public static class RequestsDialogBuilder {
		private final Context context;
		private final Bundle params;

		public RequestsDialogBuilder(Context context, Session session, Bundle params) {
			// The session is not needed: the one local account sends every request.
			this.context = context;
			this.params = (params != null) ? params : new Bundle();
		}

		public WebDialog build() {
			return new WebDialog(context, params.getString("message"));
		}
	}

	private WebDialog(Context context, final String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 24, 24, 24);

		TextView text = new TextView(context);
		text.setText(message != null ? message : "");
		layout.addView(text);

		Button send = new Button(context);
		send.setText("Send");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sentRequests.add(message);
				dismiss();
			}
		});
		layout.addView(send);

		setContentView(layout);
	}

	/** Messages of the requests sent so far, oldest first. The list is live: tests may clear it. */
	public static List<String> getSentRequests() {
		return sentRequests;
	}

	public static int getSentCount() {
		return sentRequests.size();
	}
}
