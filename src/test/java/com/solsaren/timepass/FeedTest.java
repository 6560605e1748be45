package com.solsaren.timepass;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

import com.adnetwork.InterstitialAd;
import com.facebook.widget.WebDialog;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.solsaren.timepass.adapter.PostsAdapter;
import com.solsaren.timepass.parseclasses.Posts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	@Before
	public void setUp() {
		TestData.reset();
		TestData.user();
	}

	/** J6: a category feed, newest first, 10 a page, next page at the list end, pull to refresh and the list end again; offline rows are the pinned ones. */
	@Test
	public void feedPagesRefreshesAndWorksOffline() throws Exception {
		TestData.post("other", "Islamic", null);
		List<Posts> q = new ArrayList<Posts>();
		for (int i = 0; i < 12; i++) {
			Thread.sleep(2);
			q.add(0, TestData.post("q" + i, "Quotes", null));
		}
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		Fragment f = open(a, 7);
		assertEquals(q.subList(0, 10), items(list(f)));
		((AbsListView.OnScrollListener) f).onScroll(list(f), 0, 10, 10);
		TestData.idle();
		assertEquals(q, items(list(f)));

		Thread.sleep(2);
		Posts fresh = TestData.post("fresh", "Quotes", null);
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		((SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
		TestData.idle();
		assertEquals(q.subList(0, 10), items(list(f)));
		shadowOf(cm).setActiveNetworkInfo(on);
		((SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
		TestData.idle();
		assertEquals(fresh, items(list(f)).get(0));
		end(list(f));
		assertEquals(13, list(f).getAdapter().getCount());
	}

	/** J7: the FAB hides scrolling down and shows scrolling up; a 1 px move does not count, 2 px does. */
	@Test
	public void fabFollowsScrollDirection() throws Exception {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		AbsListView.OnScrollListener f = detach(open(a, 8));
		final View row = new View(a);
		ListView lv = new ListView(a) {
			@Override
			public View getChildAt(int i) {
				return row;
			}
		};
		View fab = a.findViewById(R.id.fabbutton);
		String s = "";
		for (int top : new int[] {0, -1, -3, -2, 0}) {
			row.setTop(top);
			f.onScroll(lv, 0, 1, 10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			s += fab.getTranslationY() > 0 ? "H" : "-";
		}
		assertEquals("--HH-", s);
	}

	/** J7: after the baseline list end, invite friends at the 1st, an ad at the 4th, invite at the 7th. */
	@Test
	public void listEndsAlternateInviteAndAd() throws Exception {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		AbsListView.OnScrollListener f = detach(open(a, 1));
		ListView lv = new ListView(a);
		String s = "";
		for (int n = 1; n <= 8; n++) {
			Dialog before = ShadowDialog.getLatestDialog();
			int ads = InterstitialAd.getShownCount();
			f.onScroll(lv, 0, n, n);
			TestData.idle();
			Dialog d = ShadowDialog.getLatestDialog();
			s += InterstitialAd.getShownCount() > ads ? "A" : d != before && d instanceof WebDialog ? "W" : "-";
		}
		assertEquals("-W--A--W", s);
	}

	/** J14: Me shows tabtemp while I have no posts, the posts I liked, and after a refresh my posts newest first. */
	@Test
	public void meShowsMyPostsAndLikes() throws Exception {
		ParseUser me = ParseUser.getCurrentUser();
		Posts liked = TestData.post("liked", "Quotes", null);
		TestData.post("not liked", "Quotes", null);
		like(me, liked);
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		Fragment f = open(a, 2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tabtemp).getVisibility());
		assertEquals(asList(liked), items((ListView) a.findViewById(R.id.like_list)));
		Posts mine1 = TestData.post("m1", "Quotes", me);
		Thread.sleep(2);
		Posts mine2 = TestData.post("m2", "Quotes", me);
		((MeFragment) f).onRefresh();
		TestData.idle();
		assertEquals(asList(mine2, mine1), items(list(f)));
		assertEquals(View.GONE, a.findViewById(R.id.tabtemp).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tab1).getVisibility());
	}

	/** A page load that fails is told in a toast, in a feed and in Me. */
	@Test
	public void failedLoadsAreToldInAToast() throws Exception {
		ParseCloud.beforeFind("Posts", params -> {
			throw new ParseException(ParseException.CONNECTION_FAILED, "server down");
		});
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		for (int position : new int[] {2, 7}) {
			ShadowToast.reset();
			open(a, position);
			assertEquals("Error loading: server down", ShadowToast.getTextOfLatestToast());
		}
	}

	/** J14 after a refresh: pull to refresh pages my posts again at the list end, the refresh item both tabs. */
	@Test
	public void meListEndsLoadAgainAfterRefresh() throws Exception {
		ParseUser me = ParseUser.getCurrentUser();
		for (int i = 0; i < 11; i++) {
			like(me, TestData.post("m" + i, "Quotes", me));
		}
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		MeFragment f = (MeFragment) open(a, 2);
		ListView posts = list(f);
		ListView likes = (ListView) a.findViewById(R.id.like_list);
		end(posts);
		end(likes);
		f.onRefresh();
		TestData.idle();
		end(posts);
		assertEquals(11, posts.getAdapter().getCount());
		f.refreshObject();
		TestData.idle();
		end(posts);
		end(likes);
		assertEquals(asList(11, 11), asList(posts.getAdapter().getCount(), likes.getAdapter().getCount()));
	}

	/** PostsAdapter query per name, and reported posts left out. */
	@Test
	public void queryPerNameLeavesReportedOut() throws Exception {
		ParseUser me = ParseUser.getCurrentUser();
		Posts x = scored("x", "Quotes", me, 5);
		Posts y = scored("y", "Islamic Quotes", null, 9);
		Posts z = scored("z", "Shair o Shairi", null, 1);
		assertEquals(asList(z, y, x), load("Latest"));
		assertEquals(asList(y, x, z), load("Trending"));
		assertEquals(asList(y, x), load("Quotes"));
		assertEquals(asList(x), load("Posts"));
		like(me, z);
		assertEquals(asList(z), load("Likes"));
		SplashScreen.report_results = new ArrayList<ParseObject>(asList(y));
		assertEquals(asList(z, x), load("Latest"));
	}

	/**
	 * Lets the shown feed finish its setup thread before and after the click, since a feed left
	 * before that has no activity. A new feed first shows the adapter its class last made.
	 */
	static Fragment open(MainActivity a, int position) throws InterruptedException {
		Adapter before = list(settle(a, null)).getAdapter();
		((ListView) a.findViewById(R.id.list_slidermenu)).performItemClick(null, position, position);
		TestData.idle();
		return settle(a, before);
	}

	private static Fragment settle(MainActivity a, Adapter before) throws InterruptedException {
		Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		for (int i = 0; i < 250 && (!shown(list(f), a) || list(f).getAdapter() == before); i++) {
			Thread.sleep(20);
			TestData.idle();
		}
		return f;
	}

	/** Scrolls the list to its end through the list's own scroll listener. */
	private static void end(ListView lv) {
		int n = lv.getAdapter().getCount();
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(lv, "mOnScrollListener");
		l.onScroll(lv, 0, n, n);
		TestData.idle();
	}

	/** Takes the fragment's scroll listener off its list, so that only the test scrolls. */
	private static AbsListView.OnScrollListener detach(Fragment f) {
		list(f).setOnScrollListener(null);
		return (AbsListView.OnScrollListener) f;
	}

	private static boolean shown(ListView lv, Activity a) {
		return lv.getAdapter() instanceof PostsAdapter && ((PostsAdapter) lv.getAdapter()).getContext() == a;
	}

	private static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(R.id.post_list);
	}

	private static List<Object> items(ListView lv) {
		List<Object> l = new ArrayList<Object>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			l.add(lv.getAdapter().getItem(i));
		}
		return l;
	}

	private static List<Object> load(String name) {
		PostsAdapter ad = new PostsAdapter(RuntimeEnvironment.getApplication(), name, null);
		ad.loadObjects();
		TestData.idle();
		List<Object> l = new ArrayList<Object>();
		for (int i = 0; i < ad.getCount(); i++) {
			l.add(ad.getItem(i));
		}
		return l;
	}

	private static Posts scored(String desc, String category, ParseUser author, int score) throws Exception {
		Thread.sleep(2);
		Posts p = TestData.post(desc, category, author);
		p.put("score", score);
		p.saveInBackground();
		return p;
	}

	private static void like(ParseUser user, Posts post) {
		user.getRelation("likes").add(post);
		user.saveInBackground();
		SplashScreen.query = user.getRelation("likes").getQuery();
	}
}
