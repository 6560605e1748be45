/*
 * Shows a paginated list of posts from a PostsAdapter built with "Islamic" and an ImageLoader, ten
 * per page, with pull-to-refresh and a floating button driven by scroll direction. onCreateView
 * inflates the layout and has the adapter and refresh layout wired on the UI thread. onRefresh and
 * refreshObject reload from the first page. onScroll moves the button and asks for the next page
 * at the end of the list, and each such request also advances counters in the "appshare"
 * preferences, the same file and keys the other list fragments update.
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

public class Hadees extends Fragment implements SwipeRefreshLayout.OnRefreshListener,AbsListView.OnScrollListener{

	ImageLoader imageloader;
	/**
	 * Static, so every instance of this fragment shares one adapter and the most recently built
	 * one replaces it; refreshObject and onRefresh use it directly and need the UI-thread setup to
	 * have run.
	 */
	public static PostsAdapter adapter;
	public static ProgressBar pb_list;
	SwipeRefreshLayout swipeLayout;
	ListView lv;
	/**
	 * lastItem as it was at the last page request; reset to 0 on reload so the end of the new list
	 * can request a page again.
	 */
	private int preLast = 0;
	private int mPrevPosition;
    private int mPrevTop;
    /**
     * False until the first onScroll call, so that call only records position and never moves the
     * button.
     */
    private boolean mUpdated;
    
    /**
     * Within the same first row, an offset change of 1 pixel or less counts as no movement.
     */
    private static final int DIRECTION_CHANGE_THRESHOLD = 1;
	 
	FloatingActionButton mFab;
	
	SharedPreferences prefs;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		         
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        lv = (ListView) rootView.findViewById(R.id.post_list);
        mFab = (FloatingActionButton)rootView.findViewById(R.id.fabbutton);
        mFab.setColor(getResources().getColor(R.color.sky));
        lv.setOnScrollListener(this);
        preLast=0;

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
						
						adapter = new PostsAdapter(getActivity(), "Islamic",
								imageloader);
						swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
				        adapter.setPaginationEnabled(true);
				        adapter.setObjectsPerPage(10);
				        // Turns the spinner on when any query starts, first page or a later one,
				        // and off when it ends, success or failure.
				        adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<Posts>(){
				     	   @Override
				     	   public void onLoading()
				     	   {
				     	       swipeLayout.setRefreshing(true);
				     	   }
				     	
				     	   @Override
				     	   public void onLoaded(List<Posts> l, Exception e)
				     	   {
				     	        // Keeps each loaded page in the Parse local datastore; a failed load is shown in a toast.
				     	        if (e == null)
				     	        	ParseObject.pinAllInBackground(l);
				     	        else
				     	        	Toast.makeText(getActivity(), "Error loading: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				     	       swipeLayout.setRefreshing(false);
				     	   }
				     	});
				        lv.setAdapter(adapter);
				        swipeLayout.setOnRefreshListener(Hadees.this);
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
	// Clears the spinner 5000 ms after a pull whatever the load has done; the load listener may
	// already have cleared it.
	new Handler().postDelayed(new Runnable() {
		@Override
	    public void run()
	    {
	        swipeLayout.setRefreshing(false);
	    }
	}, 5000);
	preLast=0;
	adapter.loadObjects();
}


@Override
public void onScrollStateChanged(AbsListView view, int scrollState) {
	
}


@Override
public void onScroll(AbsListView view, int firstVisibleItem,
		int visibleItemCount, int totalItemCount) {
   
	   // One past the last visible row, so it equals totalItemCount only when the final row is on
	   // screen: first 4, 6 visible, 10 total gives 10.
	   int lastItem = firstVisibleItem + visibleItemCount;
	   
	   View topChild = view.getChildAt(0);
       int firstViewTop = 0;
       if (topChild != null) {
           firstViewTop = topChild.getTop();
       }
       boolean goingDown;
       boolean changed = true;
       // Same first row: direction comes from the pixel offset, e.g. top -20 then -35 gives delta
       // 15, above the threshold, and goingDown true. A new first row: a higher index means down
       // and changed stays true.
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
        	   // Because preLast is set to lastItem below, further scroll events at this same end
        	   // make no new request until lastItem changes.
        	   adapter.loadNextPage();
        	   
        	   prefs = getActivity().getSharedPreferences(
						"appshare", Context.MODE_PRIVATE);
				 if (!prefs.getBoolean("isfirsttime",
				 false)) {

             	  
				     SharedPreferences.Editor editor = prefs.edit();
				     editor.putBoolean("isfirsttime", true);
				     editor.putInt("appshareCount", 1);
				     editor.putInt("checkCount", 0);
				     editor.commit();

				} else {
					// Each later hit adds one to checkCount; when it meets appshareCount the
					// target moves three ahead and lastAct picks the action. Hits give checkCount
					// 1 (send_requests, target 4), 2, 3, then 4 (ShowAd, target 7), so an action
					// fires every third hit.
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
