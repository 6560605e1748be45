/*
 * Lets the user write top and bottom captions over the chosen picture, preview them drawn into the
 * image, and publish the result as a Parse post, optionally also uploading it to Facebook.
 * onCreate decodes the "image_data" bytes into bmp and wires the text and focus listeners. Each
 * caption edit stores the upper-cased text of the focused field and redraws both captions onto a
 * fresh copy of bmp, kept as finalBitmap. Posting saves finalBitmap as a ParseFile first and only
 * then the Posts object that refers to it, then returns to MainActivity.
 */
package com.solsaren.timepass.otheractivities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solsaren.timepass.MainActivity;
import com.solsaren.timepass.R;
import com.solsaren.timepass.SplashScreen;
import com.solsaren.timepass.parseclasses.Images;
import com.solsaren.timepass.parseclasses.Posts;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;

public class Ready_to_post extends Activity implements TextWatcher,
		View.OnFocusChangeListener, View.OnClickListener {

	ImageView ivPost;
	CheckBox cb_face;
	Button post_click;
	/**
	 * The image that gets posted: the plain decoded picture until a caption edit replaces it with
	 * the captioned copy.
	 */
	Bitmap finalBitmap;
	/**
	 * Uncaptioned source; every redraw starts from it, so earlier captions never pile up.
	 */
	private Bitmap bmp;
	EditText et_top, et_desc, et_down;
	String caption_String_up, caption_String_down, post_desc;
	/**
	 * Focushas is 0 before any focus event, 1 for the top field and 2 for the bottom one, and
	 * while it is 0 afterTextChanged ignores edits. paint_textsize is the base caption size in
	 * pixels.
	 */
	int paint_textsize, category_index, Focushas;
	private String category_posted;
	String[] navMenuTitles;
	ProgressBar pb_ready;
	private ParseFile photoFile;
	Posts new_post;
	List<Images> object;
	private ProgressDialog progress;

	/**
	 * Callback for the optional Facebook photo upload; it only reports by toast, and "Uploaded
	 * Successfully" appears only when the response carries an id.
	 */
	Request.Callback uploadPhotoRequestCallback = new Request.Callback() {
		@Override
		public void onCompleted(Response response) {

			if (response.getError() != null) {
				Toast.makeText(Ready_to_post.this,
						"Sorry, you don't have network connection",
						Toast.LENGTH_LONG).show();
			} else {

				String idUploadResponse = (String) response.getGraphObject()
						.getProperty("id");

				if (idUploadResponse != null) {

					Toast.makeText(Ready_to_post.this, "Uploaded Successfully",
							Toast.LENGTH_LONG).show();

				}
			}

		}
	};

	/**
	 * requestWindowFeature has to run before setContentView, or the platform throws.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		// removing title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// removing notification bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		// preventing the Keyboard to be pulled up by default
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.post_and_write);

		// facebook checkbox share

		cb_face = (CheckBox) findViewById(R.id.cb_facebook);

		ivPost = (ImageView) findViewById(R.id.iv_post);

		et_top = (EditText) findViewById(R.id.et_up);
		et_down = (EditText) findViewById(R.id.et_down);

		et_desc = (EditText) findViewById(R.id.et_desc);

		pb_ready = (ProgressBar) findViewById(R.id.pb_ready_to_post);

		// Both threads only post work to the UI thread, so the spinner is shown first and the
		// image setup runs after it.
		new Thread(new Runnable() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						pb_ready.setVisibility(View.VISIBLE);

					}
				});

			}
		}).start();

		new Thread(new Runnable() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						byte[] bytearray = getIntent().getByteArrayExtra(
								"image_data");

						// Same mapping as the selection screen: 4 becomes "Others", any other
						// index reads nav title index plus 6.
						category_index = getIntent().getIntExtra("category", 3);

						navMenuTitles = getResources().getStringArray(
								R.array.nav_drawer_items);

						if (category_index == 4) {
							category_posted = "Others";
						} else {
							category_posted = navMenuTitles[category_index + 6];
						}

						bmp = BitmapFactory.decodeByteArray(bytearray, 0,
								bytearray.length);
						ivPost.setImageBitmap(bmp);

						paint_textsize = 70;

						finalBitmap = bmp;

						post_click = (Button) findViewById(R.id.bt_postimage);
						// The post button and caption listeners are wired only here, after bmp is
						// decoded, so neither onClick nor RuntheThread can run before bmp exists.
						post_click.setOnClickListener(Ready_to_post.this);

						et_top.addTextChangedListener(Ready_to_post.this);
						et_top.setOnFocusChangeListener(Ready_to_post.this);

						et_down.addTextChangedListener(Ready_to_post.this);
						et_down.setOnFocusChangeListener(Ready_to_post.this);

						// Created here and reused by onClick and post_photo.
						progress = new ProgressDialog(Ready_to_post.this);

						pb_ready.setVisibility(View.GONE);

					}
				});

			}
		}).start();

	}

	/**
	 * Rebuilds the captioned preview on the UI thread: copies bmp onto a new mutable bitmap, draws
	 * each non-null caption in bold white, and hands the result to finalBitmap and the ImageView.
	 */
	private void RuntheThread() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						Bitmap.Config bitmapConfig = bmp.getConfig();

						// set default bitmap config if none
						if (bitmapConfig == null) {
							bitmapConfig = Bitmap.Config.ARGB_8888;
						}
						// resource bitmaps are imutable,
						// so we need to convert it to mutable one
						Bitmap newbmp = Bitmap.createBitmap(bmp.getWidth(),
								bmp.getHeight(), bitmapConfig);
						Canvas newcanvas = new Canvas(newbmp);

						newcanvas.drawBitmap(bmp, 0, 0, null);
						// new antialiased Paint
						TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
						paint.setColor(Color.WHITE);
						// text size in pixels
						paint.setTextSize(paint_textsize);
						paint.setStrokeCap(Paint.Cap.ROUND);
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
						// One paint serves both captions, so if the top caption halves its size,
						// the bottom caption is also measured and drawn at that half size.
						paint.setStrokeWidth(4.5f);

						paint.setTypeface(Typeface.DEFAULT_BOLD);

						float x;
						float y;

						if (caption_String_up != null) {

							Rect bounds_up = new Rect();
							paint.getTextBounds(caption_String_up, 0,
									caption_String_up.length(), bounds_up);

							// Centres horizontally as half the canvas width minus half the text
							// width, with the baseline 20 pixels below the text height; x of 0 or
							// less means the text is at least as wide as the canvas.
							x = newcanvas.getWidth() / 2;
							x = x - bounds_up.width() / 2;
							y = bounds_up.height() + 20;

							if (x > 0) {
								newcanvas.drawText(caption_String_up, x, y,
										paint);
							} else {

								// First fallback halves the size, 70 to 35 pixels.
								paint.setTextSize(paint_textsize / 2);

								Rect newbounds_up = new Rect();
								paint.getTextBounds(caption_String_up, 0,
										caption_String_up.length(), newbounds_up);

								y = newbounds_up.height() + 20;

								x = newcanvas.getWidth() / 2;
								x = x - newbounds_up.width() / 2;

								if (x > 0) {

									newcanvas.drawText(caption_String_up, x, y,
											paint);

								}

								else {

									// caption still too wide: wrap it over several lines
									StaticLayout layout = new StaticLayout(
											caption_String_up, paint,
											newcanvas.getWidth(),
											Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F,
											true);
									// Each wrapped line is re-centred by its own width, and
									// baselines are multiples of the first line's y: with y = 45,
									// three lines land at 45, 90 and 135.
									int linecount = layout.getLineCount();

									for (int i = 0; i < linecount; i++) {
										int new_height = (int) y;
										String txt = caption_String_up
												.substring(
														layout.getLineStart(i),
														layout.getLineEnd(i));
										paint.getTextBounds(txt, 0,
												txt.length(), newbounds_up);
										x = newcanvas.getWidth() / 2;
										x = x - newbounds_up.width() / 2;

										int newheight = new_height * (1 + i);

										newcanvas.drawText(txt, x,
												newheight, paint);
									}

								}

							}

						}

						if (caption_String_down != null) {

							// The bottom caption's baseline sits 20 pixels above the canvas's
							// lower edge.
							y = newcanvas.getHeight();

							Rect bounds_down = new Rect();
							paint.getTextBounds(caption_String_down, 0,
									caption_String_down.length(), bounds_down);

							x = newcanvas.getWidth() / 2;
							x = x - bounds_down.width() / 2;

							if (x > 0) {
								newcanvas.drawText(caption_String_down, x,
										y - 20, paint);
							} else {

								paint.setTextSize(paint_textsize / 2);

								Rect newbounds_down = new Rect();
								paint.getTextBounds(caption_String_down, 0,
										caption_String_down.length(),
										newbounds_down);

								x = newcanvas.getWidth() / 2;
								x = x - newbounds_down.width() / 2;

								if (x > 0) {

									newcanvas.drawText(caption_String_down, x,
											y - 20, paint);

								}

								else {

									// caption still too wide: wrap it over several lines, bottom up
									StaticLayout layout = new StaticLayout(
											caption_String_down, paint,
											newcanvas.getWidth(),
											Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F,
											true);
									int linecount = layout.getLineCount();

									int j = 0;

									// Row spacing is the whole caption's height at half size plus
									// 20, measured before wrapping.
									int row_height = newbounds_down.height() + 20;

									for (int i = linecount - 1; i >= 0; i--) {

										String txt = caption_String_down
												.substring(
														layout.getLineStart(j),
														layout.getLineEnd(j));
										paint.getTextBounds(txt, 0,
												txt.length(), newbounds_down);
										x = newcanvas.getWidth() / 2;
										x = x - newbounds_down.width() / 2;

										float newheight = y - row_height * (1 + i);
										newcanvas.drawText(txt, x,
												newheight, paint);
										j = j + 1;
									}

								}

							}

						}
						// Assigned at the end of the redraw, so a post made afterwards uploads the
						// captioned version.
						finalBitmap = newbmp;
						
						ivPost.setImageBitmap(newbmp);

					}
				});

			}
		}).start();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Goes up to MainActivity by an explicit intent.
			NavUtils.navigateUpTo(this,
					new Intent(this, MainActivity.class)
							);
			res = true;
			break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	// Text Watcher of Et
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

		// Only the field named by Focushas is read again; the other caption keeps its stored text
		// and is redrawn as before.
		if (Focushas == 1) {
			caption_String_up = et_top.getText().toString()
					.toUpperCase(Locale.getDefault());
			RuntheThread();
		} else if (Focushas == 2) {
			caption_String_down = et_down.getText().toString()
					.toUpperCase(Locale.getDefault());
			RuntheThread();
		}

	}

	// On Focus change listener

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Runs on gaining and on losing focus alike, since hasFocus is not checked, so the value
		// follows whichever field reported last.
		switch (v.getId()) {
		case R.id.et_up:
			Focushas = 1;
			break;
		case R.id.et_down:
			Focushas = 2;
			break;

		default:
			break;
		}
	}
 
	// On click of POST IMAGE BUTTON

	@Override
	public void onClick(View v) {
		// Without a connection only a toast is shown and nothing is saved.
		if (isInternetOn(this)) {
			new_post = new Posts();

			new_post.set_author(ParseUser.getCurrentUser());
			post_desc = et_desc.getText().toString();

			// An empty description falls back to the category name.
			if (post_desc.equals("") || post_desc == null) {
				post_desc = category_posted;

			}

			new_post.set_description(post_desc);
			new_post.set_Category(category_posted);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// finalBitmap is encoded at full size, with captions if any were drawn.
			finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

			byte[] scaledphoto = stream.toByteArray();
			photoFile = new ParseFile("timepass_photo_post.jpg", scaledphoto);

			progress.setMessage("Posting ");
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setIndeterminate(true);
			progress.show();

			// The post object is saved only after the file upload succeeds; on error the dialog
			// goes and a toast is shown.
			photoFile.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					if (e != null) {
						progress.dismiss();
						Toast.makeText(Ready_to_post.this,
								"Error saving: " + e.getMessage(),
								Toast.LENGTH_LONG).show();
					} else {

						post_photo(photoFile);
					}

				}
			},

			new ProgressCallback() {
				public void done(Integer percentDone) {
				}
			});

			// The Facebook upload starts right after the Parse upload begins and does not wait for
			// it; it sends finalBitmap with the raw description text, not the category fallback.
			if (cb_face.isChecked()) {

				final Request uploadRequest = Request.newUploadPhotoRequest(
						Session.getActiveSession(), finalBitmap,
						uploadPhotoRequestCallback);
				Bundle params = uploadRequest.getParameters();

				params.putString("message", et_desc.getText().toString());

				uploadRequest.setParameters(params);
				uploadRequest.executeAsync();

				Toast.makeText(Ready_to_post.this, "Uploading on facebook..",
						Toast.LENGTH_LONG).show();
			}

		} else {

			Toast.makeText(this, "No internet access", Toast.LENGTH_LONG)
					.show();

		}
	}

	private void post_photo(ParseFile photoFile) {
		// Runs only after the file save succeeded, so the saved post refers to an uploaded file;
		// MainActivity receives category 4.
		new_post.set_photofile(photoFile);
		// The screen moves to MainActivity once the post is saved; on error it stays.
		new_post.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				progress.dismiss();
				if (e != null) {
					Toast.makeText(Ready_to_post.this,
							"Error saving: " + e.getMessage(),
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent i = new Intent(Ready_to_post.this,MainActivity.class);
				i.putExtra("category", 4);
				startActivity(i);
				finish();
			}
		});

	}

	// Checking the Internet Connectivity

	public static boolean isInternetOn(Context ctx) {
		// The splash screen's check: mobile or Wi-Fi connected or connecting, a missing type skipped.
		return SplashScreen.isInternetOn(ctx);
	}

}
