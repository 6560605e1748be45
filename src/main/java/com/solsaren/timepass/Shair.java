/*
 * Shows a paginated list of posts from a PostsAdapter built with the "Shair o Shairi" name, ten
 * per page, and stores each loaded page in the Parse local datastore. onCreateView inflates the
 * layout right away, but it builds the adapter and the swipe layout in a runnable posted to the UI
 * thread, so adapter and swipeLayout stay unset until that runnable runs. refreshObject and
 * onRefresh reload from the first page and reset preLast. onScroll shows or hides the floating
 * button by scroll direction and asks for the next page at the bottom of the list. It also counts
 * those page requests in the "appshare" preferences, and after every third request it alternately
 * invites friends or shows an ad.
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

/**
 * The Class Shair loads all posts by the users in Shair o Shairi, After certain
 * number of page loads, it alternately asks users to invite friends or shows an ad
 */
public class Shair extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    /**
     * Static, so every Shair instance shares this one adapter, and each new view replaces it when
     * its UI runnable runs.
     */
    public static PostsAdapter adapter;
    public static ProgressBar pb_list = null;
    ListView lv;
    SwipeRefreshLayout swipeLayout;
    ImageLoader imageloader;
    FloatingActionButton mFab;
    SharedPreferences prefs;
    private int mPrevPosition;
    private int mPrevTop;
    private boolean mUpdated;
    /**
     * Holds the lastItem value for which the next page was last requested; it is reset to 0 on
     * reload so that reaching the bottom triggers a request again.
     */
    private int preLast;
    private static final int DIRECTION_CHANGE_THRESHOLD = 1;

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

        final Activity activity = getActivity();
        // The worker thread only posts back to the UI thread, so all adapter and view setup below
        // runs on the UI thread, after onCreateView has returned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fragment left before this runs has no activity and builds no adapter.
                        if (getActivity() == null) return;

                        adapter = new PostsAdapter(getActivity(), "Shair o Shairi", imageloader);

                        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

                        adapter.setPaginationEnabled(true);
                        adapter.setObjectsPerPage(10);
                        adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<Posts>() {
                            @Override
                            public void onLoaded(List<Posts> l, Exception exc) {
                                // Pins the page to the Parse local datastore in the background (a
                                // failed load is shown in a toast instead), then stops the spinner.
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
                        // Pull-to-refresh does nothing until this listener is registered.
                        swipeLayout.setOnRefreshListener(Shair.this);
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
        // This timer stops the spinner after five seconds even if no load callback arrives;
        // loadObjects starts again from the first page, and onLoading turns the spinner back on.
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
        // lastItem is one past the last visible row, so it equals totalItemCount when the bottom
        // row is visible: first 5 plus visible 5 gives 10, which equals a total of 10.
        final int lastItem = firstVisibleItem + visibleItemCount;

        final View firstChild = view.getChildAt(0);
        int firstViewTop = 0;
        if (firstChild != null) {
            firstViewTop = firstChild.getTop();
        }

        boolean isSignificantDelta = false;
        boolean scrollUp = false;
        // While the same row stays first, the change in its top offset decides: a top that goes
        // from -20 to -30 gives 10 pixels, which exceeds the threshold, and sets scrollUp. A
        // change of the first row always counts, with scrollUp true when its index grew.
        if (mPrevPosition == firstVisibleItem) {
            final int pixelsScrolled = mPrevTop - firstViewTop;
            scrollUp = firstViewTop < mPrevTop;
            isSignificantDelta = Math.abs(pixelsScrolled) > DIRECTION_CHANGE_THRESHOLD;
        } else {
            scrollUp = firstVisibleItem > mPrevPosition;
            isSignificantDelta = true;
        }

        // mUpdated is false on the first callback, so the starting position, compared against the
        // default zeros, never toggles the button.
        if (isSignificantDelta && mUpdated) {
            mFab.hide(scrollUp);
        }
        mPrevPosition = firstVisibleItem;
        mPrevTop = firstViewTop;
        mUpdated = true;

        // onScroll fires many times while the bottom is visible, and preLast lets only the first
        // of those calls request a page. Once the total grows, for example from 10 to 20, reaching
        // the new bottom triggers one more request.
        if (lastItem == totalItemCount) {
            if (preLast != lastItem) { //to avoid multiple calls for last item
                adapter.loadNextPage();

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
                    // Writes the counter, the new target and lastAct together in one synchronous
                    // commit.
                    edit.commit();
                }
                preLast = lastItem;
            }
        }

    }


    public void fabClicked(View view) {
        MainActivity.viewOptions(getActivity());

    }
}
