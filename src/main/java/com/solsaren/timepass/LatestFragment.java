/*
 * Presents posts from a PostsAdapter built with "Latest" and an ImageLoader, paged ten at a time,
 * with pull-to-refresh and a floating button that reacts to scroll direction. onCreateView
 * inflates the layout and queues adapter construction, load listener and refresh wiring onto the
 * UI thread. Reloads through onRefresh or refreshObject start from the first page, and onScroll
 * both moves the button and requests the next page at the end. Every such request also advances
 * counters in the "appshare" preferences, which other list fragments update with the same keys.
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

public class LatestFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener{

	ImageLoader imageloader;
	
	/**
	 * Static, so all instances share one adapter and the latest UI-thread setup replaces it;
	 * refresh methods use it directly.
	 */
	public static PostsAdapter adapter;
	ListView lv;
	public static ProgressBar pb_list = null;
	SwipeRefreshLayout swipeLayout;
	/**
	 * lastItem value at the last page request; zeroed on reload so the new list's end can trigger
	 * a request.
	 */
	private int preLast;
	
	 /**
	  * First visible index and its top pixel offset as seen by the previous onScroll call.
	  */
	 private int mPrevPosition;
     private int mPrevTop;
     /**
      * False until onScroll has run once, so the initial call only records position.
      */
     private boolean mUpdated;
     
     /**
      * A top-offset change of 1 pixel or less in the same row is not a movement.
      */
     private static final int DIRECTION_CHANGE_THRESHOLD = 1;
	 
	 FloatingActionButton mFab;
	
	 SharedPreferences prefs;
	 
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        lv = (ListView) rootView.findViewById(R.id.post_list);
        lv.setOnScrollListener(this);
        mFab = (FloatingActionButton)rootView.findViewById(R.id.fabbutton);
        mFab.setColor(getResources().getColor(R.color.sky));
        preLast=0;
       
        // Attaches whatever the static field holds now, possibly null before any instance has
        // built one; the setup below sets the new adapter.
        lv.setAdapter(adapter);
		imageloader = new ImageLoader(getActivity().getApplicationContext());
        
        final View view = rootView;
        
        final Activity activity = getActivity();
        new Thread(new Runnable() {
        
			@Override
            public void run() {
                // adapter setup has to run on the UI thread
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A fragment left before this runs has no activity and builds no adapter.
						if (getActivity() == null) return;
						
						adapter = new PostsAdapter(getActivity(), "Latest",
								imageloader);
						swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
						adapter.setPaginationEnabled(true);
				        adapter.setObjectsPerPage(10);
				        // Runs for every query, first page and next pages alike: spinner on at
				        // start, off at the end on success or error.
				        adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<Posts>(){
				     	   @Override
				     	   public void onLoading()
				     	   {
				     	       swipeLayout.setRefreshing(true);
				     	   }
				     	
				     	   @Override
				     	   public void onLoaded(List<Posts> l, Exception e)
				     	   {
				     	        // Pins every loaded page to the Parse local datastore; a failed load is shown in a toast.
				     	        if (e == null)
				     	        	ParseObject.pinAllInBackground(l);
				     	        else
				     	        	Toast.makeText(getActivity(), "Error loading: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				     	       swipeLayout.setRefreshing(false);
				     	   }
				     	});
				        lv.setAdapter(adapter);
				        swipeLayout.setOnRefreshListener(LatestFragment.this);
				        swipeLayout.setColorScheme(android.R.color.holo_blue_bright, 
								R.color.bluish, 
								R.color.grey, 
								R.color.sky);
					}
				});
            }
        }).start();
        return rootView;
    }
	
	

	 public void refreshObject()
	 {
		 Toast.makeText(getActivity(), "Refreshing", Toast.LENGTH_SHORT).show();
		 preLast=0;
		 adapter.loadObjects();
	 }	

	 
	@Override
	public void onRefresh() {
		// Clears the spinner 5000 ms after a pull, regardless of how far the reload got.
		new Handler().postDelayed(new Runnable() {
		    @Override
		    public void run()
		    {
		        swipeLayout.setRefreshing(false);
		    }
		}, 5000);
		// With preLast back at 0, reaching the end of the reloaded list can request a page again.
		preLast=0;
		adapter.loadObjects();
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
       
	   // One past the last visible row; e.g. first 0, 10 visible, 10 total gives 10, the end of
	   // the list.
	   int lastItem = firstVisibleItem + visibleItemCount;
       
       View topChild = view.getChildAt(0);
       int firstViewTop = 0;
       if (topChild != null) {
           firstViewTop = topChild.getTop();
       }
       boolean goingDown;
       boolean changed = true;
       // Same first row: direction from pixel offsets, e.g. top -5 then -2 gives delta -3, beyond
       // the threshold, and goingDown false. A different first row: a larger index means down.
       if (mPrevPosition == firstVisibleItem) {
           final int topDelta = mPrevTop - firstViewTop;
           goingDown = firstViewTop < mPrevTop;
           changed = Math.abs(topDelta) > DIRECTION_CHANGE_THRESHOLD;
       } else {
           goingDown = firstVisibleItem > mPrevPosition;
       }
       if (changed && mUpdated) {
          mFab.hide(goingDown);
              
       } 

       mPrevPosition = firstVisibleItem;
       mPrevTop = firstViewTop;
       mUpdated = true;
	   
	   if(lastItem == totalItemCount)
       {
           if(preLast!=lastItem)
           {   //to avoid multiple calls for last item
        	   // Requests ten more rows; preLast is set to lastItem below, which blocks repeats at
        	   // this same end.
        	   adapter.loadNextPage();
        	   
        	   prefs = getActivity().getSharedPreferences(
  						"appshare", Context.MODE_PRIVATE);
  				 // First end hit only seeds the counters: appshareCount 1 and checkCount 0.
  				 if (!prefs.getBoolean("isfirsttime",
  				 false)) {

                	  
  				     SharedPreferences.Editor editor = prefs.edit();
  				     editor.putBoolean("isfirsttime", true);
  				     editor.putInt("appshareCount", 1);
  				     editor.putInt("checkCount", 0);
  				     editor.commit();

  				} else {
  					// Each later hit raises checkCount; at appshareCount the target jumps three
  					// ahead and lastAct alternates send_requests with ShowAd, so actions fire at
  					// checkCount 1, 4, 7 and onward.
  					int curCount = prefs.getInt("checkCount", 0);
  					curCount++;

  					SharedPreferences.Editor editor = prefs.edit();
  					editor.putInt("checkCount", curCount);

  					if (prefs.getInt("appshareCount", 0) == curCount) {

  						editor.putInt("appshareCount",
  								curCount + 3);

  						if (prefs.getInt("lastAct", 0) == 0) {
  							MainActivity.send_requests(getActivity());
  							editor.putInt("lastAct", 1);
  						} else {

  							MainActivity.ShowAd(getActivity());                            
  							editor.putInt("lastAct", 0);

  						}

  					}
  					// Saves checkCount and any new target and lastAct in one synchronous commit.
  					editor.commit();
  				}
        	   
             preLast = lastItem;
           }
       } 
	}
	
	 public void fabClicked(View v)
	 {
		 
		 MainActivity.viewOptions(getActivity());
		 
		 
	 }


}
