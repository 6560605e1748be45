/*
 * Acts as the launch screen: it either resumes a saved Parse user or lets the user sign in with
 * Facebook, then routes to the help slides or the main screen. A stored user with an objectId
 * skips the login button, waits two seconds off the UI thread, then opens the app directly if a
 * "profile" field exists, or first fetches the Facebook profile. The login button goes through
 * ParseFacebookUtils.logIn, then checkForSession, then makeMeRequest, which stores the profile and
 * calls OpentheApplication. OpentheApplication starts background fetches that fill the static
 * likes, dislikes and report lists read elsewhere. It also ties the device installation to the
 * user and picks the next activity from a first-run flag.
 */
package com.solsaren.timepass;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.solsaren.timepass.firsttime.HelpSlide;
import com.solsaren.timepass.parseclasses.Posts;
import com.solsaren.timepass.receiver.ContentReciever;
import com.solsaren.timepass.receiver.PushReciever;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;
import com.parse.LogInCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity implements View.OnClickListener
{
	/**
	 * Set in onCreate and cleared in finish, so it is null whenever no splash activity is alive.
	 */
	public static SplashScreen instance = null;
	List<Posts> posts;
	Context mContext;
	List<ParseObject> image;
	SharedPreferences prefs;
	Button Login;
	/**
	 * Filled asynchronously by app_initializing (and likes also by update_me); each stays null
	 * until its first query succeeds and holds at most 200 objects.
	 */
	public static  List<ParseObject> likes_results=null,dislikes_results=null,report_results=null;

	/**
	 * Shared query object, overwritten by every likes fetch from either app_initializing or
	 * update_me.
	 */
	public static ParseQuery<ParseObject> query=null;
	PushReciever senduser_push=new PushReciever();
	ContentReciever sendcontent_push=new ContentReciever();
	Dialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		getActionBar().hide();
		super.onCreate(savedInstanceState);
		instance=this;
		ParseAnalytics.trackAppOpened(getIntent());
		setContentView(R.layout.splashscreen);

		Login = (Button) findViewById(R.id.login_Button);
		Login.setOnClickListener(this);
		
		
		final ParseUser currentUser = ParseUser.getCurrentUser();
		// A user lacking an objectId keeps the login button visible, and only onClick moves that
		// user forward.
		if (currentUser != null && currentUser.getObjectId()!=null) 
		{
			Login.setVisibility(View.GONE);
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// The two-second pause runs on this worker thread so the splash layout
						// stays responsive; an interrupt only shortens the wait.
						Thread.sleep(2000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					// Routing starts activities and shows toasts, so it is posted back to the UI
					// thread.
					runOnUiThread(new Runnable() 
					{
					public void run()
					{
						if(currentUser!=null)
						{
							// "profile" is written by makeMeRequest, so its presence means the
							// Graph request can be skipped.
							if(currentUser.get("profile")!=null)
								OpentheApplication(currentUser);
							else
								checkForSession();
						}
					}});
					
				}
			}).start();
			
			
		}
	}
	
	/**
	 * Only an opened Facebook session leads on to the profile request; otherwise nothing further
	 * happens here.
	 */
	private void checkForSession() {
		Session session = ParseFacebookUtils.getSession();
		if (session != null && session.isOpened()) {
			makeMeRequest();
		}
	}

	/**
	 * Sends an asynchronous Graph "me" request; on success it builds {facebookId, name}, puts it
	 * under "profile" on the current user and opens the app, while errors are only logged and
	 * leave the splash in place.
	 */
	private void makeMeRequest() {
		Request request = Request.newMeRequest(ParseFacebookUtils.getSession(), new Request.GraphUserCallback() {
			@SuppressWarnings("deprecation")
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null) {
					JSONObject userProfile = new JSONObject();

					try {
						userProfile.put("facebookId", user.getId());
						userProfile.put("name", user.getName());
						ParseUser currentUser=ParseUser.getCurrentUser();
						currentUser.put("profile", userProfile);
						// saveEventually queues the save for later if the device is offline, and
						// the local user object already carries "profile".
						currentUser.saveEventually();
						OpentheApplication(currentUser);
					} catch (JSONException e) {
						Log.d("Splash Screen", "Error parsing returned user data.");
					}

				} else if (response.getError() != null) {
					if ((response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_RETRY)
							|| (response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION)) {
						Log.d("Splash Screen", "The facebook session was invalidated.");
					} else {
						Log.d("Splash Screen",
								"Some other error: " + response.getError().getErrorMessage());
					}
				}
			}
		});
		request.executeAsync();
	}


	/**
	 * Order matters: relation fetches start first, then the installation link, then navigation
	 * based on the "Notfirsttime" flag.
	 */
	private void OpentheApplication(ParseUser current)
	{
		app_initializing(this);

		if(isInternetOn(this))
		{
			// Updates the installation's "user" field and saves it in the background, and only
			// when a connection is reported.
			if(ParseInstallation.getCurrentInstallation().get("user")==null || ParseInstallation.getCurrentInstallation().get("user")!=current)
			{
				ParseInstallation.getCurrentInstallation().put("user",current);
				ParseInstallation.getCurrentInstallation().saveInBackground();
			}
		}
		prefs=getSharedPreferences("Push_notifications",Context.MODE_PRIVATE);
		// "Notfirsttime" is false only on the first launch; it is committed as true before the
		// alarms are scheduled, so later launches take the MainActivity branch.
		if(!prefs.getBoolean("Notfirsttime", false))
		{
			SharedPreferences.Editor editor=prefs.edit();
			editor.putBoolean("Notfirsttime", true);
			editor.commit();
			senduser_push.setAlarm(this);
			sendcontent_push.setAlarm(this);
			ParseInstallation.getCurrentInstallation().saveInBackground();
			Intent ThisApp=new Intent(this,HelpSlide.class);
              ThisApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(ThisApp);
			
		}
		else
		{
			Intent ThisApp=new Intent(this,MainActivity.class);
              ThisApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(ThisApp);
		}
	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the Facebook login activity result to Parse so the LogInCallback in onClick can
		// complete.
		ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) 
	{
		// The button is restored only when the callback returns no user, as on a cancelled login.
		Login.setVisibility(View.GONE);
		Toast.makeText(this,"IT MAY TAKE LONGER, DEPENDING ON YOUR NET SPEED", Toast.LENGTH_LONG).show();
		List<String> permissions =   Arrays.asList("public_profile,user_friends");
		ParseFacebookUtils.logIn(permissions, this, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException err) {
				// A null user covers cancellation and failure alike; new and returning users both
				// continue through checkForSession.
				if (user == null) {
					Log.d("MyApp", "Uh oh. The user cancelled the Facebook login.");
					Login.setVisibility(View.VISIBLE);
				} else if (user.isNew()) {
					Log.d("MyApp", "User signed up and logged in through Facebook!");
					checkForSession();
				} else {
					Log.d("MyApp", "User logged in through Facebook!");
					checkForSession();
				}
			}
		});
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	
	/**
	 * Refreshes only likes_results and runs query.find on the caller's thread, blocking it until
	 * the query returns; offline or failing calls leave the previous list untouched.
	 */
	public static void update_me(final Context ctx)
	{
		if(isInternetOn(ctx))
		{
			final ParseUser user = ParseUser.getCurrentUser();
			
					ParseRelation<ParseObject> relation_like=user.getRelation("likes");
					try {
						query=relation_like.getQuery();
						query.setLimit(200);
						likes_results=query.find();
					} catch (ParseException e) {
						e.printStackTrace();
					}
			
		}
		else
		{
			return;
		}
		
	}

	/**
	 * Starts three independent threads, one per relation, with no ordering between them and no
	 * completion signal, so readers may still see null or older lists; offline it only shows a
	 * toast.
	 */
	public static void app_initializing(Context c)
	{

		if(isInternetOn(c))
		{
			final ParseUser user = ParseUser.getCurrentUser();
			new Thread(new Runnable() 
			{
				public void run() 
				{
					ParseRelation<ParseObject> relation_like=user.getRelation("likes");
					try {

						query=relation_like.getQuery();
						query.setLimit(200);
						likes_results=query.find();
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}
			}).start();
			new Thread(new Runnable() 
			{
				public void run() 
				{
					ParseRelation<ParseObject> relation_dislike = user.getRelation("dislikes");
					try {
						dislikes_results=	relation_dislike.getQuery().setLimit(200).find();
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}
			}).start();
			new Thread(new Runnable() 
			{
				public void run() 
				{
					ParseRelation<ParseObject> relation_report = user.getRelation("report");
					try {
						report_results=	relation_report.getQuery().setLimit(200).find();
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}
			}).start();
		}
		else
		{
			Toast.makeText(c, "No internet access available", Toast.LENGTH_LONG).show();
			return;

		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		 // The Flurry session opened here is closed in onStop, pairing one session with each
		 // visible period.
		 FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		
	}

	@Override
	public void finish()
	{
		super.finish();
		instance=null;
	}
	
	
	/**
	 * Looks at the mobile and Wi-Fi networks. CONNECTING counts as online. It returns false when
	 * neither type exists or neither is connected.
	 */
	public static boolean isInternetOn(Context ctx) 
	{
		boolean res=false;

		// get Connectivity Manager object to check connection
		ConnectivityManager connec = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Check for network connections; a device may lack one of the network types
		NetworkInfo mobileInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State mobile = (mobileInfo != null) ? mobileInfo.getState() : null;
		NetworkInfo.State wifi = (wifiInfo != null) ? wifiInfo.getState() : null;

		// A state is null when the device lacks that network type, so with neither type the method
		// returns false.
		if (mobile != null || wifi !=null) 
		{
			if (mobile == NetworkInfo.State.CONNECTED
					|| mobile == NetworkInfo.State.CONNECTING
					|| wifi == NetworkInfo.State.CONNECTED
					|| wifi == NetworkInfo.State.CONNECTING) 
			{
				Log.d("Internet", "Connected");
				res= true;
			} 
			else if (mobile == NetworkInfo.State.DISCONNECTED
					|| wifi  == NetworkInfo.State.DISCONNECTED) 
			{
				// Any other state combination, such as SUSPENDED or UNKNOWN, also leaves res
				// false.
				Log.d("Internet", "DisConnected");
				res = false;
			}
		}
		return res;

	}

}
