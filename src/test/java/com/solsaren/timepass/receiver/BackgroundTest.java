/*
 * Tests the app's background work under Robolectric. This covers the Prefs screen that turns the
 * two alarms and their boot receivers on and off, the PushReciever and ContentReciever alarms with
 * the services they start, the receivers that set alarms again after boot or a network change, and
 * the Notifications_saver store. Alarms are read back from ShadowAlarmManager by the class their
 * PendingIntent targets, sorted so lists compare in a fixed order. fire delivers a scheduled alarm
 * to its receiver and checks that the started service holds a wake lock. The run helpers then call
 * onHandleIntent directly and later check the lock is released.
 */
package com.solsaren.timepass.receiver;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.ListView;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.solsaren.timepass.MainActivity;
import com.solsaren.timepass.R;
import com.solsaren.timepass.SplashScreen;
import com.solsaren.timepass.TestData;
import com.solsaren.timepass.otheractivities.Prefs;
import com.solsaren.timepass.parseclasses.Posts;
import com.solsaren.timepass.sqlite.Notifications_saver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, alarms, their receivers and services, and the notification store (J18-J22). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/**
	 * ON and OFF are compared with the boot receivers' enabled states returned by boot().
	 */
	private static final int ON = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	private static final int OFF = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Resets shared test data, because users and posts from one test would change another's
		// counts.
		TestData.reset();
	}

	/** J18: feedback mail; leaving with both options off cancels both alarms, on again sets them. */
	@Test
	public void settingsFeedbackAndAlarms() {
		// Both alarms are set before Prefs opens, so turning the options off has something to
		// cancel.
		new PushReciever().setAlarm(app);
		new ContentReciever().setAlarm(app);
		ActivityController<Prefs> c = Robolectric.buildActivity(Prefs.class).setup();
		// Row 2 is feedback. The mail intent arrives wrapped, so it is read from EXTRA_INTENT.
		click(c, 2);
		Intent mail = shadowOf(c.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The data string is decoded before comparing, so the check does not depend on how the
		// mailto Uri was encoded.
		assertEquals("mailto:support@feedback.example?subject=Feedback", Uri.decode(mail.getDataString()));
		click(c, 0);
		click(c, 1);
		// Alarms are only checked after the screen is destroyed; leaving the screen applies the
		// choices.
		c.pause().stop().destroy();
		assertTrue(armed().isEmpty());
		// Turning the options off also disables both boot receivers, so a reboot would not set the
		// alarms again.
		assertEquals(List.of(OFF, OFF), boot());
		c = Robolectric.buildActivity(Prefs.class).setup();
		click(c, 0);
		click(c, 1);
		c.pause().stop().destroy();
		// armed() is sorted, which puts ContentReciever before PushReciever.
		assertEquals(List.of(ContentReciever.class.getName(), PushReciever.class.getName()), armed());
		assertEquals(List.of(ON, ON), boot());
	}

	/** J18 rules: on without marker sets nothing; one option off cancels only its own alarm. */
	@Test
	public void settingsAlarmRules() {
		// With no alarm set beforehand, opening and leaving Prefs schedules nothing.
		Robolectric.buildActivity(Prefs.class).setup().destroy();
		assertTrue(armed().isEmpty());
		new PushReciever().setAlarm(app);
		new ContentReciever().setAlarm(app);
		ActivityController<Prefs> c = Robolectric.buildActivity(Prefs.class).setup();
		click(c, 0);
		c.destroy();
		// Row 0 controls only the PushReciever alarm and User_boot_receiver. boot() lists the user
		// receiver first, hence OFF, ON.
		assertEquals(List.of(ContentReciever.class.getName()), armed());
		assertEquals(List.of(OFF, ON), boot());
	}

	/** J19: the daily alarm runs Sendnotifications on my posts' counts, stored for me only and listed in the drawer. */
	@Test
	public void userAlarmStoresAnswer() {
		// The other user's 4 likes must not count toward my total.
		ParseUser other = TestData.user();
		rated(other, 4, 0);
		ParseUser me = TestData.user();
		rated(me, 3, 1);
		// My two posts hold 3 + 2 = 5 likes and 0 + 1 = 1 dislike, the numbers expected in the
		// stored message.
		rated(me, 2, 0);
		new PushReciever().setAlarm(app);
		runUserService();
		assertEquals(List.of("Your posts have 5 likes and 1 dislike"), stored(me.getObjectId()));
		assertTrue(stored(other.getObjectId()).isEmpty());
		assertFalse(wakeLock().isHeld());
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		((ListView) a.findViewById(R.id.list_slidermenu)).performItemClick(null, 3, 3);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your posts have 5 likes and 1 dislike", d.getListView().getAdapter().getItem(0));
	}

	/** J19 rules: posts holding no likes or dislikes answer empty, an error answers none: nothing stored; lock released. */
	@Test
	public void userAlarmErrorOrEmptyStoresNothing() {
		ParseUser me = TestData.user();
		// A post with no likes or dislikes: the answer is empty and nothing may be stored.
		rated(me, 0, 0);
		new PushReciever().setAlarm(app);
		runUserService();
		assertFalse(wakeLock().isHeld());
		// Redefines the cloud function to throw, so the second run gets an error instead of an
		// answer.
		ParseCloud.define("Sendnotifications", p -> {
			throw new ParseException(ParseException.SCRIPT_ERROR, "failed");
		});
		runUserService();
		assertFalse(wakeLock().isHeld());
		assertTrue(stored(me.getObjectId()).isEmpty());
	}

	/** J20: no alert for the first alarm after setAlarm, then one of the messages opening SplashScreen. */
	@Test
	public void contentAlarmNotifiesAfterFirst() {
		new ContentReciever().setAlarm(app);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first run after setAlarm must post no notification.
		Service_Content_push service = runContentService();
		assertEquals(0, shadowOf(nm).size());
		assertFalse(wakeLock().isHeld());
		runContentService();
		Notification n = shadowOf(nm).getNotification(Service_Content_push.NOTIFICATION_ID);
		assertEquals("Timepass Alert", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// The text must be one of the service's Messages.
		assertTrue(text, Arrays.asList(service.Messages).contains(text));
		assertEquals(SplashScreen.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertFalse(wakeLock().isHeld());
	}

	/** J21: boot sets both alarms again; a connected network sets the daily one, after 11:50 first for tomorrow. */
	@Test
	public void bootAndNetworkRearm() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		new User_boot_receiver().onReceive(app, boot);
		new Content_boot_receiver().onReceive(app, boot);
		assertEquals(List.of(ContentReciever.class.getName(), PushReciever.class.getName()), armed());
		// getNextScheduledAlarm removes the alarm it returns, so this empty loop empties the
		// schedule before the network case.
		while (alarms().getNextScheduledAlarm() != null) {
		}
		// a time zone where it is now 18:00
		TimeZone tz = TimeZone.getDefault();
		long now = System.currentTimeMillis(), day = AlarmManager.INTERVAL_DAY;
		// The offset makes local time now 18:00. For example, if now % day is 6 hours, the offset
		// is (18 - 6) = 12 hours, and + day then % day keeps it within 0 to day. 18:00 is past
		// 11:50, so the alarm must fall on the next day.
		TimeZone.setDefault(new SimpleTimeZone((int) ((18 * 3600000L - now % day + day) % day), "T"));
		try {
			network(NetworkInfo.State.CONNECTED, null);
		} finally {
			TimeZone.setDefault(tz);
		}
		assertEquals(List.of(PushReciever.class.getName()), armed());
		long wait = alarms().getScheduledAlarms().get(0).triggerAtTime - now;
		// The trigger lies after now and within one day.
		assertTrue(wait > 0 && wait < day);
	}

	/** J21 rules: no network sets nothing; a wifi still connecting (no mobile) sets the alarm. */
	@Test
	public void networkStates() {
		network(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
		assertTrue(armed().isEmpty());
		// A null mobile state means no mobile NetworkInfo at all. A wifi that is still connecting
		// must be enough to set the alarm.
		network(null, NetworkInfo.State.CONNECTING);
		assertEquals(List.of(PushReciever.class.getName()), armed());
	}

	/** J22: rows per user, counts, deleting all, and a version upgrade. */
	@Test
	public void notificationStore() {
		// Open returns the store itself, which lets the calls chain.
		Notifications_saver db = new Notifications_saver(app).Open();
		db.Enterdata("a", "one");
		db.Enterdata("b", "two");
		db.Enterdata("a", "three");
		// Rows are kept per user, in the order they were entered.
		assertEquals(List.of("one", "three"), db.getSearchData("a"));
		assertEquals(2, db.getcount("a"));
		assertEquals(1, db.getcount("b"));
		assertTrue(db.getSearchData("c").isEmpty());
		db.deletealldata();
		assertEquals(0, db.getcount("a") + db.getcount("b"));
		db.Enterdata("a", "four");
		// a later release raises the version: the table is made afresh
		SQLiteOpenHelper h = ReflectionHelpers.getField(db, "ourSaver");
		h.onUpgrade(h.getWritableDatabase(), 1, 2);
		// After the upgrade from version 1 to 2 the row entered just before is gone.
		assertEquals(0, db.getcount("a"));
		db.Close();
	}

	private static void click(ActivityController<Prefs> c, int row) {
		// Idles first so work left by setup or the previous click has run before the row is
		// clicked.
		TestData.idle();
		c.get().getListView().performItemClick(null, row, row);
	}

	private List<Integer> boot() {
		PackageManager pm = app.getPackageManager();
		// Always in the order user receiver, content receiver, matching the expected lists.
		return List.of(pm.getComponentEnabledSetting(new ComponentName(app, User_boot_receiver.class)),
				pm.getComponentEnabledSetting(new ComponentName(app, Content_boot_receiver.class)));
	}

	/** A post of author's holding the given counts, made through the app's own counters. */
	private static void rated(ParseUser author, int likes, int dislikes) {
		// Counts go through setlike and setdislike, so the stored values match what the app itself
		// would save.
		Posts p = TestData.post("rated", "Quotes", author);
		for (int i = 0; i < likes; i++)
			p.setlike();
		for (int i = 0; i < dislikes; i++)
			p.setdislike();
		p.saveInBackground();
	}

	private void runUserService() {
		Intent i = fire(new PushReciever(), Service_User_push.class);
		// onHandleIntent is called directly on the created service, so its work runs at once on
		// the test thread.
		Robolectric.buildService(Service_User_push.class, i).create().get().onHandleIntent(i);
		// Idles so the store writes and cloud answers from the service complete before the test
		// reads them.
		TestData.idle();
	}

	private Service_Content_push runContentService() {
		Intent i = fire(new ContentReciever(), Service_Content_push.class);
		Service_Content_push s = Robolectric.buildService(Service_Content_push.class, i).create().get();
		s.onHandleIntent(i);
		return s;
	}

	/** Fires the receiver's alarm; returns the service it started, its wake lock held. */
	private Intent fire(BroadcastReceiver receiver, Class<?> started) {
		// Only alarms whose target is this receiver's class are delivered. The intent given is the
		// one held by the alarm's PendingIntent.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
			if (target(a).equals(receiver.getClass().getName())) {
				receiver.onReceive(app, shadowOf(a.operation).getSavedIntent());
			}
		}
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(started.getName(), service.getComponent().getClassName());
		// The receiver must hold a wake lock by the time the service starts. The tests check later
		// that the service released it.
		assertTrue(wakeLock().isHeld());
		return service;
	}

	private void network(NetworkInfo.State mobile, NetworkInfo.State wifi) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Type 0 is mobile and type 1 is wifi. A null state leaves no NetworkInfo for that type.
		shadowOf(cm).setNetworkInfo(0, info(0, mobile));
		shadowOf(cm).setNetworkInfo(1, info(1, wifi));
		new User_push_internet().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private static NetworkInfo info(int type, NetworkInfo.State state) {
		return state == null ? null : ShadowNetworkInfo.newInstance(null, type, 0, true, state);
	}

	private List<String> stored(String user) {
		// Each call opens and closes its own store, so no connection stays open between checks.
		Notifications_saver db = new Notifications_saver(app).Open();
		List<String> rows = db.getSearchData(user);
		db.Close();
		return rows;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private List<String> armed() {
		List<String> names = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
			names.add(target(a));
		}
		// Sorting by natural order makes the list independent of the order in which alarms were
		// scheduled.
		names.sort(null);
		return names;
	}

	private static String target(ShadowAlarmManager.ScheduledAlarm a) {
		return shadowOf(a.operation).getSavedIntent().getComponent().getClassName();
	}

	private static PowerManager.WakeLock wakeLock() {
		// Only the most recently created wake lock is checked.
		return ShadowPowerManager.getLatestWakeLock();
	}
}
