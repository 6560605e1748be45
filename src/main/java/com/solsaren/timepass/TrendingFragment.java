/*
 * Shows the "Trending" posts as a paged, pull-to-refresh list with a floating action button. The
 * PostsAdapter is built in a runnable that a new thread posts to the UI thread, so it exists only
 * after onCreateView returns. onScroll hides or shows the button by scroll direction. It requests
 * the next page when the last row becomes visible, once per distinct list end tracked in preLast.
 * Each such page request also advances counters in the "appshare" preferences. These alternately
 * trigger MainActivity.send_requests and MainActivity.ShowAd on every third request.
 */
package com.solsaren.timepass;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solsaren.timepass.adapter.ImageLoader;
import com.solsaren.timepass.adapter.PostsAdapter;
import com.solsaren.timepass.parseclasses.Posts;
import com.ixlevex.floatingactionbutton.FloatingActionButton;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;

import java.util.List;

public class TrendingFragment extends Fragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Static, so it is reset to null and rebuilt by each new view, and any outside reader sees the
	 * latest fragment's adapter.
	 */
	public static PostsAdapter adapter;

	FloatingActionButton mFab;

	ImageLoader imageloader;
	public static ProgressBar pb_list = null;
	ListView lv;
	/**
	 * List end (first visible plus visible count) at which the last page load was requested; 0
	 * means the next bottom reach loads again.
	 */
	private int preLast;
	private int mPrevPosition;
	private int mPrevTop;
	private boolean mUpdated;
	/**
	 * In pixels: the top row must move more than 1 px within the same position to count as a
	 * direction change.
	 */
	private static final int DIRECTION_CHANGE_THRESHOLD = 1;
	SwipeRefreshLayout swipeLayout;

	SharedPreferences prefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		View rootView = inflater.inflate(R.layout.fragment_main, container, false);
		mFab = (FloatingActionButton) rootView.findViewById(R.id.fabbutton);
		mFab.setColor(getResources().getColor(R.color.sky));

		lv = (ListView) rootView.findViewById(R.id.post_list);
		lv.setOnScrollListener(this);

		adapter = null;
		preLast=0;
		imageloader=new ImageLoader(getActivity().getApplicationContext());


		final View v=rootView;
		final Activity activity = getActivity();
		// The thread only posts back to the UI thread, which defers building the adapter until
		// after the view is returned.
		new Thread(new Runnable() 
		{
			public void run()
			{
				activity.runOnUiThread(new Runnable() 
				{
					public void run()
					{
						// A fragment left before this runs has no activity and builds no adapter.
						if (getActivity() == null) return;
						adapter = new PostsAdapter(getActivity(),"Trending",imageloader);

						swipeLayout = (SwipeRefreshLayout)v. findViewById(R.id.swipe_container);

						adapter.setPaginationEnabled(true);
						// Ten posts per page, and each loadNextPage appends the next ten.
						adapter.setObjectsPerPage(10);
						adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<Posts>() {
							@Override
							public void onLoading() {
								// Trigger any "loading" UI
								swipeLayout.setRefreshing(true);

							}

							@Override
							public void onLoaded(List<Posts> objects, Exception e) {

								// Pins each loaded page to the local datastore; a failed load is shown in a toast.
								if (e == null)
									ParseObject.pinAllInBackground(objects);
								else
									Toast.makeText(getActivity(), "Error loading: " + e.getMessage(), Toast.LENGTH_SHORT).show();
								// Runs whether the load succeeded or failed, so the spinner always
								// stops.
								swipeLayout.setRefreshing(false);
							}


						});


						lv.setAdapter(adapter);
						swipeLayout.setOnRefreshListener(TrendingFragment.this);
						swipeLayout.setColorScheme( android.R.color.holo_blue_bright,
								R.color.bluish, R.color.grey,
								R.color.sky);
					}
				}); 
			}
		}).start();

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			Toast.makeText(getActivity(), "Refreshed", Toast.LENGTH_SHORT).show();
			break;
		}
		// Every item is reported as handled; the refresh item only shows a toast.
		return true;
	}


	/**
	 * Clears preLast so reaching the bottom requests pages again after the reload from the first
	 * page.
	 */
	public void refreshObject() {
		Toast.makeText(getActivity(), "Refreshing", Toast.LENGTH_SHORT).show();
		preLast=0;
		adapter.loadObjects();
		adapter.notifyDataSetChanged();
	}




	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// Example: if the first visible position stays 3 and its top moves from -40 to -50,
		// topDelta is 10, which exceeds 1, so the button hides for downward scrolling; when the
		// position changes, direction comes from comparing indices.
		final int currentFirstVisibleItem = firstVisibleItem;
		final int lastItem = firstVisibleItem + visibleItemCount;
		boolean isScrollingDown = false;
		boolean changed = true;

		final View topChild = view.getChildAt(0);
		final int firstViewTop = (topChild != null) ? topChild.getTop() : 0;


		if (mPrevPosition == currentFirstVisibleItem) {
			final int topDelta = mPrevTop - firstViewTop;
			isScrollingDown = firstViewTop < mPrevTop;
			changed = Math.abs(topDelta) > DIRECTION_CHANGE_THRESHOLD;
		}
		else {
			isScrollingDown = currentFirstVisibleItem > mPrevPosition;
		}
		// mUpdated is false only on the first callback, whose comparison is against the default
		// zeros.
		if(changed && mUpdated) {
			mFab.hide(isScrollingDown);
		}
		mPrevPosition = currentFirstVisibleItem;
		mPrevTop = firstViewTop;
		mUpdated = true;


		// True when the last row is on screen, for example first 5, visible 5 and total 10.
		if(lastItem == totalItemCount) 
		{
			// Prevents repeated page requests while scrolling stays at the same end; preLast is
			// then set to lastItem.
			if(preLast!=lastItem) 
			{
				adapter.loadNextPage();


				prefs=getActivity().getSharedPreferences("appshare", Context.MODE_PRIVATE);
				// The first request only seeds the counters (appshareCount 1, checkCount 0). Later
				// requests raise checkCount to 1, 2, 3…, firing at 1, 4, 7… with appshareCount
				// advancing by 3. send_requests and ShowAd alternate via lastAct.
				if(!prefs.getBoolean("isfirsttime", false))
				{
					SharedPreferences.Editor editor=prefs.edit();
					editor.putBoolean("isfirsttime", true);
					editor.putInt("appshareCount", 1);
					editor.putInt("checkCount", 0);
					editor.putInt("lastAct", 0);
					editor.commit();
				}
				else
				{
					int currentcount =  prefs.getInt("checkCount",0);
					int check=++currentcount;
					SharedPreferences.Editor edit=prefs.edit();
					edit.putInt("checkCount", check);
					if( prefs.getInt("appshareCount", 0)==check)
					{
						edit.putInt("appshareCount", check+3);
						if(prefs.getInt("lastAct", 0)==0)
						{
							MainActivity.send_requests(getActivity());
							edit.putInt("lastAct", 1);
						}
						else
						{
							MainActivity.ShowAd(getActivity());
							edit.putInt("lastAct", 0);
						}
					}
					edit.commit();


				}
				// It is the last item
				preLast = lastItem;

			}
		}

	}



	@Override
	public void onRefresh() {
		// Refreshing the Trending Layout
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Stop animation (This will be after 5 seconds)
				swipeLayout.setRefreshing(false);
			}
		}, 5000); // Delay in millis

		preLast=0;
		adapter.loadObjects();
	}

	/**
	 * Delegates to MainActivity.viewOptions with the hosting activity.
	 */
	public void fabClicked(View view) {
		MainActivity.viewOptions(getActivity());

	}
}
