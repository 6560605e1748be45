/*
 * Sets up the Parse SDK once per app process. It enables the local datastore, registers the Images
 * and Posts subclasses, initializes Parse and Facebook login, and makes SplashScreen the activity
 * that push notifications open.
 */
package com.solsaren.timepass.parseclasses;

import android.app.Application;

import com.solsaren.timepass.SplashScreen;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.PushService;

public class ParseApplication extends Application {

	private String APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
	private String CLIENT_ID = "YOUR_PARSE_CLIENT_KEY";

	@Override
	public void onCreate() {
		super.onCreate();
		
		Parse.enableLocalDatastore(this);

		// After setting up tables initialize it

		ParseObject.registerSubclass(Images.class);
		ParseObject.registerSubclass(Posts.class);

		// The local datastore and the subclass registrations come before initialize, which is the
		// order the Parse SDK expects.
		Parse.initialize(this, APPLICATION_ID, CLIENT_ID);
		
		ParseFacebookUtils.initialize("YOUR_FACEBOOK_APP_ID");
		
		PushService.setDefaultPushCallback(this, SplashScreen.class);
	}

}
