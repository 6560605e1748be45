package com.solsaren.timepass;

import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.Session;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.solsaren.timepass.parseclasses.Posts;

import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test data made through the app's own Parse classes, and the reset of the app's static state
 * that Robolectric keeps from one test to the next.
 */
public class TestData {

	/** Clears the static fields the app keeps between screens; call in @Before. */
	public static void reset() {
		SplashScreen.likes_results = null;
		SplashScreen.dislikes_results = null;
		SplashScreen.report_results = null;
		SplashScreen.query = null;
		Session.setActiveSession(null);
	}

	/** A saved user made the current (cached) user. */
	public static ParseUser user() {
		ParseUser user = new ParseUser();
		user.saveInBackground();
		ParseUser.setCurrentUser(user);
		idle();
		return user;
	}

	/** A saved post with a saved w x h PNG image. */
	public static Posts post(String description, String category, ParseUser author) {
		ParseFile file = new ParseFile("post.png", png(40, 30));
		file.saveInBackground(null, null);
		Posts post = new Posts();
		post.set_description(description);
		post.set_Category(category);
		post.set_author(author);
		post.set_photofile(file);
		post.saveInBackground();
		idle();
		return post;
	}

	public static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF336699);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
