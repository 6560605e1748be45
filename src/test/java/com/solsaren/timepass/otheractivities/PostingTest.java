/*
 * Tests the posting flow under Robolectric: picking a template or gallery image in
 * Image_Selection, captioning it in Ready_to_post, and saving it as a Posts row, along with the
 * failures for no network, failed saves and unreadable images. Tests seed Images templates through
 * template. Asynchronous work is waited on with await, which alternates short sleeps with
 * TestData.idle until the expected intent, bitmap or toast appears. Caption tests read back where
 * text was drawn through white, the bounding box of pure white pixels in finalBitmap. gallery
 * fakes a gallery answer with a PNG in the cache directory and a one-row cursor for a content Uri.
 */
package com.solsaren.timepass.otheractivities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.facebook.Request;
import com.facebook.Session;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.solsaren.timepass.MainActivity;
import com.solsaren.timepass.R;
import com.solsaren.timepass.TestData;
import com.solsaren.timepass.parseclasses.Images;
import com.solsaren.timepass.parseclasses.Posts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostingTest {

	@Before
	public void setUp() {
		// Called before every test, because the tests count saved rows and Facebook uploads and
		// expect only their own.
		TestData.reset();
	}

	/** J15: FAB -> "Others" -> its templates; a template or a gallery pick opens Ready_to_post. */
	@Test
	public void picksTemplateOrGalleryImage() throws Exception {
		// The "Lateefay" template is a decoy: only the "Others" one may reach the grid, which is
		// why the count below is 1.
		byte[] png = template("Others");
		template("Lateefay");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.fabbutton).performClick();
		// Item 4 is expected to choose the "Others" category, and the same index comes back below
		// as the category extra.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		// The activity is built from the intent MainActivity started, so the category extra
		// reaches Image_Selection the way it would on a device.
		Image_Selection sel = Robolectric.buildActivity(Image_Selection.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Lets the template query finish before the grid's adapter is read.
		TestData.idle();
		GridView grid = (GridView) sel.findViewById(R.id.gv_images_category);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		// The template's bytes are fetched asynchronously, so the next activity is polled for
		// rather than read at once.
		await(() -> shadowOf(sel).peekNextStartedActivity() != null);
		Intent next = shadowOf(sel).getNextStartedActivity();
		assertEquals(Ready_to_post.class.getName(), next.getComponent().getClassName());
		assertArrayEquals(png, next.getByteArrayExtra("image_data"));
		assertEquals(4, next.getIntExtra("category", -1));

		sel.findViewById(R.id.bt_select_image).performClick();
		Intent pick = shadowOf(sel).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// A 2000 x 1500 pick is expected back as 500 x 375: both sides divided by 4, so the 4:3
		// shape is kept and the category is still 4.
		shadowOf(sel).receiveResult(pick, Activity.RESULT_OK, gallery(sel, 2000, 1500));
		next = shadowOf(sel).getNextStartedActivity();
		byte[] data = next.getByteArrayExtra("image_data");
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		assertEquals(Arrays.asList(500, 375, 4),
				Arrays.asList(b.getWidth(), b.getHeight(), next.getIntExtra("category", -1)));
	}

	/** Index 0-3 shows the templates of nav_drawer_items 6-9; a pick under 600 px is kept 1:1. */
	@Test
	public void categoryIndexAndGalleryDownscale() throws Exception {
		// The titles are listed in category order, so titles[i] is the category that index i must
		// load.
		String[] titles = {"Islamic", "Quotes", "Shair o Shairi", "Lateefay"};
		for (String t : titles) {
			template(t);
		}
		for (int i = 0; i < 4; i++) {
			Intent in = new Intent().putExtra("category", i);
			Image_Selection sel = Robolectric.buildActivity(Image_Selection.class, in).setup().get();
			TestData.idle();
			// Each category got exactly one template, so one row per index shows that no other
			// category leaked in.
			assertEquals(1, sel.object.size());
			assertEquals(titles[i], sel.object.get(0).getString("Category"));
		}
		Activity a = Robolectric.setupActivity(Activity.class);
		// 599 px wide is kept as is, while exactly 600 px comes back halved to 300, so 600 is
		// where downscaling starts.
		assertEquals(599, Image_Selection.getBitmapFromCameraData(gallery(a, 599, 700), a).getWidth());
		assertEquals(300, Image_Selection.getBitmapFromCameraData(gallery(a, 600, 700), a).getWidth());
	}

	/** J16: captions are drawn upper-case, white, centred; the lower one near the bottom. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawsCaptions() throws Exception {
		// ready(0) gives a 400 x 300 image in category 0.
		Ready_to_post r = ready(0);
		Bitmap lower = caption(r, r.et_top, "HI");
		Bitmap upper = caption(r, r.et_top, "hi");
		// "HI" and "hi" give identical pixels, so input is drawn upper-case.
		assertTrue(lower.sameAs(upper));
		int[] top = white(upper);
		// The white text starts below the first row and ends above row 150, so the top caption
		// stays in the upper half of the 300 px image.
		assertTrue(top[1] > 0 && top[3] < 150);
		// 400 - 1 - right is the gap on the right. It must equal the left gap within 10 px, so the
		// caption is centred.
		assertEquals(400 - 1 - top[2], top[0], 10);
		int[] both = white(caption(r, r.et_down, "ok"));
		// The top caption is still set, so this bitmap holds both captions, and the lower one
		// reaches below row 250 of 300.
		assertTrue(both[3] > 250);
		// The preview must show the very bitmap that will be posted, not a copy.
		assertSame(r.finalBitmap, ((BitmapDrawable) r.ivPost.getDrawable()).getBitmap());
	}

	/** Too wide at 70 px: drawn at 35 px; still too wide: wrapped over several lines. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shrinksThenWrapsWideCaptions() throws Exception {
		Ready_to_post r = ready(0);
		int[] fit = white(caption(r, r.et_top, "HI"));
		int[] half = white(caption(r, r.et_top, "HELLO WORLD"));
		int[] wrap = white(caption(r, r.et_top, "A LONG CAPTION THAT NEEDS SEVERAL LINES"));
		// fitH is the drawn height of "HI" at full size and halfH the height of "HELLO WORLD".
		int fitH = fit[3] - fit[1];
		int halfH = half[3] - half[1];
		// Full-size text is over 40 px tall and the wide caption is about half that, within 8 px,
		// as expected when 70 px is cut to 35 px. half[0] > 0 keeps it inside the left edge.
		assertTrue(fitH > 40 && Math.abs(2 * halfH - fitH) < 8 && half[0] > 0);
		// Wrapped text spans more than two half-size lines, so it went onto several lines instead
		// of shrinking further.
		assertTrue(wrap[3] - wrap[1] > 2 * halfH && wrap[0] >= 0);
	}

	/** J17: the image file and a Posts row are saved, MainActivity opens; Facebook gets the photo. */
	@Test
	public void postsImage() throws Exception {
		// The saved post must name this user as author.
		ParseUser user = TestData.user();
		Ready_to_post r = ready(0);
		// Opens a Facebook session with request code 7 and completes it, so the Facebook option
		// has an active session to upload through.
		Session.openForRead(r, 7, null);
		Session.getActiveSession().onActivityResult(7, Activity.RESULT_OK, null);
		// Uploads are counted first, so the check below looks only at the one this post adds.
		int uploads = Request.getUploads().size();
		r.et_desc.setText("funny");
		r.cb_face.setChecked(true);
		r.findViewById(R.id.bt_postimage).performClick();
		TestData.idle();
		Posts p = posts().get(0);
		assertEquals(user.getObjectId(), ((ParseUser) p.get("author")).getObjectId());
		assertEquals(Arrays.asList("funny", "Islamic"), Arrays.asList(p.getDescription(), p.getString("Category")));
		byte[] img = p.getphotoFile().getData();
		// The saved image keeps the 400 px width of the input.
		assertEquals(400, BitmapFactory.decodeByteArray(img, 0, img.length).getWidth());
		assertNotNull(p.getphotoFile().getUrl());
		assertEquals(MainActivity.class.getName(),
				shadowOf(r).getNextStartedActivity().getComponent().getClassName());
		// Exactly one Facebook upload is added, and it carries the description as its message.
		assertEquals(uploads + 1, Request.getUploads().size());
		assertEquals("funny", Request.getUploads().get(uploads).getMessage());
	}

	/** Offline, also with no mobile radio: a toast and nothing saved; an empty description becomes the category name. */
	@Test
	public void offlineAndEmptyDescription() throws Exception {
		Ready_to_post r = ready(4);
		// Mobile network disconnected: the first attempt must toast and save nothing.
		net(r, State.DISCONNECTED);
		r.post_click.performClick();
		TestData.idle();
		assertEquals("No internet access", ShadowToast.getTextOfLatestToast());
		// Drops the type 0 info altogether, the case of a device with no mobile radio. A second
		// toast must follow instead of a crash.
		shadowOf(r.getSystemService(ConnectivityManager.class)).setNetworkInfo(0, null);
		r.post_click.performClick();
		TestData.idle();
		// Two attempts give two toasts, and neither saved a post.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(posts().isEmpty());
		net(r, State.CONNECTED);
		r.post_click.performClick();
		TestData.idle();
		Posts p = posts().get(0);
		// Category 4 with an empty description saves "Others" as both description and category.
		assertEquals(Arrays.asList("Others", "Others"), Arrays.asList(p.getDescription(), p.getString("Category")));
	}

	/** A failed upload of the photo, then of the post: the dialog goes, an error toast, the screen stays. */
	@Test
	public void failedPostKeepsScreen() throws Exception {
		TestData.user();
		Ready_to_post r = ready(0);
		// First the photo file upload fails, then the Posts save. Each failure must show the same
		// toast.
		for (String c : new String[] {"@File", "Posts"}) {
			// A beforeSave hook that throws makes that save fail with the message "down".
			ParseCloud.beforeSave(c, p -> {
				throw new ParseException(ParseException.CONNECTION_FAILED, "down");
			});
			// Cleared so the toast read below comes from this round only.
			ShadowToast.reset();
			r.post_click.performClick();
			TestData.idle();
			assertEquals("Error saving: down", ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertNull(shadowOf(r).getNextStartedActivity());
			assertFalse(r.isFinishing());
			// The hook is removed so that in the second round the file saves and the failure comes
			// from the Posts save alone.
			ParseCloud.beforeSave(c, null);
		}
	}

	/** A gallery item with no readable file, or a template whose download fails: a toast, Ready_to_post not opened. */
	@Test
	public void failedImageLoadOpensNothing() throws Exception {
		template("Others");
		Image_Selection sel = Robolectric.buildActivity(Image_Selection.class,
				new Intent().putExtra("category", 4)).setup().get();
		TestData.idle();
		// The cursor still names the file's path, but deleting the file leaves nothing to read.
		Intent item = gallery(sel, 10, 10);
		new File(sel.getCacheDir(), "10.png").delete();
		// Makes BitmapFactory return null for data it cannot decode, so the missing file really
		// fails.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		sel.findViewById(R.id.bt_select_image).performClick();
		shadowOf(sel).receiveResult(shadowOf(sel).getNextStartedActivity(), Activity.RESULT_OK, item);
		assertEquals("Error loading the image", ShadowToast.getTextOfLatestToast());
		// A ParseFile holding no data makes the template download fail.
		sel.object.get(0).setPhotoFile(new ParseFile("t.png", null));
		((GridView) sel.findViewById(R.id.gv_images_category)).performItemClick(null, 0, 0);
		// The second toast comes from the template failure; the first came from the gallery pick.
		await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Error loading: ParseFile has no data", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(sel).getNextStartedActivity());
	}

	/** Sets the mobile network (type 0), the one isInternetOn reads first. */
	private static void net(Activity a, State state) {
		// ShadowNetworkInfo is made as available with the given state, so only the state decides
		// the check.
		shadowOf(a.getSystemService(ConnectivityManager.class)).setNetworkInfo(0,
				ShadowNetworkInfo.newInstance(null, 0, 0, true, state));
	}

	private static List<Posts> posts() throws Exception {
		// Reads every Posts row saved so far.
		return new ParseQuery<Posts>("Posts").find();
	}

	private static byte[] template(String category) {
		// A 40 x 30 PNG. Its bytes are returned so a test can compare them with what reaches
		// Ready_to_post.
		byte[] png = TestData.png(40, 30);
		Images im = new Images();
		im.setPhotoFile(new ParseFile("t.png", png));
		im.put("Category", category);
		im.saveInBackground();
		return png;
	}

	/** A gallery answer: a content Uri whose DATA column names a PNG file of w x h. */
	private static Intent gallery(Activity a, int w, int h) throws Exception {
		// The file is named by width, so two calls with the same width in one activity write the
		// same file.
		File f = new File(a.getCacheDir(), w + ".png");
		FileOutputStream out = new FileOutputStream(f);
		out.write(TestData.png(w, h));
		out.close();
		Uri uri = Uri.parse("content://photos/" + w);
		// Every column lookup gets index 0 and every string read gets the path, so whichever
		// column the code asks for, it gets the file.
		shadowOf(a.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String c) { return 0; }
			public String getString(int i) { return f.getPath(); }
			public void close() { }
		});
		return new Intent().setData(uri);
	}

	private static Ready_to_post ready(int category) throws Exception {
		// Every Ready_to_post in these tests starts from a 400 x 300 image.
		Intent in = new Intent().putExtra("image_data", TestData.png(400, 300)).putExtra("category", category);
		Ready_to_post r = Robolectric.buildActivity(Ready_to_post.class, in).setup().get();
		// post_click is set some time after setup, so the test waits until it is there.
		await(() -> r.post_click != null);
		return r;
	}

	private static Bitmap caption(Ready_to_post r, EditText e, String text) throws Exception {
		// The field gets focus before its text changes, as when a user types into it.
		e.requestFocus();
		Bitmap old = r.finalBitmap;
		e.setText(text);
		// A redraw is detected by finalBitmap pointing to a new object, which relies on each
		// redraw replacing it.
		await(() -> r.finalBitmap != old);
		return r.finalBitmap;
	}

	/** Bounds {left, top, right, bottom} of the pure white pixels. */
	private static int[] white(Bitmap b) {
		// Starts at {width, height, -1, -1}, so a bitmap without white pixels returns those
		// values, e.g. {400, 300, -1, -1}.
		int[] r = {b.getWidth(), b.getHeight(), -1, -1};
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				// Only exact opaque white counts, so antialiased edges do not widen the box.
				if (b.getPixel(x, y) == Color.WHITE) {
					r = new int[] {Math.min(r[0], x), Math.min(r[1], y), Math.max(r[2], x), Math.max(r[3], y)};
				}
			}
		}
		return r;
	}

	private static void await(BooleanSupplier done) throws Exception {
		// At most 1000 rounds of 10 ms, about 10 seconds, idling the looper each round so posted
		// work can run.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			TestData.idle();
		}
		// Fails the test if the condition never became true.
		assertTrue(done.getAsBoolean());
	}
}
