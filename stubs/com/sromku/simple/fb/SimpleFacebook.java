// Stand-in written for this project. It replaces com.sromku.simple.fb.SimpleFacebook of the
// Simple Facebook library, which is not served. The real class wraps the Facebook SDK for an
// activity; this one only keeps the activity it was last given, in one shared instance.
package com.sromku.simple.fb;

import android.app.Activity;

/**
 * One shared instance bound to the activity given to the latest getInstance call.
 */
public class SimpleFacebook {

	private static SimpleFacebook instance = null;
	private Activity activity;

	private SimpleFacebook() {
	}

	public static synchronized SimpleFacebook getInstance(Activity activity) {
		if (instance == null)
			instance = new SimpleFacebook();
		instance.activity = activity;
		return instance;
	}
}
