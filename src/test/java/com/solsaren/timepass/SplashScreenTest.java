/*
 * Drives the app's start-up screens under Robolectric and checks what each path leaves behind: the
 * activity started next, the stored user profile, the installation's user, the scheduled alarms,
 * the boot receivers and the three static relation lists on SplashScreen. Every test starts from
 * TestData.reset, so those lists, the query and the active session begin empty. The helper next
 * polls for a started activity across the splash's delayed step, and lists waits for the
 * background relation fetch. The helper net replaces the mobile and wifi network states, so online
 * and offline paths and both isInternetOn copies can be checked case by case.
 */
package com.solsaren.timepass;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.solsaren.timepass.firsttime.HelpSlide;
import com.solsaren.timepass.otheractivities.Ready_to_post;
import com.solsaren.timepass.parseclasses.Posts;
import com.solsaren.timepass.receiver.Content_boot_receiver;
import com.solsaren.timepass.receiver.User_boot_receiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.net.NetworkInfo.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	/**
	 * Static fields on SplashScreen outlive a single test in the same process, so they are cleared
	 * before each one; tests that need a signed-in user make one themselves.
	 */
	@Before
	public void setUp() {
		TestData.reset();
	}

	/** J2: login, profile saved, installation linked, both alarms and boot receivers, HelpSlide. */
	@Test
	public void firstSignIn() throws Exception {
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		ShadowActivity s = shadowOf(splash);
		splash.findViewById(R.id.login_Button).performClick();
		Intent login = s.getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Handing RESULT_OK back to the splash takes the sign-in path, which saves the profile,
		// links the installation and schedules alarms before moving on.
		s.receiveResult(login, Activity.RESULT_OK, null);
		// A first sign-in has no Notfirsttime preference, so the help slides come next rather than
		// MainActivity.
		assertEquals(HelpSlide.class.getName(), next(splash));
		ParseUser user = ParseUser.getCurrentUser();
		// profile() reads the stored _User row, so equal ids show the profile was written onto the
		// signed-in user.
		assertEquals(user.getObjectId(), profile().getObjectId());
		assertEquals("1000001", ((JSONObject) profile().get("profile")).getString("facebookId"));
		// assertSame requires the installation to hold the very current-user object, not just a
		// row with the same id.
		assertSame(user, ParseInstallation.getCurrentInstallation().get("user"));
		Set<String> got = new HashSet<String>();
		// Each alarm becomes local hour:minute plus its repeat interval, so the date is ignored: a
		// daily alarm at 11:50 gives "11:50/86400000" (24 h in ms), and the other repeats every
		// 259200000 ms, three days.
		Calendar c = Calendar.getInstance();
		for (ScheduledAlarm a : shadowOf(splash.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			c.setTimeInMillis(a.triggerAtTime);
			got.add(c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + "/" + a.interval);
		}
		// Comparing sets ignores order, but an extra or a missing alarm still fails.
		assertEquals(new HashSet<String>(Arrays.asList("11:50/86400000", "19:0/259200000")), got);
		PackageManager pm = splash.getPackageManager();
		// Both boot receivers must be explicitly enabled; the default component state fails this
		// check.
		for (Class<?> r : new Class<?>[] {User_boot_receiver.class, Content_boot_receiver.class})
			assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(splash, r)));
		lists();
	}

	/** J2: a cancelled login signs nobody in, starts nothing and shows the login button again. */
	@Test
	public void cancelledLoginStaysOnSplash() {
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		ShadowActivity s = shadowOf(splash);
		splash.findViewById(R.id.login_Button).performClick();
		// A cancel carries no data intent, as a dismissed login screen returns.
		s.receiveResult(s.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		TestData.idle();
		assertNull(ParseUser.getCurrentUser());
		// Nothing queued means the cancel started no activity, not even a delayed one.
		assertNull(s.getNextStartedActivity());
		assertFalse(splash.isFinishing());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.login_Button).getVisibility());
	}

	/** J3: with a stored profile, MainActivity after 2 s; the user's relations fetched. */
	@Test
	public void returnVisit() throws Exception {
		// One post is added to each of the three relations so each static list can be matched to
		// its own post.
		ParseUser u = TestData.user();
		String[] rel = {"likes", "dislikes", "report"};
		Posts[] p = new Posts[3];
		for (int i = 0; i < 3; i++)
			u.getRelation(rel[i]).add(p[i] = TestData.post("p" + i, "Quotes", u));
		// The profile is stored as an empty JSON object; together with the preference below, the
		// splash goes to MainActivity instead of fetching a profile.
		u.put("profile", new JSONObject());
		u.saveInBackground();
		// commit writes synchronously, so the preference is in place before the splash reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("Push_notifications", 0).edit()
				.putBoolean("Notfirsttime", true).commit();
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		assertEquals(MainActivity.class.getName(), next(splash));
		lists();
		// Kept in the same order as rel, so got[i] must start with p[i]; ids are compared because
		// the fetched objects are other instances.
		List<?>[] got = {SplashScreen.likes_results, SplashScreen.dislikes_results, SplashScreen.report_results};
		for (int i = 0; i < 3; i++)
			assertEquals(p[i].getObjectId(), ((ParseObject) got[i].get(0)).getObjectId());
	}

	/** J3: no stored profile but an open session: the profile is fetched and saved, then the app opens. */
	@Test
	public void returnVisitFetchesMissingProfile() throws Exception {
		TestData.user();
		// A plain activity hosts the session: the login intent it starts is discarded, and
		// RESULT_OK for request code 1 opens the session before the splash is created.
		Activity a = Robolectric.setupActivity(Activity.class);
		Session.openForRead(a, 1, null);
		shadowOf(a).getNextStartedActivity();
		Session.getActiveSession().onActivityResult(1, Activity.RESULT_OK, null);
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		// Without the Notfirsttime preference, the profile fetched through the session is saved
		// and the help slides follow.
		assertEquals(HelpSlide.class.getName(), next(splash));
		assertEquals("Local User", ((JSONObject) profile().get("profile")).getString("name"));
		lists();
	}

	/** J3: offline, the relations are not fetched and a toast says so. */
	@Test
	public void offlineReturnVisitShowsToast() throws Exception {
		ParseUser u = TestData.user();
		u.put("profile", new JSONObject());
		u.saveInBackground();
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		// The network is cut after setup; this relies on the network check running in the delayed
		// step that next waits for.
		net(splash, DISCONNECTED, DISCONNECTED);
		assertNotNull(next(splash));
		assertEquals("No internet access available", ShadowToast.getTextOfLatestToast());
		// Offline, neither the relation lists nor the installation's user are written.
		assertNull(SplashScreen.likes_results);
		assertNull(ParseInstallation.getCurrentInstallation().get("user"));
	}

	/** J4: each help page shows in turn; the last step opens MainActivity. */
	@Test
	public void helpSlides() {
		HelpSlide help = Robolectric.setupActivity(HelpSlide.class);
		String[] pages = help.getResources().getStringArray(R.array.help_pages);
		ViewPager pager = (ViewPager) help.findViewById(R.id.help_pager);
		Button next = (Button) help.findViewById(R.id.help_next);
		for (int i = 0; i < pages.length; i++) {
			TestData.idle();
			assertEquals(i, pager.getCurrentItem());
			boolean shown = false;
			// The pager also keeps neighbouring pages as children, so the expected text is looked
			// for among all children rather than at a fixed index.
			for (int k = 0; k < pager.getChildCount(); k++)
				shown |= pages[i].equals(((TextView) pager.getChildAt(k)).getText().toString());
			assertTrue(shown);
			// Only the last page labels the button "Start".
			assertEquals(i == pages.length - 1 ? "Start" : "Next", next.getText().toString());
			next.performClick();
		}
		assertEquals(MainActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		assertTrue(help.isFinishing());
	}

	/** J23: online the likes relation is re-read; offline nothing changes. */
	@Test
	public void updateMe() throws Exception {
		ParseUser u = TestData.user();
		Posts p = TestData.post("p", "Quotes", u);
		u.getRelation("likes").add(p);
		u.saveInBackground();
		Context c = RuntimeEnvironment.getApplication();
		// update_me is called directly, with no activity; its result is read straight after the
		// call.
		SplashScreen.update_me(c);
		assertEquals(p.getObjectId(), SplashScreen.likes_results.get(0).getObjectId());
		// The query it leaves in SplashScreen.query finds the one liked post when run again.
		assertEquals(1, SplashScreen.query.find().size());
		List<ParseObject> old = SplashScreen.likes_results;
		ParseQuery<ParseObject> q = SplashScreen.query;
		net(c, DISCONNECTED, DISCONNECTED);
		SplashScreen.update_me(c);
		// Offline, update_me replaces neither the list nor the query, so the same objects remain.
		assertSame(old, SplashScreen.likes_results);
		assertSame(q, SplashScreen.query);
	}

	/** J24: one Flurry session per visible period; the app open is tracked. */
	@Test
	public void analytics() {
		// Open sessions are compared to the count taken here, not to zero.
		int before = FlurryAgent.getOpenSessions();
		ActivityController<SplashScreen> a = Robolectric.buildActivity(SplashScreen.class).create();
		assertEquals(1, ParseAnalytics.getAppOpenedCount());
		for (int i = 0; i < 2; i++) {
			// The first pass uses start and the second restart after stop, so a session opens each
			// time the screen becomes visible and closes on stop.
			if (i == 0) a.start(); else a.restart();
			assertEquals(before + 1, FlurryAgent.getOpenSessions());
			a.stop();
			assertEquals(before, FlurryAgent.getOpenSessions());
		}
	}

	/** Rules: both isInternetOn: connected or connecting on either type is online; a missing type is skipped. */
	@Test
	public void isInternetOn() {
		Context c = RuntimeEnvironment.getApplication();
		// Each row gives the mobile state, the wifi state and the expected result; null means
		// there is no network info of that type. For example, SUSPENDED with UNKNOWN is offline,
		// because neither is connected or connecting.
		Object[][] cases = {{CONNECTED, DISCONNECTED, true}, {CONNECTING, DISCONNECTED, true},
				{DISCONNECTED, CONNECTED, true}, {DISCONNECTED, CONNECTING, true},
				{DISCONNECTED, DISCONNECTED, false}, {SUSPENDED, UNKNOWN, false},
				{null, CONNECTED, true}, {null, null, false}};
		for (Object[] k : cases) {
			net(c, (State) k[0], (State) k[1]);
			// The row is the failure message, so a failing case names itself.
			assertEquals(Arrays.toString(k), k[2], SplashScreen.isInternetOn(c));
			// Ready_to_post's copy is checked only when mobile info exists.
			if (k[0] != null)
				assertEquals(Arrays.toString(k), k[2], Ready_to_post.isInternetOn(c));
		}
	}

	private static void net(Context c, State mobile, State wifi) {
		State[] s = {mobile, wifi};
		// Types 0 and 1 are ConnectivityManager's mobile and wifi types; each gets available
		// network info in the given state, or none.
		for (int t = 0; t < 2; t++)
			shadowOf(c.getSystemService(ConnectivityManager.class)).setNetworkInfo(t, s[t] == null ? null
					: ShadowNetworkInfo.newInstance(null, t, 0, true, s[t]));
	}

	/** The class started next, waiting up to 5 s for the splash's 2 s delay. */
	private static String next(Activity a) throws Exception {
		ShadowActivity s = shadowOf(a);
		// peek leaves the intent queued for the get below; if nothing starts within 100 polls, the
		// get returns null and the call throws.
		for (int i = 0; i < 100 && s.peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
			TestData.idle();
		}
		return s.getNextStartedActivity().getComponent().getClassName();
	}

	/** Waits for app_initializing's three threads. */
	private static void lists() throws Exception {
		// Only sleeps, without idling the looper, because the lists are set off the main thread;
		// at most 100 polls of 20 ms.
		for (int i = 0; i < 100 && (SplashScreen.likes_results == null || SplashScreen.dislikes_results == null
				|| SplashScreen.report_results == null); i++)
			Thread.sleep(20);
		assertNotNull(SplashScreen.report_results);
		assertNotNull(SplashScreen.dislikes_results);
		assertNotNull(SplashScreen.likes_results);
	}

	private static ParseObject profile() throws Exception {
		// Reads from the store rather than the cached current user, so it shows what was saved;
		// index 0 is the only user these tests make.
		return ParseQuery.getQuery("_User").find().get(0);
	}
}
