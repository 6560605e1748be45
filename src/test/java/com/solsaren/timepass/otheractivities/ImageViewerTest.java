/*
 * Exercises ImageViewer, the pager over one category's posts, and its Fragment_Images pages: where
 * paging starts, like and dislike state, sharing, saving and reporting from the page menu, and the
 * ad shown on leaving. setUp makes one post in another category and three "Quotes" posts 2 ms
 * apart, so their creation order is distinct. start opens the viewer with the tapped id and the
 * category and polls until the pager has an adapter or a toast appears. page0 asks the adapter for
 * position 0, and tap, width and desc read what that page shows.
 */
package com.solsaren.timepass.otheractivities;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.AlertDialog;
import android.app.IActivityClientController;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.adnetwork.InterstitialAd;
import com.facebook.Request;
import com.facebook.Session;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.solsaren.timepass.MainActivity;
import com.solsaren.timepass.R;
import com.solsaren.timepass.SplashScreen;
import com.solsaren.timepass.TestData;
import com.solsaren.timepass.parseclasses.Posts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

	/**
	 * Author of every post, and the user whose likes, dislikes and report relations the checks
	 * read.
	 */
	private ParseUser user;
	/**
	 * The "Quotes" posts in creation order, so index 0 is the oldest and index 2 the newest.
	 */
	private List<Posts> quotes = new ArrayList<Posts>();

	@Before
	public void setUp() throws Exception {
		TestData.reset();
		user = TestData.user();
		SplashScreen.likes_results = new ArrayList<ParseObject>();
		SplashScreen.dislikes_results = new ArrayList<ParseObject>();
		SplashScreen.report_results = new ArrayList<ParseObject>();
		// A post in another category: it must never appear in a "Quotes" viewer, which is why
		// counts top out at 3.
		TestData.post("a joke", "Lateefay", user);
		for (int i = 0; i < 3; i++) {
			// The sleep keeps creation times distinct, so ordering by date is fixed.
			Thread.sleep(2);
			quotes.add(TestData.post("quote " + i, "Quotes", user));
		}
	}

	/** Starts the viewer as a row tap does and waits out its 3 s worker-thread pause. */
	private ImageViewer start(String current) throws Exception {
		// The "current" and "cate" extras match what a feed row tap passes.
		Intent i = new Intent().putExtra("current", current).putExtra("cate", "Quotes");
		ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, i).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager_posts);
		// Stops on an adapter or on a toast, so a failed load does not wait out all 60 polls of
		// 100 ms.
		for (int t = 0; t < 60 && pager.getAdapter() == null && ShadowToast.getLatestToast() == null; t++) {
			Thread.sleep(100);
			TestData.idle();
		}
		TestData.idle();
		return viewer;
	}

	private static ViewPager pager(Activity a) {
		return (ViewPager) a.findViewById(R.id.pager_posts);
	}

	/** The fragment of pager position 0 (the adapter hands back the live page). */
	private static Fragment_Images page0(Activity a) {
		ViewPager p = pager(a);
		return (Fragment_Images) p.getAdapter().instantiateItem(p, 0);
	}

	private static String desc(Fragment_Images f) {
		return ((TextView) f.getView().findViewById(R.id.tv_post_desc_image)).getText().toString();
	}

	/** Width of the bitmap shown: 48 for the loading drawable, 40 for a post's image. */
	private static int width(ScaleImageView v) {
		// Assumes the image view holds a BitmapDrawable; the loading image and a post's image both
		// do.
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	private static void tap(View v) {
		// Down and up at the same point 50 ms apart read as a single tap, not a drag or a long
		// press.
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
	}

	/** J12: pages from the tapped post; like, image tap toggles controls, up and back show an ad. */
	@Test
	public void viewerPagesFromTappedPost() throws Exception {
		Posts tapped = quotes.get(1);
		ImageViewer viewer = start(tapped.getObjectId());
		assertEquals(View.GONE, viewer.findViewById(R.id.pb_image_viewer).getVisibility());
		// Newest first, the middle post's pager holds it and the older quote 0, hence 2 pages.
		assertEquals(2, pager(viewer).getAdapter().getCount());
		Fragment_Images page = page0(viewer);
		View root = page.getView();
		assertEquals("quote 1", desc(page));
		ScaleImageView image = (ScaleImageView) root.findViewById(R.id.iv_post_images_pager);
		// The post image loads in the background; poll up to 5 s until the 40-px image replaces
		// the 48-px loading one.
		for (int t = 0; t < 50 && width(image) != 40; t++) {
			Thread.sleep(100);
			TestData.idle();
		}
		assertEquals(40, width(image));

		// One like must reach all three places: the shared static list, the post's count and the
		// user's relation.
		root.findViewById(R.id.iv_like_image).performClick();
		TestData.idle();
		assertTrue(SplashScreen.likes_results.contains(tapped));
		assertEquals(1, tapped.getlikes());
		assertTrue(user.getRelation("likes").getQuery().find().contains(tapped));

		View up = root.findViewById(R.id.upscreen_controls);
		View bottom = root.findViewById(R.id.fullscreen_content_controls);
		// The first tap hides both control bars, and the second brings them back.
		tap(image);
		assertEquals(View.GONE, up.getVisibility());
		assertEquals(View.GONE, bottom.getVisibility());
		tap(image);
		assertEquals(View.VISIBLE, up.getVisibility());
		assertEquals(View.VISIBLE, bottom.getVisibility());

		// Each way out, up or back, shows one interstitial, counted from here.
		int ads = InterstitialAd.getShownCount();
		// Activity.navigateUpTo goes to the system's activity client: record what it is asked.
		final Intent[] upTo = new Intent[1];
		// The deep proxy answers every call with nothing; the wrapper records navigateUpTo's
		// intent (argument 1) and forwards every call to it.
		final Object none = ReflectionHelpers.createDeepProxy(IActivityClientController.class);
		IActivityClientController prev = ActivityClient.setActivityClientController(
				(IActivityClientController) Proxy.newProxyInstance(none.getClass().getClassLoader(),
						new Class<?>[] {IActivityClientController.class}, (p, m, a) -> {
							if (m.getName().equals("navigateUpTo"))
								upTo[0] = (Intent) a[1];
							return m.invoke(none, a);
						}));
		// The previous controller is restored even if the click throws, so later code uses the
		// normal one.
		try {
			root.findViewById(R.id.up_button).performClick();
		} finally {
			ActivityClient.setActivityClientController(prev);
		}
		assertEquals(ads + 1, InterstitialAd.getShownCount());
		assertEquals(MainActivity.class.getName(), upTo[0].getComponent().getClassName());
		viewer.onBackPressed();
		assertEquals(ads + 2, InterstitialAd.getShownCount());
		assertTrue(viewer.isFinishing());
	}

	/** Start index and page count in the category feed's order, newest first: the oldest post gives one page; an unknown id starts at the newest with all. */
	@Test
	public void startIndexAndPageCount() throws Exception {
		// The oldest post is last in the newest-first order, so it gets one page.
		ImageViewer viewer = start(quotes.get(0).getObjectId());
		assertEquals(1, pager(viewer).getAdapter().getCount());
		assertEquals("quote 0", desc(page0(viewer)));

		viewer = start("no-such-id");
		// An unknown id starts at index 0, the newest post, with all three "Quotes" posts.
		assertEquals(3, pager(viewer).getAdapter().getCount());
		assertEquals("quote 2", desc(page0(viewer)));
	}

	/** J13: share asks with the description; no session: error toast; open session: uploaded. */
	@Test
	public void shareToFacebook() throws Exception {
		ImageViewer viewer = start(quotes.get(0).getObjectId());
		View share = page0(viewer).getView().findViewById(R.id.bt_share_image);
		// Uploads are counted from here, so only this test's uploads are compared.
		int uploads = Request.getUploads().size();

		// Without an active session, confirming the share shows the error toast and uploads
		// nothing.
		share.performClick();
		clickOk();
		assertEquals("Sorry, you don't have network connection", ShadowToast.getTextOfLatestToast());
		assertEquals(uploads, Request.getUploads().size());

		// Request code 7 with RESULT_OK opens the session on the viewer itself.
		Session.openForRead(viewer, 7, null);
		Session.getActiveSession().onActivityResult(7, Activity.RESULT_OK, null);
		share.performClick();
		clickOk();
		assertEquals("Uploaded Successfully", ShadowToast.getTextOfLatestToast());
		// The new upload sits at the old list size, just after the earlier ones.
		Request.Upload upload = Request.getUploads().get(uploads);
		assertEquals("quote 0", upload.getMessage());
		assertNotNull(upload.getBitmap());
	}

	/** A failed query: an error toast and no pager over a missing or stale list. */
	@Test
	public void failedQueryBuildsNoPager() throws Exception {
		// A good load runs first, so the failing load below has an earlier list it must not fall
		// back on.
		start("no-such-id");
		// The hook fails every Posts query; its message follows "Error loading: " in the toast.
		ParseCloud.beforeFind("Posts", p -> {
			throw new ParseException(ParseException.CONNECTION_FAILED, "down");
		});
		ImageViewer viewer = start("no-such-id");
		assertEquals("Error loading: down", ShadowToast.getTextOfLatestToast());
		assertNull(pager(viewer).getAdapter());
	}

	/** A liked post held as another object of equal id shows liked and a tap unlikes; null shared lists take like, dislike (saved at once) and report. */
	@Test
	public void likeStateByIdAndNullLists() throws Exception {
		Posts tapped = quotes.get(1);
		tapped.setlike();
		tapped.saveInBackground();
		// A different object whose id is an equal but distinct String, so the viewer has to match
		// by id value, not by reference.
		Copy copy = new Copy();
		copy.id = new String(tapped.getObjectId());
		SplashScreen.likes_results.add(copy);
		Fragment_Images page = page0(start(tapped.getObjectId()));
		ImageView like = (ImageView) page.getView().findViewById(R.id.iv_like_image);
		// The page shows the pressed like drawable for a post cached as liked, and a tap takes the
		// like back to 0.
		assertEquals(R.drawable.ic_like_pressed, shadowOf(like.getDrawable()).getCreatedFromResId());
		like.performClick();
		assertEquals(0, tapped.getlikes());

		// With all three lists null, like, dislike and report must still run and still write to
		// the user's relations.
		SplashScreen.likes_results = null;
		SplashScreen.dislikes_results = null;
		SplashScreen.report_results = null;
		like.performClick();
		page.getView().findViewById(R.id.iv_dislike_image).performClick();
		assertTrue(user.getRelation("dislikes").getQuery().find().contains(tapped));
		// Menu item id 2 is report, id 1 is save; report asks for confirmation first.
		page.onMenuItemClick(new RoboMenuItem(2));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestData.idle();
		assertEquals(1, tapped.getlikes());
		for (String r : new String[] {"likes", "report"})
			assertTrue(r, user.getRelation(r).getQuery().find().contains(tapped));
	}

	/** J12 "Save Image" as J10: a failed write is told; a second save in the same minute keeps the first; PNG data. */
	@Test
	public void saveKeepsEachImageOrTellsFailure() throws Exception {
		// The paused executor holds the save task until runAll, so each save has finished before
		// its toast is read.
		PausedExecutorService bg = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(bg);
		Fragment_Images page = page0(start(quotes.get(0).getObjectId()));
		File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Timepass");
		dir.getParentFile().mkdirs();
		assertTrue(dir.createNewFile()); // a file where the folder goes: writing fails
		// Pass 0 fails on the file where the folder goes; deleting it lets passes 1 and 2 succeed.
		// On those passes delete fails on the non-empty folder, so both images stay.
		for (int n = 0; n < 3; n++) {
			page.onMenuItemClick(new RoboMenuItem(1));
			bg.runAll();
			TestData.idle();
			assertEquals(n == 0, ShadowToast.getTextOfLatestToast().startsWith("Error saving: "));
			dir.delete();
		}
		File[] files = dir.listFiles();
		assertEquals(2, files.length);
		// Byte 1 of a PNG signature is 'P'.
		assertEquals('P', Files.readAllBytes(files[0].toPath())[1]);
	}

	/** A row of Posts whose objectId is its own String. */
	@ParseClassName("Posts")
	public static class Copy extends ParseObject {
		String id;

		@Override
		public String getObjectId() {
			// Returns the field the test set, not an id from the store.
			return id;
		}
	}

	private static void clickOk() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The confirmation dialog's view is a TextView holding the post's description.
		assertEquals("quote 0", ((TextView) shadowOf(d).getView()).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestData.idle();
	}
}
