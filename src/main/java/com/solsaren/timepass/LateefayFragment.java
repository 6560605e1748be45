/*
 * Lists posts from a PostsAdapter built with "Lateefay", ten per page, with pull-to-refresh and a
 * floating button that follows scroll direction. The view is inflated in onCreateView, while
 * adapter creation, the load listener and refresh wiring run on the UI thread. A pull or
 * refreshObject reloads the first page; onScroll moves the button and, at the list end, requests
 * the next page and bumps counters in the "appshare" preferences. The other list fragments read
 * and write the same preference keys, so the counters advance across all of them.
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

public class LateefayFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,AbsListView.OnScrollListener{

	ImageLoader imageloader;
	
	/**
	 * Static: one adapter per class, shared by all instances and replaced each time the UI-thread
	 * setup runs; onRefresh and refreshObject call it without a null check.
	 */
	public static PostsAdapter adapter;
	ListView lv;
	public static ProgressBar pb_list;
	SwipeRefreshLayout swipeLayout;
	/**
	 * lastItem recorded at the most recent page request; reset to 0 whenever the list reloads.
	 */
	private int preLast;
	
	/**
	 * First visible index and its top pixel offset from the previous onScroll call, compared
	 * against the current ones to get direction.
	 */
	private int mPrevPosition;
    private int mPrevTop;
    /**
     * Stays false through the first onScroll call so the button is not moved on initial layout.
     */
    private boolean mUpdated;
    
    /**
     * Offset changes up to 1 pixel within one row are ignored.
     */
    private static final int DIRECTION_CHANGE_THRESHOLD = 1;
	 
	FloatingActionButton mFab;
	
	 SharedPreferences prefs ;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        		                
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        lv = (ListView) rootView.findViewById(R.id.post_list);
        lv.setOnScrollListener(this);
        mFab = (FloatingActionButton)rootView.findViewById(R.id.fabbutton);
        mFab.setColor(getResources().getColor(R.color.sky));
 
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
							
							adapter = new PostsAdapter(getActivity(), "Lateefay",
									imageloader);
							// swipeLayout is assigned only here, so the load listener and
							// onRefresh's delayed reset rely on this block having run.
							swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
							adapter.setPaginationEnabled(true);
					        adapter.setObjectsPerPage(10);
					        // Every query, including loadNextPage, switches the spinner on when it
					        // starts and off when it finishes, whether or not it failed.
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
					        swipeLayout.setOnRefreshListener(LateefayFragment.this);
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
		// Forces the spinner off 5000 ms after a pull, independent of when the reload finishes.
		new Handler().postDelayed(new Runnable() {
		    @Override
		    public void run()
		    {
		        swipeLayout.setRefreshing(false);
		    }
		}, 5000);
		// Resetting preLast lets onScroll request a page again once the reloaded list reaches its
		// end.
		preLast=0;
		adapter.loadObjects();
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        
		   // Equals totalItemCount only when the final row is visible; e.g. first 12, 8 visible,
		   // 20 total gives 20.
		   int lastItem = firstVisibleItem + visibleItemCount;
           
           View topChild = view.getChildAt(0);
           int firstViewTop = 0;
           if (topChild != null) {
               firstViewTop = topChild.getTop();
           }
           boolean goingDown;
           boolean changed = true;
           // Same first row: compare top offsets, so a top moving from 0 to -10 gives delta 10,
           // changed true and goingDown true. Otherwise a larger first index than before means
           // scrolling down.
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
            	   // Asks for ten more rows; preLast set below stops repeat requests while
            	   // lastItem stays at this value.
            	   adapter.loadNextPage();
            	   
            	   
            	   prefs = getActivity().getSharedPreferences(
   						"appshare", Context.MODE_PRIVATE);
   				 // Only on the very first end hit: seeds appshareCount 1 and checkCount 0, with no
   				 // action.
   				 if (!prefs.getBoolean("isfirsttime",
   				 false)) {

                 	  
   				     SharedPreferences.Editor editor = prefs.edit();
   				     editor.putBoolean("isfirsttime", true);
   				     editor.putInt("appshareCount", 1);
   				     editor.putInt("checkCount", 0);
   				     editor.commit();

   				} else {
   					// Later hits increment checkCount; on reaching appshareCount the target moves
   					// three ahead and the action alternates via lastAct. From the seed: checkCount
   					// 1 gives send_requests and target 4, then 4 gives ShowAd and target 7, then 7
   					// gives send_requests again.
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
   					// Commits checkCount and any new target and lastAct together, synchronously.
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
