/*
 * Robolectric test of app start-up: checks the Parse setup the application performs, then starts
 * the splash screen and checks that it shows the login button, records one app-open event and
 * starts no other activity.
 */
package com.solsaren.timepass;

import android.view.View;

import com.parse.Parse;
import com.parse.ParseAnalytics;
import com.parse.ParseFacebookUtils;
import com.parse.ParseQuery;
import com.parse.PushService;
import com.solsaren.timepass.parseclasses.Posts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		// Clears the shared test data so earlier tests leave nothing behind.
		TestData.reset();
	}

	/** J1: the application sets Parse up; the splash shows the login button and does nothing else. */
	@Test
	public void startShowsLoginAndSetsParseUp() throws Exception {
		assertTrue(Parse.isLocalDatastoreEnabled());
		assertNotNull(Parse.getApplicationId());
		assertNotNull(ParseFacebookUtils.getFacebookAppId());
		assertEquals(SplashScreen.class, PushService.getDefaultPushCallback());
		// Saving and then querying a post checks that results come back as the Posts subclass.
		TestData.post("a post", "Quotes", null);
		TestData.idle();
		assertTrue(new ParseQuery<Posts>("Posts").find().get(0) instanceof Posts);

		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		// Sleeps 2.1 s of real time and then idles the queues, so work the splash scheduled within
		// that time has run before the checks.
		Thread.sleep(2100);
		TestData.idle();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.login_Button).getVisibility());
		// Exactly one app-open event is expected for this single start.
		assertEquals(1, ParseAnalytics.getAppOpenedCount());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
