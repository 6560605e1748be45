package com.solsaren.timepass;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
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

/**
 * The Class Quotes adapter loads all posts by the users Quotes, After certain
 * number of page loads, it alternately asks users to invite friends or shows an ad
 */
public class Quotes extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

	/**
	 * The lv.
	 */
	ListView lv;

	/**
	 * The swipe layout. used to refresh and show progress view
	 */
	SwipeRefreshLayout swipeLayout;

	/**
	 * The adapter, big deal
	 */
	public static PostsAdapter adapter;

	/**
	 * The pb_list. progress bar for the list view
	 */
	public static ProgressBar pb_list = null;

	/**
	 * The imageloader, loads the images shown in the list view
	 */
	ImageLoader imageloader;

	/**
	 * The m fab.it's a floating button
	 */
	FloatingActionButton mFab;

	/**
	 * The m prev position. for getting the last position in listview
	 */
	private int mPrevPosition;

	/**
	 * The m prev top.
	 */
	private int mPrevTop;

	/**
	 * The m updated and used for fab hide and unhide
	 */
	private boolean mUpdated;

	/**
	 * The private int preLast. last item count for which the next page was requested
	 */
	private int preLast;

	/**
	 * The Constant DIRECTION_CHANGE_THRESHOLD. threshold for hiding fab below certain limit
	 */
	private static final int DIRECTION_CHANGE_THRESHOLD = 1;

	/**
	 * To track how many pages the user has loaded in the list
	 */
	SharedPreferences prefs;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);

		lv = (ListView) rootView.findViewById(R.id.post_list);
		lv.setOnScrollListener(this);

		mFab = (FloatingActionButton) rootView.findViewById(R.id.fabbutton);
		mFab.setColor(getResources().getColor(R.color.sky));

		preLast = 0;
		imageloader = new ImageLoader(getActivity().getApplicationContext());
		// At this point adapter holds whatever the static field already contains; the block below
		// replaces it once it runs.
		lv.setAdapter(adapter);

		// The work is handed straight back to the UI thread, so adapter and swipeLayout are
		// assigned only after onCreateView has returned. onRefresh, refreshObject and onScroll all
		// use them.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A fragment left before this runs has no activity and builds no adapter.
						if (getActivity() == null) return;
						// adapter is static, so this replaces the instance seen through
						// Quotes.adapter.
						adapter = new PostsAdapter(getActivity(), "Quotes",
								imageloader);
						swipeLayout = (SwipeRefreshLayout) rootView
								.findViewById(R.id.swipe_container);

						adapter.setPaginationEnabled(true);
						// Each loadNextPage fetches at most 10 posts.
						adapter.setObjectsPerPage(10);
						adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<Posts>() {
							@Override
							public void onLoaded(List<Posts> l, Exception exc) {
								if (exc == null)
									ParseObject.pinAllInBackground(l);
								else
									Toast.makeText(getActivity(), "Error loading: " + exc.getMessage(), Toast.LENGTH_SHORT).show();

								swipeLayout.setRefreshing(false);
							}

							@Override
							public void onLoading() {
								swipeLayout.setRefreshing(true);
							}
						});

						lv.setAdapter(adapter);
						swipeLayout.setOnRefreshListener(Quotes.this);
						swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
								R.color.bluish, R.color.grey, R.color.sky);

					}
				});
			}
		}).start();


		return rootView;
	}


	public void refreshObject() {
		Toast.makeText(getActivity(), "Refreshing", Toast.LENGTH_SHORT).show();
		preLast = 0;
		adapter.loadObjects();

	}

	@Override
	public void onRefresh() {
		// Stops the spinner after 5 s whether or not the reload has finished.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(false);
			}
		}, 5000);
		preLast = 0;
		adapter.loadObjects();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}


	@Override
	public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount,
						 int totalItemCount) {

		final int lastItem = firstVisibleItem + visibleItemCount;

		final View firstChild = view.getChildAt(0);
		int firstViewTop = 0;
		if (firstChild != null) {
			firstViewTop = firstChild.getTop();
		}

		boolean isSignificantDelta = false;
		boolean scrollUp = false;
		// Same first row: the top must move more than 1 px to count. A new first row always
		// counts.
		if (mPrevPosition == firstVisibleItem) {
			final int pixelsScrolled = mPrevTop - firstViewTop;
			scrollUp = firstViewTop < mPrevTop;
			isSignificantDelta = Math.abs(pixelsScrolled) > DIRECTION_CHANGE_THRESHOLD;
		} else {
			scrollUp = firstVisibleItem > mPrevPosition;
			isSignificantDelta = true;
		}

		if (isSignificantDelta && mUpdated) {
			mFab.hide(scrollUp);
		}
		mPrevPosition = firstVisibleItem;
		mPrevTop = firstViewTop;
		mUpdated = true;


		// Fires once per list total: preLast blocks repeats at the same end until the next page
		// grows the total.
		if (lastItem == totalItemCount) {
			if (preLast != lastItem) { //to avoid multiple calls for last item
				adapter.loadNextPage();

				// The "appshare" file and its keys are shared with Shair, so page loads in both
				// fragments advance the same counters.
				prefs = getActivity().getSharedPreferences("appshare", Context.MODE_PRIVATE);

                /*Check if this is the first time user opening this, set default values*/
				if (!prefs.getBoolean("isfirsttime", false)) {

					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("isfirsttime", true);
					editor.putInt("appshareCount", 1);//initialize it to be 1
					editor.putInt("checkCount", 0);//initialize this check count
					editor.commit();
				} else {
					int chkCnt = prefs.getInt("checkCount", 0);
					chkCnt++;
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("checkCount", chkCnt);
					// Example: checkCount reaches 1, which equals appshareCount 1, so the invite
					// runs and the target becomes 4. At 4 the ad runs and the target becomes 7.
					// lastAct flips each time so the two alternate.
					if (prefs.getInt("appshareCount", 0) == chkCnt) {
						edit.putInt("appshareCount", chkCnt + 3);

						if (prefs.getInt("lastAct", 0) == 0) {
							MainActivity.send_requests(getActivity());
							edit.putInt("lastAct", 1);
						} else {
							MainActivity.ShowAd(getActivity());
							edit.putInt("lastAct", 0);
						}

					}
					// commit() writes to disk synchronously on the UI thread.
					edit.commit();
				}
				preLast = lastItem;
			}
		}

	}

	/**
	 * Fab clicked.
	 *
	 * @param view the view
	 */
	public void fabClicked(View view) {
		MainActivity.viewOptions(getActivity());

	}
}
