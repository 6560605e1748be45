/*
 * Lets the user choose a picture for a new post, either from a grid of images for the chosen
 * category, loaded through the Parse query adapter, or from the device gallery. The grid's loaded
 * list is kept so that a tapped cell can fetch that image's file in the background. A gallery pick
 * is located by its file path, decoded at reduced size and re-encoded as PNG. Both paths end by
 * starting Ready_to_post with the image bytes under "image_data" and the incoming category index
 * under "category".
 */
package com.solsaren.timepass.otheractivities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solsaren.timepass.R;
import com.solsaren.timepass.adapter.ImageLoader;
import com.solsaren.timepass.adapter.Images_category_Adapter;
import com.solsaren.timepass.parseclasses.Images;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseQueryAdapter;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class Image_Selection extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	Button selectfrom;
	String[] navMenuTitles;
	ProgressBar pb_grid;
	GridView optional_images;
	private Images_category_Adapter adapter;
	/**
	 * Request code that onActivityResult matches to recognise the gallery pick started in onClick.
	 */
	private int IMAGE_PICKER_SELECT = 1;
	private byte[] tempbyte;
	ProgressDialog pDialog;
	ImageLoader imageloader;
	/**
	 * Category index from the launching intent, defaulting to 3; it chooses the grid's category
	 * name and is forwarded unchanged to Ready_to_post.
	 */
	int category_selection;
	/**
	 * Filled by onLoaded with the adapter's loaded items in grid order, so a grid position indexes
	 * straight into it.
	 */
	List<Images> object;

	Images new_Object;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_selection);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

		selectfrom = (Button) findViewById(R.id.bt_select_image);
		optional_images = (GridView) findViewById(R.id.gv_images_category);

		pb_grid = (ProgressBar) findViewById(R.id.pb_grid);

		imageloader = new ImageLoader(getApplicationContext());

		selectfrom.setOnClickListener(this);

		category_selection = getIntent().getIntExtra("category", 3);

		// Index 4 maps to the fixed name "Others"; any other index is offset by 6 into the nav
		// drawer titles, so the default 3 reads element 9.
		if (category_selection == 4) {
			adapter = new Images_category_Adapter(this, "Others", imageloader);
		} else {
			adapter = new Images_category_Adapter(this,
					navMenuTitles[category_selection + 6], imageloader);
		}

		adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<Images>() {

			@Override
			public void onLoading() {
				pb_grid.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoaded(List<Images> objects, Exception e) {
				pb_grid.setVisibility(View.GONE);

				// Goto_post(int) reads this list, so a grid tap needs a finished load to find its
				// image.
				object = objects;

			}
		});

		optional_images.setAdapter(adapter);
		optional_images.setOnItemClickListener(this);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			res = true;
			break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@Override
	public void onClick(View v) {
		// ACTION_PICK on the external image store returns the chosen item's content URI as the
		// result intent's data.
		Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, IMAGE_PICKER_SELECT);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IMAGE_PICKER_SELECT && resultCode == RESULT_OK) {
			// Let's read picked image data - its URI
			Bitmap bitmap = getBitmapFromCameraData(data, this);
			if (bitmap == null) {
				Toast.makeText(this, "Error loading the image", Toast.LENGTH_LONG).show();
				return;
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the compressor ignores the quality value 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			Goto_post(byteArray);
		}

	}

	public static Bitmap getBitmapFromCameraData(Intent data, Context context) {

		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		// Resolves the content URI to a filesystem path through the DATA column; the bitmap is
		// then decoded from that path, not from the URI.
		Cursor cursor = context.getContentResolver().query(selectedImage,
				filePathColumn, null, null, null);

		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		cursor.close();

		BitmapFactory.Options o = new BitmapFactory.Options();
		// First pass reads only the dimensions, so no pixel memory is allocated before the sample
		// size is chosen.
		o.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(picturePath, o);

		final int REQUIRED_SIZE = 300;

		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		// Doubles the sample size while one more halving keeps both sides at least 300. For
		// 1600x1200: scale 1 checks 800x600, scale 2 checks 400x300, so scale becomes 4; at 4 the
		// check gives 200x150 and stops, and the image decodes at about 400x300.
		while (true) {
			if (width_tmp / scale / 2 < REQUIRED_SIZE
					|| height_tmp / scale / 2 < REQUIRED_SIZE) {
				break;
			}
			scale *= 2;
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;

		return BitmapFactory.decodeFile(picturePath, o2);
	}

	public void Goto_post(final int position) {

		// The dialog stays up until the Parse data callback dismisses it, on success or error.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Loading Image ...");
		pDialog.show();

		// The worker thread only posts back to the UI thread; the fetch itself is asynchronous
		// through getDataInBackground, whose callback does the dismissal and navigation.
		new Thread(new Runnable() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						object.get(position).getPhotoFile()
								.getDataInBackground(new GetDataCallback() {

									@Override
									public void done(byte[] data,
											ParseException e) {
										pDialog.dismiss();
										if (e != null) {
											Toast.makeText(Image_Selection.this,
													"Error loading: " + e.getMessage(),
													Toast.LENGTH_LONG).show();
											return;
										}

										tempbyte = data;

										Intent in1 = new Intent(
												Image_Selection.this,
												Ready_to_post.class);
										in1.putExtra("image_data", tempbyte);
										in1.putExtra("category",
												category_selection);
										startActivity(in1);

									}
								});

					}
				});

			}
		}).start();

	}

	/**
	 * Used for gallery picks, where the bytes are already in memory, so it launches Ready_to_post
	 * directly without a dialog.
	 */
	public void Goto_post(byte[] byteArray) {

		Intent in1 = new Intent(Image_Selection.this, Ready_to_post.class);
		in1.putExtra("image_data", byteArray);
		in1.putExtra("category", category_selection);
		startActivity(in1);

	}

	// Grid View Click

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// position is the grid cell index, which Goto_post(int) looks up in the loaded list.
		Goto_post(position);

	}
}
