// Stand-in written for this project. It replaces com.facebook.Session of the Facebook Android
// SDK 3, which is not served. The real class holds a Facebook login session with an access token;
// this one signs in one local account whose id and name come from the Java system properties
// facebook.account.id and facebook.account.name (defaults "1000001" and "Local User").
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A sign-in session for the one local account. openForRead makes a new unopened session active
 * and shows LoginActivity; the activity result handed to onActivityResult opens it.
 */
public class Session {

	static final String DEFAULT_ACCOUNT_ID = "1000001";
	static final String DEFAULT_ACCOUNT_NAME = "Local User";

	private static Session activeSession = null;

	private boolean opened = false;
	/** Request code of the login screen this session waits for; -1 when none is pending. */
	private int pendingRequestCode = -1;
	private final List<String> permissions = new ArrayList<String>();

	private Session() {
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	public boolean isOpened() {
		return opened;
	}

	/** The local account's id, read from the setting each time. */
	public String getUserId() {
		return accountId();
	}

	/**
	 * Creates a new unopened session, makes it the active one and starts LoginActivity for a
	 * result with the given request code.
	 */
	public static void openForRead(Activity activity, int requestCode, List<String> permissions) {
		Session session = new Session();
		session.pendingRequestCode = requestCode;
		if (permissions != null)
			session.permissions.addAll(permissions);
		setActiveSession(session);
		Intent login = new Intent(activity, LoginActivity.class);
		activity.startActivityForResult(login, requestCode);
	}

	/**
	 * Handles the result of the login screen: true when requestCode is the one this session waits
	 * for (the session opens if resultCode is RESULT_OK), false for any other request.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (pendingRequestCode == -1 || requestCode != pendingRequestCode)
			return false;
		pendingRequestCode = -1;
		if (resultCode == Activity.RESULT_OK)
			opened = true;
		return true;
	}

	static String accountId() {
		return System.getProperty("facebook.account.id", DEFAULT_ACCOUNT_ID);
	}

	static String accountName() {
		return System.getProperty("facebook.account.name", DEFAULT_ACCOUNT_NAME);
	}
}
