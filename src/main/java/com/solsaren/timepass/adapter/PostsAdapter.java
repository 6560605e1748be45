/*
 * Shows posts from the Parse "Posts" class, and each row offers like, dislike, report, save and
 * share actions. The query factory picks ordering and filters from the name passed in, drops posts
 * listed in SplashScreen.report_results, reads the local datastore when offline and caps results
 * at 200. Like and dislike state lives in static lists on SplashScreen, which is_like and
 * is_dislike scan by object id. Each click updates those lists, the post and a relation on the
 * current user, then saves both at once when connected or with saveEventually otherwise. Saving an
 * image runs LoadImage, which downloads the photo and writes it to shared storage.
 */
package com.solsaren.timepass.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solsaren.timepass.R;
import com.solsaren.timepass.SplashScreen;
import com.solsaren.timepass.otheractivities.ImageViewer;
import com.solsaren.timepass.parseclasses.Posts;
import com.facebook.Request;
import com.facebook.Response;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PostsAdapter extends ParseQueryAdapter<Posts> 

{

	static List<Posts> pinit;
	
	ProgressDialog pdialog,pDialog;
	/**
	 * The name the adapter was built with, passed on unchanged to ImageViewer as the "cate" extra
	 * when an image is tapped.
	 */
	String Name;
	Bitmap bmp;
	
	Context context;
	
	ImageLoader imgloader ; 
	
	Bitmap bitmap;
	
	/**
	 * Object ids of posts already animated by this adapter; getItemView adds to it, is_loaded
	 * scans it, and nothing in this class removes entries.
	 */
	ArrayList<Loaded> myloadedlist;
	

	/**
	 * ParseQueryAdapter calls the factory when it loads, so report_results and connectivity are
	 * read at load time, not when the adapter is constructed.
	 */
	public PostsAdapter(Context context,  final String name, ImageLoader imgloader) 
	{
		
		super(context, new ParseQueryAdapter.QueryFactory<Posts>() {
			public ParseQuery<Posts> create()
			{
				
				ParseQuery<Posts> query = new ParseQuery<Posts>("Posts");
						
						// Trending sorts by score, Posts keeps only the current user's posts,
						// Latest sorts newest first, and Likes uses the query SplashScreen
						// prepared. Any other name keeps posts whose Category contains it as a
						// substring.
						if(name=="Trending")
						  {
								query.orderByDescending("score");
						  }	
							else if(name=="Posts")
							{
							  query.whereEqualTo("author", ParseUser.getCurrentUser());
							  query.orderByDescending("createdAt");
							}
							
							else if(name=="Latest")
							{
							   query.orderByDescending("createdAt");
							}
							
							else if(name=="Likes")
							{
								// When SplashScreen.query is null, the fresh Posts query is kept
								// with no filter or order.
								if (SplashScreen.query!= null)
								{
									// From here on, the shared query object itself receives the
									// ordering and the report, datastore and limit constraints
									// added below.
									query=(ParseQuery) SplashScreen.query;
									query.orderByDescending("createdAt");
								}
							} 
							else
							{
							 query.whereContains("Category", name);
							 query.orderByDescending("createdAt");
							}
							
					
					
			     // Connectivity is checked with the constructor's context, so the choice between
			     // the server and the local datastore is made on each load.
			     ConnectivityManager cm =
		                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		        boolean fornetwork = activeNetwork != null &&
		                            activeNetwork.isConnected();
		        
		        // Object ids of every reported post; the list stays empty when report_results is
		        // null.
		        ArrayList<String> myarray = new ArrayList<String>();
		        if(SplashScreen.report_results != null)
		        {
		 	        for(int i=0;i<SplashScreen.report_results.size();i++)
		 	        {
		 	        	myarray.add(SplashScreen.report_results.get(i).getObjectId());
		 	        }
		        }
		           
		        // hide posts the user has reported
		        query.whereNotContainedIn("objectId", myarray);
		        // Offline loads return only objects already stored in the local datastore.
		        if(!fornetwork)
		        {
		          query.fromLocalDatastore();
		        }
		        query.setLimit(200); 
		        
	         return query;
			}
			
		
		});
		
		Name=name;
		this.context=context;
		this.imgloader = imgloader;
		
		myloadedlist =new ArrayList <Loaded>();
	}
	
	
	/**
	 * Ignores the argument and always turns autoload on.
	 */
	@Override
	public void setAutoload(boolean getItems)
	{
		
		super.setAutoload(true);
	}

	@Override
	public int getCount() 
	{
		return super.getCount();
	}

	@Override
	public View getItemView(final Posts object, View v, ViewGroup parent) {
		 
		// Rows are recycled, so a non-null view already holds the mainview layout, and every
		// widget below is rebound for the new post.
		if (v == null)
		{
			v = View.inflate(getContext(), R.layout.mainview, null);
		}
		
		// The entrance animation plays only the first time a post id is bound; scrolling back to a
		// post rebinds it without animating.
		if(is_loaded(object.getObjectId()))
		{
			 
		}
		else
		{
			 Animation myanim = AnimationUtils.loadAnimation(getContext(), R.drawable.up_from_bottom);
		     v.startAnimation(myanim);
			myloadedlist.add(new Loaded(object.getObjectId())); 
		}
		    
		final TextView ImageDescription = (TextView) v
				.findViewById(R.id.tv_description);
		
		final TextView Likes_dislikes = (TextView) v
				.findViewById(R.id.tv_likes_dislikes);
        
		
		final ImageView ImageofPost = (ImageView) v
				.findViewById(R.id.iv_post_image);
		
		final ImageView dislike = (ImageView) v
				.findViewById(R.id.iv_dislike);
		
		final ImageView Like = (ImageView) v
				.findViewById(R.id.iv_like);
		
		final ImageView Share = (ImageView) v
				.findViewById(R.id.bt_share);
		
		final ImageView Report = (ImageView) v
				.findViewById(R.id.bt_report);
		
	// Both branches set an icon because a recycled row may still show the previous post's state.
	if (is_like(object))
	{
		Like.setImageResource(R.drawable.ic_like_pressed);
	}
	else
	{
		Like.setImageResource(R.drawable.ic_like);
	}
	
	if(is_dislike(object))
	{
		dislike.setImageResource(R.drawable.ic_dislike_pressed);
	}
	else
	{
		dislike.setImageResource(R.drawable.ic_dislike);
	}
	
		ImageDescription.setText(object.getDescription());
		// The counter reads like "Likes 3 - Dislikes 1" and is rebuilt after every like or dislike
		// change.
		Likes_dislikes.setText("Likes "+object.getlikes()+" - Dislikes "+object.getdislikes() );
		
	    //display image using image loader using lazy loading
	
	   String url = object.getphotoFile().getUrl();
       imgloader.DisplayImage(url, R.drawable.loading, ImageofPost);
       
		// Listeners are replaced on each bind, and each captures the final object parameter, so a
		// recycled row acts on the post it currently shows.
		ImageofPost.setOnClickListener(new View.OnClickListener() 
	    {
		//Starting the image viewer Activity
		//on clicking the image
		@Override
		public void onClick(View v)
		{
			Intent i = new Intent(context, ImageViewer.class);
			i.putExtra("current", object.getObjectId().toString());
			i.putExtra("cate", Name);
			context.startActivity(i);
		}
	    });
		
		Report.setOnClickListener(new View.OnClickListener() {
			//menu to save or report the image
			@Override
			public void onClick(View v)
			{
				
				// Index 0 saves the photo and index 1 asks for confirmation before reporting; the
				// switch relies on this order.
				final CharSequence[] items = {"Save Image","Report Image"};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) 
				    {
				    	switch(item)
				    	{
				    	  case 0:
				    	  {
				    		 // LoadImage downloads on a background thread and shows its own
				    		 // progress dialog.
				    		 new LoadImage().execute(object.getphotoFile().getUrl());
				    		  break;
				    	  }
				    	  case 1:
				    	  {
				    		  new AlertDialog.Builder(context)
						        .setTitle("Report")
						        .setMessage("Are you sure you want to Report this post as indecent?")
						        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int which) {

						                // The post is marked through set_Report and linked into
						                // the current user's "report" relation, and both objects
						                // are then saved.
						                ParseUser user = ParseUser.getCurrentUser();
						    			ParseRelation<ParseObject> relation_report = user.getRelation("report");

						    			object.set_Report();
						    			
						    			// Adding the post to report_results makes the next query
						    			// built by the factory exclude it; nothing here removes it
						    			// from the list already shown.
						    			if(SplashScreen.report_results!=null)
						    			{
						    				SplashScreen.report_results.add(object);
						    			}
						    			
						    			relation_report.add(object);
						    			
						    			// When connected, both objects are saved now in the
						    			// background; otherwise saveEventually queues the saves
						    			// until a connection returns. The like and dislike
						    			// handlers use the same pattern.
						    			if (isNetworkAvailable() == true) {

						    				object.saveInBackground();
						    				user.saveInBackground();
						    			} else {

						    				object.saveEventually();
						    				user.saveEventually();
						    			}
						                
						            }
						        })
						        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int which) {
						                // do nothing
						            }
						        })
						        .setIcon(R.drawable.ic_report)
						        .show();
				                   
				    		 break;
				    	  }
				    	}
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		Share.setOnClickListener(new View.OnClickListener()
		{
            //share button for image
			@Override
			public void onClick(View v) {
				
				String SDescription = object.getDescription();
				// The shared text is a site link built from the object id, and the description
				// travels as the subject.
				String SLink= "http://timepass-site.example/#post/"+object.getObjectId();
				
				Intent emailIntent = new Intent();
				emailIntent.setAction(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(SLink));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, SDescription);
				// The base intent has the email type, so the chooser's own list shows mail apps,
				// and the other targets are added below as extra initial intents.
				emailIntent.setType("message/rfc822");

		        final PackageManager pm = context.getPackageManager();
		        final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		        sendIntent .setType("text/plain");
		        Intent openInChooser = Intent.createChooser(emailIntent, "Share with Friends");        
		        // Candidates are all activities that accept a plain-text ACTION_SEND; only those
		        // whose package names pass the checks below are kept.
		        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
		        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();        
		        for (int i = 0; i < resInfo.size(); i++) 
		        {
		            // Repackage selected share targets in a LabeledIntent
		            ResolveInfo ri = resInfo.get(i);
		            
		            String packageName = ri.activityInfo.packageName;
		            // A package containing android.email gets no separate entry; the base email
		            // intent is pointed at it instead.
		            if(packageName.contains("android.email")) 
		            {
		                emailIntent.setPackage(packageName);
		            } 
		            else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm")) 
		            {
		                // Each matched app gets an explicit component, so picking its entry opens
		                // that activity directly.
		                Intent intent = new Intent();
		                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
		                intent.setAction(Intent.ACTION_SEND);
		                intent.setType("text/plain");
		                if(packageName.contains("twitter")) 
		                {
		                    intent.putExtra(Intent.EXTRA_TEXT, SLink);
		                } 
		                else if(packageName.contains("facebook")) 
		                {
		                     intent.putExtra(Intent.EXTRA_TEXT, SLink);

		                } 
		                else if(packageName.contains("mms")) 
		                {
		                    intent.putExtra(Intent.EXTRA_TEXT, SLink);
		                } 
		                else if(packageName.contains("android.gm")) 
		                {
		                    // The android.gm match gets HTML text, a subject and the email type,
		                    // while the other matches get only the raw link.
		                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(SLink));
		                    intent.putExtra(Intent.EXTRA_SUBJECT, SDescription);
		                    intent.setType("message/rfc822");
		                }

		                // Label and icon come from the ResolveInfo, so the added entries look like
		                // the chooser's own.
		                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
		            }
		        }

		        // convert intentList to array
		        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

		        // Matched apps appear in the chooser next to the apps that handle the base email
		        // intent.
		        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		        context.startActivity(openInChooser);
				}

			 });
		
		// Tapping Like on a post that is not liked records the like, and if the post was also
		// disliked, it clears the dislike with a second pair of saves. Tapping Like on a liked
		// post removes the like.
		Like.setOnClickListener(new View.OnClickListener() {
			//toggle like, clearing any dislike
			@Override
			public void onClick(View v)
			{
				
				
				
				ParseUser user = ParseUser.getCurrentUser();
				ParseRelation<ParseObject> relation_like = user.getRelation("likes");
				if(is_like(object)!= true)
				{
				  // The list is updated first so is_like agrees with the new icon; while
				  // likes_results is null, is_like keeps returning false for every post.
				  if(SplashScreen.likes_results != null)
					{
							SplashScreen.likes_results.add(object);
					}
				
				object.setlike();
				relation_like.add(object);
				
			
				
				if( isNetworkAvailable() == true)
				   {  
					 user.saveInBackground();
				     object.saveInBackground();
				    }
				 else
				 {
					 
					 user.saveEventually();
					 object.saveEventually();
				 }
				
				
				
				     Like.setImageResource(R.drawable.ic_like_pressed);
					 Likes_dislikes.setText("Likes "+object.getlikes()+" - Dislikes "+object.getdislikes() );
					 
					 // A prior dislike is cleared so the like and dislike states stay exclusive,
					 // and the counter is read again after decrement_dislike.
					 if(is_dislike(object) == true)
					 {
						 ParseRelation<ParseObject> relation_dislike = user.getRelation("dislikes");
						 object.decrement_dislike();
						 
						 
						if(SplashScreen.dislikes_results != null)
						{
							SplashScreen.dislikes_results.remove(object);
						}
						 
						 relation_dislike.remove(object);
						 
							if( isNetworkAvailable() == true)
							   {  
								 user.saveInBackground();
							     object.saveInBackground();
							    }
							 else
							 {
								 
								 user.saveEventually();
								 object.saveEventually();
							 }
					
						 dislike.setImageResource(R.drawable.ic_dislike);
						 Likes_dislikes.setText("Likes "+object.getlikes()+" - Dislikes "+object.getdislikes() );
					 }
					 
					
				}
			    else
			    {
			    	// On a second tap, the post leaves likes_results and the "likes" relation, its
			    	// like count is lowered, and the plain icon returns.
			    	if(SplashScreen.likes_results != null)
			    	{
			    		SplashScreen.likes_results.remove(object);	
					}
			    	object.decrement_like();
			    	relation_like.remove(object);
			    	
			    	if( isNetworkAvailable() == true)
					   {  
						 user.saveInBackground();
					     object.saveInBackground();
					    }
					 else
					 {
						 
						 user.saveEventually();
						 object.saveEventually();
					 }
			           Like.setImageResource(R.drawable.ic_like);
			           Likes_dislikes.setText("Likes "+object.getlikes()+" - Dislikes "+object.getdislikes() );
			    }
			  
			}
		    });
		
		// Mirrors the Like handler with the roles swapped: the dislike is set first, and any like
		// is then cleared.
		dislike.setOnClickListener(new View.OnClickListener() {
			//toggle dislike, clearing any like
			@Override
			public void onClick(View v)
			{
				
				ParseUser user = ParseUser.getCurrentUser();
				ParseRelation<ParseObject> relation_dislike = user.getRelation("dislikes");
				if(is_dislike(object)!= true)
				{
					if(SplashScreen.dislikes_results != null)
					{
						SplashScreen.dislikes_results.add(object);
						
					}
					
				object.setdislike();
				relation_dislike.add(object);
					
				if( isNetworkAvailable() == true)
				   {  
					 user.saveInBackground();
				     object.saveInBackground();
				    }
				 else
				 {
					 
					 user.saveEventually();
					 object.saveEventually();
				 }
				
				dislike.setImageResource(R.drawable.ic_dislike_pressed);
				Likes_dislikes.setText("Likes "+object.getlikes()+" - Dislikes "+object.getdislikes() );
					 if(is_like(object) == true)
					 {
						 ParseRelation<ParseObject> relation_like = user.getRelation("likes");
				    	if(SplashScreen.likes_results != null)
						{
							SplashScreen.likes_results.remove(object);
							
						}
				    	       object.decrement_like();
						   
				    	       relation_like.remove(object);
							if( isNetworkAvailable() == true)
							   {  
								 user.saveInBackground();
							     object.saveInBackground();
							    }
							 else
							 {
								 
								 user.saveEventually();
								 object.saveEventually();
							 }
						   Like.setImageResource(R.drawable.ic_like);
						   Likes_dislikes.setText("Likes "+object.getlikes()+" - Dislikes "+object.getdislikes() );
					    }
				}
			    else
			    {
			    	// Undoing a dislike reverses the counter, the list and the relation before the
			    	// saves run.
			    	object.decrement_dislike();
			    	if(SplashScreen.dislikes_results != null)
					{
						SplashScreen.dislikes_results.remove(object);
						
					}
			    	    
			    	     relation_dislike.remove(object);
						if( isNetworkAvailable() == true)
						   {  
							 user.saveInBackground();
						     object.saveInBackground();
						    }
						 else
						 {
							 
							 user.saveEventually();
							 object.saveEventually();
						 }
			             
			    	     dislike.setImageResource(R.drawable.ic_dislike);
					     Likes_dislikes.setText("Likes "+object.getlikes()+" - Dislikes "+object.getdislikes() );
			    }
			   
			}
		    });
		
	 return v;
	}
 
	/**
	 * Linear scan of myloadedlist comparing ids with contentEquals; on an empty list it returns
	 * false, so a fresh adapter animates each row once.
	 */
	private boolean is_loaded(String object_Id) 
	{
		if(myloadedlist!=null)
		{
			for(int i = 0;i<myloadedlist.size();i++)
			{
				if( myloadedlist.get(i).get_Object_Id().contentEquals(object_Id))
				{
					return true;
				}
				
			}
		}
		
		return false;
	}


	/**
	 * Inserts the bitmap into the system MediaStore under the title "Title" and returns the path
	 * MediaStore gives back, parsed as a Uri.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) 
	{
	      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	      inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	      String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
	      return Uri.parse(path);
	    }
	     
		 /**
		  * Matches by object id rather than by reference, so a Posts instance from a new query
		  * still matches one held in dislikes_results; a null list means no dislikes.
		  */
		 private boolean is_dislike(Posts object)
		 {
		    
			if(SplashScreen.dislikes_results != null)
			{
				for(int i=0;i<SplashScreen.dislikes_results.size();i++)
				{
					if(SplashScreen.dislikes_results.get(i).getObjectId().equals(object.getObjectId()))
					{
						return true;
					}
				}
			}	
			return false;
			
		}

		   /**
		    * Same id-based scan as is_dislike, but over likes_results.
		    */
		   private boolean is_like(Posts object)
		   {
			   if(SplashScreen.likes_results != null)
				{
					for(int i=0;i<SplashScreen.likes_results.size();i++)
					{
						if(SplashScreen.likes_results.get(i).getObjectId().equals(object.getObjectId()))
						{
							return true;
						}
					}
				}	
				return false;
		   }

		   /**
		    * True only when an active network exists and reports itself connected; the like,
		    * dislike and report handlers use it to choose saveInBackground or saveEventually.
		    */
		   private boolean isNetworkAvailable() 
		   {
		        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		   }

	/**
	 * Graph request callback. On error it logs and shows the error code, then the full error text,
	 * as two toasts; on success it toasts only when the response carries an id.
	 */
	Request.Callback uploadPhotoRequestCallback = new Request.Callback() 
	   {

	        @Override
	        public void onCompleted(Response response) 
	        {
	            if (response.getError() != null)
	            {
	                int errorCode = response.getError().getErrorCode();
	                Toast.makeText(context, "Error code is: "+errorCode, Toast.LENGTH_LONG).show();
	                
	                Log.d("facebook error", response.getError().toString());
	                Toast.makeText(context,response.getError().toString(), Toast.LENGTH_LONG).show();
	            }
	             else
	             {
	                String idUploadResponse = (String)response.getGraphObject().getProperty("id");

	                if(idUploadResponse != null)
	                {
	                	Toast.makeText(context,"Uploaded Successfully", Toast.LENGTH_LONG).show();
	                }
	            }
	        }
	    };


	   
	   /**
	    * Only writes a log line; the request code, result code and data are not examined.
	    */
	   protected void onActivityResult(int requestCode, int resultCode, Intent data)
	   {

		    Log.d("result","result ");
			 
	   }
	   
	   /**
	    * Fetches the photo URL off the UI thread and saves it to shared storage; pDialog is shown
	    * in onPreExecute and dismissed on every path through onPostExecute.
	    */
	   private class LoadImage extends AsyncTask<String, String, Bitmap> 
	   {
		   
		    @Override
		    protected void onPreExecute()
		    {
		        super.onPreExecute();
		        
		        pDialog = new ProgressDialog( PostsAdapter.this.context );
		        pDialog.setMessage("Saving Image ....");
		        pDialog.show();
		    }
	    	    
	 
		    protected Bitmap doInBackground(String... args)
		    {
		    	// The result is also stored in the adapter's bitmap field, which each later save
		    	// overwrites.
		    	bitmap = null;
		    	try
		    	{
		    		// Any failure while opening, reading or decoding leaves bitmap null, and
		    		// onPostExecute reports that as a missing image or network error.
		    		try (InputStream in = (InputStream)new URL(args[0]).getContent())
		    		{
		    			bitmap = BitmapFactory.decodeStream(in);
		    		}
		 
		    	} 
		    	catch (Exception e)
		    	{
		            e.printStackTrace();
		        }
		        return bitmap;
		    }
	 
		    protected void onPostExecute(Bitmap image) 
		    {
	        	if(image != null)
	        	{
	        		// Files go to Pictures/Timepass under external storage; mkdirs creates any
	        		// missing folders and leaves an existing one alone.
	        		String root = Environment.getExternalStorageDirectory().toString();
	        		File myDir = new File(root + "/Pictures/Timepass"); 
	        		myDir.mkdirs();
	        		

	        		
	        		 // Create a media file name
			        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
			        String fname = "TimepassImage-"+ timeStamp +".png";
			        File file = new File (myDir, fname);
			        // A name already taken in this minute gets a number, so no saved image is replaced.
		  	      	for (int n = 1; file.exists (); n++) file = new File (myDir, "TimepassImage-"+ timeStamp +"-"+ n +".png");
		  	      	try (FileOutputStream out = new FileOutputStream(file))
		  	      	{
		    	        // PNG is lossless, so the quality value 90 has no effect.
		    	        image.compress(Bitmap.CompressFormat.PNG, 90, out);
		    	        out.flush();
		  	      	} 
		  	      	catch (Exception e) 
		  	      	{
		    	        e.printStackTrace();
		    	        // A write failure dismisses the dialog and returns early, so no media scan
		    	        // or "Saved" toast follows.
		    	        pDialog.dismiss();
		    	        Toast.makeText(context,"Error saving: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		    	        return;
		 	      	}
		  	      	
		  	      // Scanning registers the new file with the media store so it shows up in gallery
		  	      // apps; the callback only logs the path and Uri.
		  	      MediaScannerConnection.scanFile(PostsAdapter.this.context, new String[] { file.toString() }, null, new MediaScannerConnection.OnScanCompletedListener()
		  	      {
					public void onScanCompleted(String path, Uri uri) 
					{
					    Log.i("ExternalStorage", "Scanned " + path + ":");
					    Log.i("ExternalStorage", "-> uri=" + uri);
					}
				 });
		  	      Toast.makeText(context,"Saved", Toast.LENGTH_SHORT).show();   	      	
	        		
	        		pDialog.dismiss();
	        	
	        	}
	        	else
	        	{
	                   
	                    pDialog.dismiss();
	                    Toast.makeText(context,"Image Does Not exist or Network Error", Toast.LENGTH_SHORT).show();
	                    
	        	}
		    }
	    }
}
