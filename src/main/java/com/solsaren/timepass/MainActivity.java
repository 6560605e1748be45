/*
 * Main screen of the app: a side drawer whose entries either swap a feed fragment into
 * frame_container or run an action such as the notifications dialog, the settings screen or a
 * Facebook friend invite. displayView maps each drawer position to its fragment or action, and the
 * options menu toggles the drawer or asks the fragment now shown to reload. The static helpers
 * send_requests, ShowAd and viewOptions take any Activity, so other screens can call them too. The
 * drawer titles double as screen titles, so the order of nav_drawer_items must match the positions
 * used here.
 */
package com.solsaren.timepass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solsaren.timepass.otheractivities.Image_Selection;
import com.solsaren.timepass.otheractivities.Prefs;
import com.solsaren.timepass.sqlite.Notifications_saver;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * The main screen: a drawer listing nav_drawer_items. Feed entries replace the fragment in
 * frame_container; Notifications, Settings and Invite Friends are actions.
 */
public class MainActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private String[] navMenuTitles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Indexed by drawer position, both for the screen title and for the category choices in
		// viewOptions.
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, navMenuTitles));
		mDrawerList.setOnItemClickListener(this);

		if (getActionBar() != null) {
			// The app icon opens and closes the drawer.
			getActionBar().setHomeButtonEnabled(true);
		}

		// After a restart the fragment manager puts the last fragment back itself.
		if (savedInstanceState == null) {
			displayView(0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap on any drawer row goes through the same path as the first screen shown in
		// onCreate.
		displayView(position);
	}

	/**
	 * Shows the feed of a drawer entry, or runs its action, and closes the drawer.
	 */
	private void displayView(int position) {
		Fragment fragment = null;
		// Positions 3, 4 and 5 are actions and leave fragment null; every other listed position
		// creates a fresh feed fragment each time it is chosen.
		switch (position) {
		case 0:
			fragment = new LatestFragment();
			break;
		case 1:
			fragment = new TrendingFragment();
			break;
		case 2:
			fragment = new MeFragment();
			break;
		case 3:
			showNotifications();
			break;
		case 4:
			startActivity(new Intent(this, Prefs.class));
			break;
		case 5:
			send_requests(this);
			break;
		case 6:
			fragment = new Hadees();
			break;
		case 7:
			fragment = new Quotes();
			break;
		case 8:
			fragment = new Shair();
			break;
		case 9:
			fragment = new LateefayFragment();
			break;
		default:
			break;
		}

		// Only a feed changes the checked row and the title, so after an action the previous feed
		// stays shown and highlighted.
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.frame_container, fragment).commit();
			mDrawerList.setItemChecked(position, true);
			setTitle(navMenuTitles[position]);
		}
		// Closed in every case, including after an action or an unknown position.
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * Lists the notifications stored for the current user, with a button that clears them.
	 */
	private void showNotifications() {
		final Notifications_saver saver = new Notifications_saver(this);
		ArrayList<String> rows = new ArrayList<String>();
		// With no signed-in user the list stays empty and the dialog just says there are none.
		ParseUser user = ParseUser.getCurrentUser();
		if (user != null) {
			saver.Open();
			rows = saver.getSearchData(user.getObjectId());
			saver.Close();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(navMenuTitles[3]);
		if (rows.size() == 0) {
			builder.setMessage("No notifications");
		} else {
			// Each stored row is shown as a plain list item; a null listener means a tap on a row
			// runs no code of this class.
			builder.setItems(rows.toArray(new String[rows.size()]), null);
			builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens its own connection, since the one used to read the rows was already
					// closed.
					saver.Open();
					saver.deletealldata();
					saver.Close();
				}
			});
		}
		builder.setNegativeButton("Close", null);
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The app icon enabled in onCreate arrives here as android.R.id.home.
		case android.R.id.home:
			if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
				mDrawerLayout.closeDrawer(mDrawerList);
			} else {
				mDrawerLayout.openDrawer(mDrawerList);
			}
			return true;
		case R.id.refresh:
			refreshShown();
			return true;
		default:
			// Items this activity does not handle go to the default handling.
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Calls refreshObject() of the fragment now in frame_container.
	 */
	private void refreshShown() {
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.frame_container);
		// The feed fragments share no type here, so each class is checked in turn; any other
		// fragment, or none, is left alone.
		if (shown instanceof LatestFragment) {
			((LatestFragment) shown).refreshObject();
		} else if (shown instanceof TrendingFragment) {
			((TrendingFragment) shown).refreshObject();
		} else if (shown instanceof MeFragment) {
			((MeFragment) shown).refreshObject();
		} else if (shown instanceof Hadees) {
			((Hadees) shown).refreshObject();
		} else if (shown instanceof Quotes) {
			((Quotes) shown).refreshObject();
		} else if (shown instanceof Shair) {
			((Shair) shown).refreshObject();
		} else if (shown instanceof LateefayFragment) {
			((LateefayFragment) shown).refreshObject();
		}
	}

	/**
	 * android:onClick of the feed layouts' floating button.
	 */
	public void fabClicked(View v) {
		// Ignores the clicked view and always opens the category chooser.
		viewOptions(this);
	}

	/**
	 * Opens Facebook's app-request dialog inviting friends to the app.
	 */
	public static void send_requests(Activity activity) {
		Bundle params = new Bundle();
		params.putString("message", "Join me on Timepass: jokes, poetry and quotes to pass the time.");
		// The dialog is built against the currently active Facebook session and shown on the given
		// activity.
		new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession(), params)
				.build().show();
	}

	/**
	 * Shows an interstitial ad.
	 */
	public static void ShowAd(Context context) {
		// A new ad object is created and shown on every call.
		new com.adnetwork.InterstitialAd(context).show();
	}

	/**
	 * Asks for a category (nav_drawer_items 6 to 9, then "Others") and opens Image_Selection with
	 * its index under "category".
	 */
	public static void viewOptions(final Activity activity) {
		// Needs at least ten drawer titles, since entries 6 to 9 are copied as the first four
		// choices.
		String[] titles = activity.getResources().getStringArray(R.array.nav_drawer_items);
		String[] categories = new String[5];
		for (int i = 0; i < 4; i++) {
			categories[i] = titles[i + 6];
		}
		categories[4] = "Others";

		new AlertDialog.Builder(activity)
				.setTitle("Select category")
				.setItems(categories, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(activity, Image_Selection.class);
						// The extra is the index in this dialog, not the drawer position: choosing
						// the title of drawer entry 7 sends 1, and "Others" sends 4.
						i.putExtra("category", which);
						activity.startActivity(i);
					}
				}).show();
	}
}
