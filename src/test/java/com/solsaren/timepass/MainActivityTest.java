/*
 * Robolectric test of the main screen with a signed-in test user: it opens each drawer entry and
 * checks the fragment or action it leads to, then checks that the refresh menu item reloads the
 * shown feed and that the floating button opens the category chooser.
 */
package com.solsaren.timepass;

import android.widget.ListView;

import com.facebook.widget.WebDialog;
import com.solsaren.timepass.otheractivities.Prefs;
import com.solsaren.timepass.parseclasses.Posts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		TestData.reset();
		TestData.user();
	}

	/** J5: drawer entries show their feed or run their action; refresh reloads the shown feed; the FAB asks for a category. */
	@Test
	public void drawerRefreshAndFab() throws Exception {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		ListView drawer = (ListView) a.findViewById(R.id.list_slidermenu);
		// Ten drawer entries, one per position handled in MainActivity.
		assertEquals(10, drawer.getCount());
		// Null marks the three positions that run an action instead of showing a feed.
		Class<?>[] feeds = {LatestFragment.class, TrendingFragment.class, MeFragment.class, null, null, null,
				Hadees.class, Quotes.class, Shair.class, LateefayFragment.class};
		for (int i = 0; i < 10; i++) {
			if (feeds[i] != null) {
				// FeedTest.open waits for the chosen feed to finish loading before returning it.
				assertEquals(feeds[i], FeedTest.open(a, i).getClass());
			}
		}
		drawer.performItemClick(null, 3, 3);
		assertEquals("Notifications", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		drawer.performItemClick(null, 4, 4);
		assertEquals(Prefs.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		drawer.performItemClick(null, 5, 5);
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);

		// The loop last opened position 9, so the Lateefay feed is the one shown when refresh
		// runs.
		Posts p = TestData.post("new", "Lateefay", null);
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(R.id.refresh));
		TestData.idle();
		// The post saved just before the refresh is expected first, as the newest.
		assertEquals(p, LateefayFragment.adapter.getItem(0));

		// The button's click reaches fabClicked, which opens the dialog checked below.
		a.findViewById(R.id.fabbutton).performClick();
		assertEquals("Select category", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
