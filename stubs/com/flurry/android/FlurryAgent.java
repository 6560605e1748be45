// Stand-in written for this project. It replaces com.flurry.android.FlurryAgent of the Flurry
// analytics SDK, which is not served. The real class reports sessions to Flurry's servers; this
// one only counts the sessions started and not yet ended (getOpenSessions).
package com.flurry.android;

import android.content.Context;

/**
 * Counts open analytics sessions: onStartSession adds one, onEndSession takes one away.
 */
public class FlurryAgent {

	private static int openSessions = 0;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
	}

	/** An end without a matching start leaves the count at zero. */
	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0)
			openSessions--;
	}

	public static synchronized int getOpenSessions() {
		return openSessions;
	}
}
