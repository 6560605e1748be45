package com.solsaren.timepass;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.solsaren.timepass.adapter.PostsAdapter;
import com.solsaren.timepass.parseclasses.Posts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rows of the Latest feed in MainActivity: like, dislike, report, save, share. */
@RunWith(RobolectricTestRunner.class)
public class PostsAdapterTest {

	private ParseUser user;
	private MainActivity main;
	private PostsAdapter adapter;

	@Before
	public void setUp() {
		TestData.reset();
		LatestFragment.adapter = null;
		user = TestData.user();
		// what SplashScreen.app_initializing fetches for a user with no likes, dislikes or reports
		SplashScreen.likes_results = new ArrayList<ParseObject>();
		SplashScreen.dislikes_results = new ArrayList<ParseObject>();
		SplashScreen.report_results = new ArrayList<ParseObject>();
	}

	/** J8: a like is shown, saved on the post and in the user's likes; a second tap takes it back. */
	@Test
	public void likeTogglesAndIsSaved() throws Exception {
		Posts p = TestData.post("joke", "Lateefay", null);
		View row = row(p);
		click(row, R.id.iv_like);
		assertEquals("Likes 1 - Dislikes 0", counts(row));
		assertEquals(1, saved("likes", 1));
		assertEquals(Arrays.asList(p), rel("likes"));
		click(row, R.id.iv_like);
		assertEquals("Likes 0 - Dislikes 0", counts(row));
		assertEquals(1, saved("likes", 0));
		assertTrue(rel("likes").isEmpty());
	}

	/** A post is never liked and disliked at once, a second tap undoes, no count goes below 0. */
	@Test
	public void likeAndDislikeExcludeEachOther() throws Exception {
		Posts p = TestData.post("joke", "Lateefay", null);
		View row = row(p);
		click(row, R.id.iv_like);
		click(row, R.id.iv_dislike);
		assertEquals("Likes 0 - Dislikes 1", counts(row));
		assertTrue(rel("likes").isEmpty());
		assertEquals(Arrays.asList(p), rel("dislikes"));
		click(row, R.id.iv_like);
		assertEquals("Likes 1 - Dislikes 0", counts(row));
		assertEquals(Arrays.asList(p), rel("likes"));
		assertTrue(rel("dislikes").isEmpty());
		click(row, R.id.iv_like);
		click(row, R.id.iv_dislike);
		assertEquals(Arrays.asList(p), rel("dislikes"));
		click(row, R.id.iv_dislike);
		assertEquals("Likes 0 - Dislikes 0", counts(row));
		assertEquals(1, saved("likes", 0));
		assertEquals(1, saved("dislikes", 0));
		assertTrue(rel("likes").isEmpty());
		assertTrue(rel("dislikes").isEmpty());
	}

	/** A like or dislike cached from another fetch of the post (same id, another object) is known: a tap takes it back. */
	@Test
	public void cachedLikeAndDislikeMatchById() throws Exception {
		Posts liked = TestData.post("a", "Quotes", null);
		Posts disliked = TestData.post("b", "Quotes", null);
		liked.setlike();
		disliked.setdislike();
		SplashScreen.likes_results.add(new Fetched(liked));
		SplashScreen.dislikes_results.add(new Fetched(disliked));
		View a = row(liked);
		View b = row(disliked);
		click(a, R.id.iv_like);
		click(b, R.id.iv_dislike);
		assertEquals("Likes 0 - Dislikes 0", counts(a));
		assertEquals("Likes 0 - Dislikes 0", counts(b));
	}

	/** The same post as another fetch brings it: another object with an equal id. */
	@ParseClassName("Posts")
	static class Fetched extends Posts {
		private final String id;

		Fetched(Posts p) {
			id = new String(p.getObjectId());
		}

		@Override
		public String getObjectId() {
			return id;
		}
	}

	/** J9: a confirmed report counts on the post, joins the user's "report" relation, hides it. */
	@Test
	public void reportHidesPostFromNextLoad() throws Exception {
		Posts keep = TestData.post("keep", "Quotes", null);
		Posts p = TestData.post("bad", "Quotes", null);
		menu(row(p), 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestData.idle();
		assertEquals(1, saved("report", 1));
		assertEquals(Arrays.asList(p), rel("report"));
		adapter.loadObjects();
		TestData.idle();
		assertEquals(1, adapter.getCount());
		assertEquals(keep, adapter.getItem(0));
	}

	/** J10: "Save Image" writes the downloaded image; an unreadable image only toasts an error. */
	@Test
	public void saveImageWritesFileOrReportsError() throws Exception {
		PausedExecutorService bg = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(bg);
		ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as Android does
		Posts good = TestData.post("pic", "Quotes", null);
		Posts bad = TestData.post("broken", "Quotes", null);
		bad.set_photofile(new ParseFile("x.png", "not an image".getBytes()));
		bad.saveInBackground();
		menu(row(bad), 0);
		bg.runAll();
		TestData.idle();
		assertEquals("Image Does Not exist or Network Error", ShadowToast.getTextOfLatestToast());
		File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Timepass");
		dir.getParentFile().mkdirs();
		assertTrue(dir.createNewFile()); // a file where the folder goes: writing fails
		menu(row(good), 0);
		bg.runAll();
		TestData.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error saving: "));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
		dir.delete();
		String before = stamp();
		menu(row(good), 0);
		bg.runAll();
		TestData.idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		File f = new File(dir, "TimepassImage-" + before + ".png");
		if (!f.exists()) {
			f = new File(dir, "TimepassImage-" + stamp() + ".png");
		}
		assertEquals(30, BitmapFactory.decodeFile(f.getPath()).getHeight());
		assertEquals('P', Files.readAllBytes(f.toPath())[1]); // PNG data, as the name says
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(f.toString()));
		menu(row(good), 0);
		bg.runAll();
		TestData.idle();
		assertEquals(2, dir.list().length); // a second save in the same minute keeps the first
	}

	/** J11: the share button opens "Share with Friends" with the link and the known apps. */
	@Test
	public void shareOpensChooserWithLinkAndApps() throws Exception {
		Posts p = TestData.post("joke", "Lateefay", null);
		View row = row(p);
		List<String> apps = Arrays.asList("com.android.mms", "com.facebook.katana",
				"com.google.android.gm", "com.twitter.android");
		for (String pkg : new String[] {"org.other.app", apps.get(0), apps.get(1), apps.get(2), apps.get(3)}) {
			ResolveInfo ri = new ResolveInfo();
			ri.nonLocalizedLabel = pkg;
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = pkg;
			ri.activityInfo.name = pkg + ".Share";
			shadowOf(main.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_SEND).setType("text/plain"), ri);
		}
		click(row, R.id.bt_share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with Friends", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		String link = "http://timepass-site.example/#post/" + p.getObjectId();
		Intent base = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(link, base.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		Set<String> labelled = new TreeSet<String>();
		for (Parcelable extra : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
			LabeledIntent li = (LabeledIntent) extra;
			assertEquals(li.getSourcePackage(), li.getComponent().getPackageName());
			assertEquals(link, li.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
			labelled.add(li.getSourcePackage());
		}
		assertEquals(new TreeSet<String>(apps), labelled);
	}

	/** The row of p in MainActivity's Latest feed, opening MainActivity the first time. */
	private View row(Posts p) throws Exception {
		if (main == null) {
			main = Robolectric.setupActivity(MainActivity.class);
		}
		ListView lv = (ListView) main.findViewById(R.id.post_list);
		// A new feed first shows the adapter an earlier feed made, until its own is set.
		for (int i = 0; i < 200
				&& (lv.getAdapter() == null || ((PostsAdapter) lv.getAdapter()).getContext() != main); i++) {
			Thread.sleep(10);
			TestData.idle();
		}
		TestData.idle();
		adapter = (PostsAdapter) lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == p) {
				return adapter.getView(i, null, lv);
			}
		}
		throw new AssertionError("post not in the feed");
	}

	private static void click(View row, int id) {
		row.findViewById(id).performClick();
		TestData.idle();
	}

	/** Opens the row menu and picks item (0 "Save Image", 1 "Report Image"). */
	private static void menu(View row, int item) {
		click(row, R.id.bt_report);
		assertEquals(Arrays.asList("Save Image", "Report Image"),
				Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		TestData.idle();
	}

	private static String counts(View row) {
		return ((TextView) row.findViewById(R.id.tv_likes_dislikes)).getText().toString();
	}

	/** How many posts the server holds with key == n. */
	private static int saved(String key, int n) throws Exception {
		return new ParseQuery<Posts>("Posts").whereEqualTo(key, n).find().size();
	}

	/** The posts in the user's saved relation key. */
	private List<ParseObject> rel(String key) throws Exception {
		return user.getRelation(key).getQuery().find();
	}

	private static String stamp() {
		return new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
	}
}
