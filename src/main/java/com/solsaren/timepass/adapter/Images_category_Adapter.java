/*
 * Lists images from the Parse "Images" class whose Category matches the single category passed in.
 * Each row reuses or inflates the images_for_category layout and lets the base adapter bind it. It
 * then queues a saveEventually of the object and hands the photo URL to the shared ImageLoader,
 * with the loading drawable as placeholder.
 */
package com.solsaren.timepass.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solsaren.timepass.R;
import com.solsaren.timepass.parseclasses.Images;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.Arrays;

public class Images_category_Adapter extends ParseQueryAdapter<Images> {

	Bitmap bmp = null;

	byte[] Imagedata = null;

	Context context;

	ImageLoader imgloader;

	ImageView image;

	public Images_category_Adapter(Context context, final String category, ImageLoader imgl) 
	{

		super(context, new ParseQueryAdapter.QueryFactory<Images>() {
			public ParseQuery<Images> create() 
			{
				ParseQuery<Images> query = new ParseQuery<Images>("Images");
				// whereContainedIn with a one-item list matches rows whose Category equals that
				// value or, for an array field, contains it.
				query.whereContainedIn("Category", Arrays.asList(category));
				return query;
			}
		});

		 this.context=context;
		 imgloader = imgl;
	}

	@Override
	public View getItemView(Images object, View v, ViewGroup parent) 
	{
		if (v == null) 
		{
			v = View.inflate(getContext(), R.layout.images_for_category, null);
		}
		super.getItemView(object, v, parent);

		object.saveEventually();

		image = (ImageView) v.findViewById(R.id.iv_category_images);
		
        String url = object.getPhotoFile().getUrl();
        imgloader.DisplayImage(url, R.drawable.loading, image);

		return v;
	}

}
