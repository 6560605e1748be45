/*
 * Fullscreen activity that loads the posts of the category named in its intent, finds the chosen
 * post among them, and lets the user swipe from that post onward. onCreate gives its ImageLoader
 * to Fragment_Images and starts a worker thread that waits three seconds and then runs the Parse
 * query from getQuery. On the UI thread the result goes into the static Pager_Posts_list, which
 * each Fragment_Images reads. The chosen post's position goes into index, and the progress bar is
 * hidden. Only then are the adapter, the zoom-out transformer and the page listener attached. The
 * adapter offsets every position by index, so page 0 is the chosen post and posts listed before it
 * get no page.
 */
package com.solsaren.timepass.otheractivities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solsaren.timepass.MainActivity;
import com.solsaren.timepass.R;
import com.solsaren.timepass.SplashScreen;
import com.solsaren.timepass.adapter.ImageLoader;
import com.solsaren.timepass.parseclasses.Posts;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sromku.simple.fb.SimpleFacebook;

import java.util.ArrayList;
import java.util.List;

public class ImageViewer extends FragmentActivity {
    /**
     * The pager widget, which handles animation and allows swiping horizontally
     * to access previous and next posts.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;
    byte[] post_array;

    /**
     * Parray and desc are scratch values written by getItem for each page; post_id and Category
     * come from the "current" and "cate" intent extras.
     */
    String Parray, desc, Category, post_id;

    /**
     * List position of the chosen post; it is static, so onCreate resets it to 0, and it stays 0
     * when no id matches.
     */
    private static int index = 0;

    /**
     * Static so each Fragment_Images can look up its post by list index; every successful query
     * replaces it.
     */
    static List<Posts> Pager_Posts_list;
    /**
     * The fragment most recently built by getItem; since the pager also builds neighbouring pages,
     * this need not be the page on screen.
     */
    static Fragment fragment;
    static View controlsView;
    /**
     * onCreate sets this false, and onPageSelected only touches the control bars while it is true.
     */
    static boolean First = true;
    /**
     * Refreshed in each onResume with this activity.
     */
    public static SimpleFacebook msimple;
    int last_position;
    ProgressBar bar;
    ImageLoader imgloader;


    @Override
    public void onBackPressed() {
        // The ad is shown before the normal back handling finishes the activity.
        MainActivity.ShowAd(this);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.postviewer);
        First = false;
        bar = (ProgressBar) findViewById(R.id.pb_image_viewer);

        imgloader = new ImageLoader(getApplicationContext());

        // Must be set before the adapter creates any page, because Fragment_Images.onCreateView
        // calls imgloader.DisplayImage.
        Fragment_Images.imgloader = imgloader;
        index = 0;
        Intent i = getIntent();
        post_id = i.getStringExtra("current");
        Category = i.getStringExtra("cate");
        mPager = (ViewPager) findViewById(R.id.pager_posts);
        last_position = 0;
        // After a 3-second pause the worker thread runs the query; the adapter and page listener
        // are set up on the UI thread.
        new Thread(new Runnable() {
            public void run() {

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // The query runs here, off the UI thread, which gets its result or its error.
                List<Posts> found = null;
                ParseException error = null;
                try {
                    found = getQuery(Category).find();
                } catch (ParseException e) {
                    error = e;
                }
                // Copied into final locals so the UI-thread Runnable can capture them.
                final List<Posts> result = found;
                final ParseException failure = error;
                ImageViewer.this.runOnUiThread(new Runnable() {
                    public void run() {

                        try {
                            // Rethrowing sends a failed query to the catch block, which shows a
                            // toast and returns before any adapter is set, leaving the progress
                            // bar visible.
                            if (failure != null) throw failure;
                            Pager_Posts_list = result;
                            Log.d("score",
                                    "Retrieved " + Pager_Posts_list.size()
                                            + " scores");
                            // Find the position of the selected post in the result list
                            for (int i = 0; i < Pager_Posts_list.size(); i++) {
                                Log.d("Object id",
                                        "Retrieved "
                                                + Pager_Posts_list.get(i)
                                                .getObjectId().toString()
                                                + " scores");
                                // Example: for ids [a, b, c] and post_id b, index becomes 1, so
                                // getCount returns 2 and the pages show b and then c.
                                if (Pager_Posts_list.get(i).getObjectId()
                                        .toString().equals(post_id)) {
                                    index = i;
                                    break;
                                }
                            }
                            bar.setVisibility(View.GONE);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            Toast.makeText(ImageViewer.this, "Error loading: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The adapter is built on the platform FragmentManager because the pages
                        // are android.app.Fragment instances.
                        mPagerAdapter = new ScreenSlidePagerAdapter(
                                getFragmentManager());
                        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
                        mPager.setAdapter(mPagerAdapter);

                        mPager.setFadingEdgeLength(30);
                        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }

                            @Override
                            public void onPageScrolled(int position, float positionOffset,
                                                       int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int position) {

                                // The null check skips the stored fragment when its view has not
                                // been created or has been destroyed.
                                if (First && fragment.getView() != null) {
                                    fragment.getView().findViewById(R.id.upscreen_controls).setVisibility(View.VISIBLE);
                                    fragment.getView().findViewById(R.id.fullscreen_content_controls).setVisibility(View.VISIBLE);
                                }
                                invalidateOptionsMenu();
                            }
                        });
                    }
                });

            }
        }).start();

    }

    /**
     * Builds the posts query for a category: "Trending" sorts by score; "Posts" keeps the current
     * user's posts, newest first; "Latest" sorts newest first. "Likes" switches to
     * SplashScreen.query when that is set, or else keeps an unsorted query over all posts. Any
     * other value matches posts whose Category contains it. The ids of reported posts are excluded
     * in every case.
     */
    private ParseQuery<Posts> getQuery(String CateSelected) {
        ParseQuery query = ParseQuery.getQuery("Posts");

        if (CateSelected.equals("Trending")) {
            query.orderByDescending("score");
        } else if (CateSelected.equals("Posts")) {
            query.whereEqualTo("author", ParseUser.getCurrentUser());
            query.orderByDescending("createdAt");
        } else if (CateSelected.equals("Latest")) {
            query.orderByDescending("createdAt");
        } else if (CateSelected.equals("Likes")) {
            if (SplashScreen.query != null) {
                query = SplashScreen.query;
                query.orderByDescending("createdAt");
            }

        } else {
            query.whereContains("Category", CateSelected);
            query.orderByDescending("createdAt");
        }
        // Leave out posts the user has reported
        ArrayList<String> temp = new ArrayList<String>();
        if (SplashScreen.report_results != null) {
            for (int i = 0; i < SplashScreen.report_results.size(); i++) {
                temp.add(SplashScreen.report_results.get(i).getObjectId());

            }

        }
        query.whereNotContainedIn("objectId", temp);

        return query;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Goes up to an explicit MainActivity intent instead of relying on a declared
                // parent activity.
                NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        super.onResume();
        msimple = SimpleFacebook.getInstance(this);
    }

    /**
     * Shrinks and fades pages as they move off centre. Example: position 0.1 gives scaleFactor
     * max(0.85, 0.9) = 0.9 and alpha 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67. Any |position| of 0.15 or
     * more gives the floor values: scale 0.85 and alpha 0.5.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            // Modify the default slide transition to shrink the page as
            // well
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            // The shift sign depends on the side of the centre the page lies on. For a 1000×2000
            // page at scale 0.9, horzMargin is 50 and vertMargin is 100, so the translation is 0
            // on either side.
            if (position < 0) {
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }

            // Scale the page down (between MIN_SCALE and 1)
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            // Fade the page relative to its size.
            view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE)
                    / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

        }
    }

    /**
     * A pager adapter that shows one
     * {@link com.solsaren.timepass.otheractivities.Fragment_Images} per post,
     * starting from the selected post.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            // Pager positions are offset by index, so with index 2, position 0 shows list item 2.
            int current_image_index = (position + index);

            Parray = Pager_Posts_list.get(current_image_index).getphotoFile()
                    .getUrl();
            desc = Pager_Posts_list.get(current_image_index).getDescription();
            // The same list index is passed as both the page number and the "current" index that
            // Fragment_Images uses to find its post.
            fragment = Fragment_Images.create(current_image_index, Parray,
                    current_image_index, desc);


            return fragment;
        }


        @Override
        public int getCount() {
            // Posts before the chosen one are not counted, so the last page is the last post in
            // the list.
            return Pager_Posts_list.size() - index;
        }


    }


}
