/*
 * IntentService started by PushReciever's daily alarm. It calls the Parse cloud function
 * "Sendnotifications" with no parameters. When the string result is non-empty, it saves that
 * result in the local notifications database under the current user's object id. The wake lock is
 * released in the callback after the call finishes, not when onHandleIntent returns.
 */
package com.solsaren.timepass.receiver;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.solsaren.timepass.sqlite.Notifications_saver;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;

public class Service_User_push extends IntentService {

	public Service_User_push() {
		super("SchedulingService");

	}

	/**
	 * intent is final so that the callback can pass it to completeWakefulIntent.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		Log.e("Service", " Push Receiver Service Function called");
		ParseCloud.callFunctionInBackground("Sendnotifications",
				new HashMap<String, Object>(),
				new FunctionCallback<String>() {

					@Override
					public void done(String result, ParseException e) {
						


						// A failed call arrives with a null result, so nothing is saved in that
						// case.
						if (result != null && !result.isEmpty()) {
							ParseUser user = ParseUser.getCurrentUser();
							Notifications_saver savenotification = new Notifications_saver(
									Service_User_push.this);
							// Open must come before Enterdata because it creates the database
							// handle that Enterdata uses. Close follows once the insert is done.
							savenotification.Open();
							savenotification.Enterdata(user.getObjectId()
									.toString(), result);
							savenotification.Close();
							Log.e("Service", "DB SUCCESS in FUnction");
						}
						// e is not checked, so this runs after errors and empty results as well,
						// and every finished call releases the wake lock.
						PushReciever.completeWakefulIntent(intent);
					}
				});

	}

}
