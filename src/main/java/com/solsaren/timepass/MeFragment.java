package com.solsaren.timepass;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.solsaren.timepass.adapter.ImageLoader;
import com.solsaren.timepass.adapter.PostsAdapter;
import com.solsaren.timepass.parseclasses.Posts;
import com.ixlevex.floatingactionbutton.FloatingActionButton;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;

import java.util.List;

/**
 * The Class MeFragment is a tabbed fragment, it uses quite a few interesting
 * stuff, it loads, adapters logged in users uploaded posts and they liked posts
 */
public class MeFragment extends Fragment implements
		AbsListView.OnScrollListener,
		SwipeRefreshLayout.OnRefreshListener {

	/** The m tab host. */
	private TabHost mTabHost;

	/** The lv_likes. */
	ListView lv_post, lv_likes;

	/** The ll_posts. */
	LinearLayout ll_posts, ll_noposts, ll_likes;

	/** The adapter and adapter_likes. */
	PostsAdapter adapter, adapter_likes;

	/** The imgloaderlikes. */
	ImageLoader imageloader, imgloaderlikes;

	/** The swipeforposts. */
	SwipeRefreshLayout swipeforposts;

	/** The m fab. */
	FloatingActionButton mFab;

	/** The m prev position. */
	private int mPrevPosition;

	/** The m prev top. */
	private int mPrevTop;

	/** The m updated. */
	private boolean mUpdated,
	/** The posts_m updated. */
	posts_mUpdated;

	/** The Constant DIRECTION_CHANGE_THRESHOLD. */
	private static final int DIRECTION_CHANGE_THRESHOLD = 1;

	/** The preLast. */
	private int preLast,
	/** The posts_pre last. */
	posts_preLast;

	/** The Constant posts_DIRECTION_CHANGE_THRESHOLD. */
	private static final int posts_DIRECTION_CHANGE_THRESHOLD = 1;

	/** The posts_m prev position. */
	private int posts_mPrevPosition;

	/** The posts_m prev top. */
	private int posts_mPrevTop;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_me, container,
				false);

		mTabHost = (TabHost) rootView.findViewById(R.id.tabhost);

		// setup() must run before addTab because this TabHost is found by id rather than hosted by
		// a TabActivity.
		mTabHost.setup();


		imageloader = new ImageLoader(getActivity().getApplicationContext());
		imgloaderlikes = new ImageLoader(getActivity().getApplicationContext());

		initialize(rootView);

		// Zero matches the empty-list case in the scroll listeners (0 + 0 == 0), so no page is
		// requested before anything has loaded.
		preLast = 0;
		posts_preLast = 0;

		mFab = (FloatingActionButton) rootView.findViewById(R.id.fabbutton);
		mFab.setColor(getResources().getColor(R.color.sky));


		TabHost.TabSpec spec1 = mTabHost.newTabSpec("User_Posts");
		spec1.setContent(R.id.tab1);
		spec1.setIndicator("Posts");

		adapter = new PostsAdapter(getActivity(), "Posts", imageloader);
		swipeforposts = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container_posts);

		adapter.setPaginationEnabled(true);
		adapter.setObjectsPerPage(10);
		adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<Posts>() {
			@Override
			public void onLoaded(List<Posts> l, Exception exc) {
				// Pins the loaded page to the Parse local datastore in the background; the list
				// does not wait for it. A failed load is shown in a toast instead.
				if (exc == null)
					ParseObject.pinAllInBackground(l);
				else
					Toast.makeText(getActivity(), "Error loading: " + exc.getMessage(), Toast.LENGTH_SHORT).show();

				// Both adapters drive this one swipe layout, so whichever load finishes first
				// clears the spinner for both.
				swipeforposts.setRefreshing(false);

				// No posts loaded at all (not just an empty next page) swaps the posts tab content
				// for the tabtemp placeholder; posts loaded later swap it back.
				if (adapter.getCount() == 0) {
					ll_posts.setVisibility(View.GONE);
					ll_noposts.setVisibility(View.VISIBLE);
				} else if (ll_noposts.getVisibility() == View.VISIBLE) {
					ll_noposts.setVisibility(View.GONE);
					ll_posts.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoading() {
				swipeforposts.setRefreshing(true);
			}
		});

		lv_post.setAdapter(adapter);
		swipeforposts.setOnRefreshListener(this);
		swipeforposts.setColorScheme(android.R.color.holo_blue_bright,
				R.color.bluish, R.color.grey, R.color.sky);

		mTabHost.addTab(spec1);

		TabHost.TabSpec spec2 = mTabHost.newTabSpec("User_Likes");
		spec2.setContent(R.id.tab2);
		spec2.setIndicator("Likes");

		adapter_likes = new PostsAdapter(getActivity(), "Likes", imgloaderlikes);
		adapter_likes.setPaginationEnabled(true);
		adapter_likes.setObjectsPerPage(10);
		adapter_likes.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<Posts>() {

			@Override
			public void onLoaded(List<Posts> l, Exception exc) {

				if (exc == null)
					ParseObject.pinAllInBackground(l);
				else
					Toast.makeText(getActivity(), "Error loading: " + exc.getMessage(), Toast.LENGTH_SHORT).show();

				swipeforposts.setRefreshing(false);
				// No liked posts loaded at all only hides the tab content and shows no placeholder.
				if (adapter_likes.getCount() == 0)
					ll_likes.setVisibility(View.GONE);

			}

			@Override
			public void onLoading() {
				swipeforposts.setRefreshing(true);
			}
		});
		lv_likes.setAdapter(adapter_likes);

		mTabHost.addTab(spec2);

		return rootView;
	}

	/**
	 * Initialize.
	 *
	 * @param rootView the root view
	 */
	private void initialize(View rootView) {
		lv_post = (ListView) rootView.findViewById(R.id.post_list);
		lv_likes = (ListView) rootView.findViewById(R.id.like_list);
		ll_noposts = (LinearLayout) rootView.findViewById(R.id.tabtemp);
		ll_posts = (LinearLayout) rootView.findViewById(R.id.tab1);
		ll_likes = (LinearLayout) rootView.findViewById(R.id.tab2);
		lv_post.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				final int lastItem = firstVisibleItem + visibleItemCount;

				final View firstChild = view.getChildAt(0);
				int firstViewTop = 0;
				if (firstChild != null) {
					firstViewTop = firstChild.getTop();
				}

				boolean isSignificantDelta = false;
				boolean scrollUp = false;
				// Same first row: direction comes from the pixel shift of its top. Example: a top
				// of -10 then -14 gives 4 px, above the threshold of 1, so scrollUp is true. A 1
				// px shift is ignored.
				if (posts_mPrevPosition == firstVisibleItem) {
					final int pixelsScrolled = posts_mPrevTop - firstViewTop;
					scrollUp = firstViewTop < posts_mPrevTop;
					isSignificantDelta = Math.abs(pixelsScrolled) > posts_DIRECTION_CHANGE_THRESHOLD;
				} else {
					// A different first row always counts as significant.
					scrollUp = firstVisibleItem > posts_mPrevPosition;
					isSignificantDelta = true;
				}

				// posts_mUpdated is false on the first callback, which only records a baseline and
				// never moves the FAB.
				if (isSignificantDelta && posts_mUpdated) {
					mFab.hide(scrollUp);
				}
				posts_mPrevPosition = firstVisibleItem;
				posts_mPrevTop = firstViewTop;
				posts_mUpdated = true;

				// True when the last row is visible, e.g. first 6 + visible 4 == total 10. Storing
				// the total in posts_preLast stops repeated callbacks at the same end from
				// requesting the page again until the total grows.
				if (lastItem == totalItemCount) {
					if (posts_preLast != lastItem) { //to avoid multiple calls for last item
						adapter.loadNextPage();
						posts_preLast = lastItem;
					}
				}


			}
		});
		// The likes list is handled by this fragment's own onScroll.
		lv_likes.setOnScrollListener(this);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the TabHost reference because the fragment can outlive its view.
		mTabHost = null;
	}

	/**
	 * Refresh object.
	 */
	public void refreshObject() {
		Toast.makeText(getActivity(), "Refreshing", Toast.LENGTH_SHORT).show();
		// Reloads both tabs, while the swipe gesture in onRefresh reloads only the posts tab.
		posts_preLast = 0;
		adapter.loadObjects();
		preLast = 0;
		adapter_likes.loadObjects();

	}

	/* (non-Javadoc)
	 * @see android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener#onRefresh()
	 */
	@Override
	public void onRefresh() {
		// Clears the spinner after 5 s even if no load has reported back; onLoaded clears it as
		// soon as a page arrives.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeforposts.setRefreshing(false);
			}
		}, 5000);
		posts_preLast = 0;
		adapter.loadObjects();
	}

	/**
	 * Fab clicked.
	 *
	 * @param view the view
	 */
	public void fabClicked(View view) {
		MainActivity.viewOptions(getActivity());
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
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


		if (lastItem == totalItemCount) {
			if (preLast != lastItem) { //to avoid multiple calls for last item
				adapter_likes.loadNextPage();
				preLast = lastItem;
			}
		}

	}

}
