/*
 * Shows one post's image as a page inside the image pager, with buttons to like, dislike, report,
 * save and share that post. ImageViewer builds each page through create, which packs the arguments
 * that onCreate reads back. onCreateView then inflates the layout and loads the image through the
 * static imgloader, which ImageViewer must set first. It takes the post from
 * ImageViewer.Pager_Posts_list and marks the vote icons from the SplashScreen caches. A like,
 * dislike or report changes three things: the cached SplashScreen lists, the current user's Parse
 * relation and the post's own counter. It then saves the user and the post in the background when
 * a network is up, or with saveEventually otherwise. Saving runs the LoadImage task, which writes
 * a PNG to external storage, and sharing uploads the decoded photo through the active Facebook
 * session.
 */
package com.solsaren.timepass.otheractivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsaren.timepass.MainActivity;
import com.solsaren.timepass.R;
import com.solsaren.timepass.SplashScreen;
import com.solsaren.timepass.adapter.ImageLoader;
import com.solsaren.timepass.parseclasses.Posts;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Fragment_Images extends Fragment implements
        View.OnClickListener, PopupMenu.OnMenuItemClickListener, View.OnTouchListener {
    /**
     * Custom image view that shows the photo; onCreateView hands it both control bars and routes
     * its touches through onTouch.
     */
    ScaleImageView iv_posts;
    ImageView like, dislike, report, share;
    /**
     * Image URL read from the ARG_POST argument and passed to imgloader.DisplayImage.
     */
    private String url;
    /**
     * Bundle keys used by create and onCreate; the list index travels under the literal key
     * "current" rather than a constant.
     */
    public static final String ARG_PAGE = "page";
    public static final String ARG_POST = "Post";
    public static final String ARG_DESC = "desc";

    // Holders
    Context context = null;

    /**
     * Current Parse user, captured in onCreateView; its "likes", "dislikes" and "report" relations
     * are what the vote and report actions edit.
     */
    ParseUser user;

    RelativeLayout upscreen_controls;
    LinearLayout fullscreen_controls;

    /**
     * The post on this page, looked up in setbottomscreen_Controls; every click and menu action
     * reads or changes it, so it must be set before any button can be used.
     */
    Posts object;
    ImageButton imb;
    private GestureDetector mDetector;

    // Tools
    public static ImageLoader imgloader;

    /**
     * Created in LoadImage.onPreExecute and dismissed on each of the three ways onPostExecute can
     * finish.
     */
    ProgressDialog pDialog;
    TextView tv_desc;
    String DESCRIPTION;
    Bitmap bitmap;

    private PopupMenu popupMenu;
    /**
     * Both are filled from create's arguments; ImageViewer passes the same list index for both,
     * and mImagenumber is the one used to index Pager_Posts_list.
     */
    private int mPageNumber;
    private int mImagenumber;
    /**
     * Photo decoded when the share button is tapped and read later by the dialog's Ok handler; it
     * is null if the bytes could not be fetched.
     */
    private Bitmap bmp;

    /**
     * Builds a page fragment and stores its values in the arguments bundle, which the framework
     * keeps when it recreates the fragment, instead of in fields. For example, create(4, url, 4,
     * d) stores 4 under both ARG_PAGE and "current".
     */
    public static Fragment_Images create(int imagenumber, String url,
                                         int current_index, String DESC) {

        Fragment_Images fragment = new Fragment_Images();
        Bundle args = new Bundle();
        args.putInt("current", current_index);
        args.putInt(ARG_PAGE, imagenumber);
        args.putString(ARG_POST, url);
        args.putString(ARG_DESC, DESC);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is only non-null for instances made through create, which the pager always
        // uses.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mImagenumber = getArguments().getInt("current");
        url = getArguments().getString(ARG_POST);
        DESCRIPTION = getArguments().getString(ARG_DESC);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_for_viewpager, container, false);
        // initialize has to run first, since setText and setbottomscreen_Controls below use the
        // views it finds.
        initialize(rootView);
        context = this.getActivity();
        // A plain detector consumes nothing, so every touch goes on to ScaleImageView.
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());

        // The popup is anchored on the report button; item ids 1 and 2 are the values
        // onMenuItemClick switches on, while the group ids are never read.
        popupMenu = new PopupMenu(context, rootView.findViewById(R.id.bt_report_image));
        popupMenu.getMenu().add(1, 1, 0, "Save Image");
        popupMenu.getMenu().add(0, 2, 0, "Report Image");
        popupMenu.setOnMenuItemClickListener(this);
        tv_desc.setText(DESCRIPTION);
        user = ParseUser.getCurrentUser();
        iv_posts = (ScaleImageView) rootView.findViewById(R.id.iv_post_images_pager);
        iv_posts.fullscreen_controls = fullscreen_controls;
        iv_posts.upscreen_controls = upscreen_controls;
        iv_posts.setOnTouchListener(this);
        // Shows the loading drawable until the image arrives; imgloader is static and is assigned
        // by ImageViewer.onCreate before any page is made.
        imgloader.DisplayImage(url, R.drawable.loading, iv_posts);
        // Besides setting the icons, this call assigns object, which onClick and onMenuItemClick
        // depend on.
        setbottomscreen_Controls();
        return rootView;

    }

    private void initialize(ViewGroup rootView) {
        upscreen_controls = (RelativeLayout) rootView.findViewById(R.id.upscreen_controls);
        fullscreen_controls = (LinearLayout) rootView.findViewById(R.id.fullscreen_content_controls);
        share = (ImageView) rootView.findViewById(R.id.bt_share_image);
        report = (ImageView) rootView.findViewById(R.id.bt_report_image);
        like = (ImageView) rootView.findViewById(R.id.iv_like_image);
        dislike = (ImageView) rootView.findViewById(R.id.iv_dislike_image);
        imb = (ImageButton) rootView.findViewById(R.id.up_button);
        tv_desc = (TextView) rootView.findViewById(R.id.tv_post_desc_image);
        imb.setOnClickListener(this);
        like.setOnClickListener(this);
        dislike.setOnClickListener(this);
        share.setOnClickListener(this);
        report.setOnClickListener(this);
    }

    /**
     * Returns the page number represented by this fragment object.
     */
    public int getPageNumber() {
        return mPageNumber;
    }

    /**
     * Finds this page's post in the shared list and switches each vote icon to its pressed form
     * when the cached likes or dislikes hold an entry with the same objectId. Each scan stops at
     * the first match. A null cache leaves the icon as the layout set it.
     */
    private void setbottomscreen_Controls() {
        object = ImageViewer.Pager_Posts_list.get(mImagenumber);
        if (SplashScreen.likes_results != null) {
            for (int i = 0; i < SplashScreen.likes_results.size(); i++) {
                if (SplashScreen.likes_results.get(i).getObjectId().equals(object
                        .getObjectId())) {
                    like.setImageResource(R.drawable.ic_like_pressed);
                    break;
                }
            }

        }
        if (SplashScreen.dislikes_results != null) {

            for (int i = 0; i < SplashScreen.dislikes_results.size(); i++) {
                if (SplashScreen.dislikes_results.get(i).getObjectId().equals(object
                        .getObjectId())) {
                    dislike.setImageResource(R.drawable.ic_dislike_pressed);
                    break;
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Shared by the like and dislike cases; it starts false on each click and becomes true
        // only when the post is already in the matching cache.
        boolean inlist = false;
        ParseRelation<ParseObject> relation;
        switch (v.getId()) {
            case R.id.up_button:
                // Shows an ad before moving up to the parent activity of this task.
                MainActivity.ShowAd(context);
                NavUtils.navigateUpFromSameTask((Activity) context);
                break;

            // Toggles the like. If the post is not yet liked, it is added to the cache and the
            // relation and its like count goes up, and an existing dislike is then undone. If it
            // is already liked, all three are reversed. Example: when the post is disliked and not
            // liked, a tap leaves it liked, with the dislike count lowered and the dislike icon
            // reset.
            case R.id.iv_like_image:
                relation = user
                        .getRelation("likes");
                if (SplashScreen.likes_results != null) {

                    for (int i = 0; i < SplashScreen.likes_results.size(); i++) {
                        if (SplashScreen.likes_results.get(i).getObjectId().equals(object
                                .getObjectId())) {
                            inlist = true;
                            break;
                        }
                    }
                }
                if (inlist == false) {

                    // The cache is only updated when it has been loaded; the server relation and
                    // counter are changed either way.
                    if (SplashScreen.likes_results != null)
                        SplashScreen.likes_results.add(object);
                    object.setlike();
                    relation.add(object);

                    // Both objects are saved because the relation lives on the user while the
                    // counter lives on the post; saveEventually queues the save until a connection
                    // returns.
                    if (isNetworkAvailable()) {
                        user.saveInBackground();
                        object.saveInBackground();

                    } else {
                        user.saveEventually();
                        object.saveEventually();
                    }

                    like.setImageResource(R.drawable.ic_like_pressed);
                    // Checked after the like is recorded, so a like replaces an earlier dislike on
                    // the same post.
                    if (is_dislike(object)) {
                        relation = user.getRelation("dislikes");
                        object.decrement_dislike();
                        SplashScreen.dislikes_results.remove(object);
                        relation.remove(object);

                        if (isNetworkAvailable()) {
                            user.saveInBackground();
                            object.saveInBackground();

                        } else {
                            user.saveEventually();
                            object.saveEventually();
                        }

                        dislike.setImageResource(R.drawable.ic_dislike);
                    }

                } else {

                    // Already liked: undo the like in the cache, the counter and the relation,
                    // then save both objects and reset the icon.
                    SplashScreen.likes_results.remove(object);
                    object.decrement_like();
                    relation.remove(object);

                    if (isNetworkAvailable()) {
                        user.saveInBackground();
                        object.saveInBackground();

                    } else {
                        user.saveEventually();
                        object.saveEventually();
                    }

                    like.setImageResource(R.drawable.ic_like);
                }

                break;
            // Mirror of the like case with the roles swapped: a new dislike removes an existing
            // like, and a second tap removes the dislike.
            case R.id.iv_dislike_image:
                relation = user
                        .getRelation("dislikes");

                if (SplashScreen.dislikes_results != null) {

                    for (int i = 0; i < SplashScreen.dislikes_results.size(); i++) {
                        if (SplashScreen.dislikes_results.get(i).getObjectId().equals(object
                                .getObjectId())) {
                            inlist = true;
                            break;
                        }
                    }
                }
                if (inlist == false) {

                    if (SplashScreen.dislikes_results != null)
                        SplashScreen.dislikes_results.add(object);
                    object.setdislike();
                    relation.add(object);

                    if (isNetworkAvailable()) {
                        user.saveInBackground();
                        object.saveInBackground();

                    } else {
                        user.saveEventually();
                        object.saveEventually();
                    }


                    dislike.setImageResource(R.drawable.ic_dislike_pressed);

                    // Undoes an earlier like so the post does not keep both votes.
                    if (is_like(object)) {
                        relation = user.getRelation("likes");

                        SplashScreen.likes_results.remove(object);
                        object.decrement_like();
                        relation.remove(object);

                        if (isNetworkAvailable()) {
                            user.saveInBackground();
                            object.saveInBackground();

                        } else {
                            user.saveEventually();
                            object.saveEventually();
                        }

                        like.setImageResource(R.drawable.ic_like);
                    }

                } else {

                    // Already disliked: reverse the count, the cache entry and the relation, save
                    // both objects, and reset the icon.
                    object.decrement_dislike();
                    SplashScreen.dislikes_results.remove(object);
                    relation.remove(object);

                    if (isNetworkAvailable()) {
                        user.saveInBackground();
                        object.saveInBackground();

                    } else {
                        user.saveEventually();
                        object.saveEventually();
                    }
                    dislike.setImageResource(R.drawable.ic_dislike);

                }

                break;
            // Opens the popup with the Save Image and Report Image items.
            case R.id.bt_report_image:
                popupMenu.show();
                break;
            case R.id.bt_share_image:
                // getData fetches the photo bytes before the dialog opens; if it throws
                // ParseException, bits stays null, so bmp is null.
                byte[] bits = null;
                try {
                    bits = object.getphotoFile().getData();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                bmp = bits != null ? BitmapFactory.decodeByteArray(bits, 0, bits.length) : null;

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("Share via Facebook");
                alertDialog.setMessage("Enter text you want to share with image.");
                final EditText input = new EditText(context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT);
                lp.setMargins(5, 1, 5, 1);
                input.setLayoutParams(lp);
                input.setHint("Enter here");
                // The text field starts with the post's description, which the user can edit
                // before sharing.
                input.setText(object.getDescription().toString());
                alertDialog.setView(input);
                alertDialog.setIcon(R.drawable.ic_share_pressed);
                alertDialog.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                // Builds a photo upload request for the active Facebook session,
                                // adds the typed text as the "message" parameter, and runs it
                                // asynchronously; the outcome goes to uploadPhotoRequestCallback.
                                Request uploadRequest = Request.newUploadPhotoRequest(
                                        Session.getActiveSession(), bmp, uploadPhotoRequestCallback);
                                Bundle params = uploadRequest.getParameters();
                                params.putString("message", input.getText().toString());
                                uploadRequest.setParameters(params);
                                uploadRequest.executeAsync();
                            }
                        });

                alertDialog.show();

                break;
            default:
                break;
        }
    }

    /**
     * Handles the upload result. Any error shows the no-connection toast. On success it reads the
     * returned "id", and the success toast appears only when that id is present.
     */
    final Request.Callback uploadPhotoRequestCallback = new Request.Callback() {
        @Override
        public void onCompleted(Response response) {
            if (response.getError() != null) {
                Toast toast = Toast
                        .makeText(context,
                                "Sorry, you don't have network connection",
                                Toast.LENGTH_LONG);
                toast.show();
            } else {
                String idUploadResponse = (String) response.getGraphObject()
                        .getProperty("id");
                if (idUploadResponse != null) {
                    Toast toast = Toast.makeText(context,
                            "Uploaded Successfully", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    };

    /**
     * True only when an active network exists and reports itself connected; the vote and report
     * actions use it to choose between saveInBackground and saveEventually.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Item 1 saves the image and item 2 reports the post; the method returns false for both.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case 1:
                // Downloads the post's photo by its file URL in the background, then writes it to
                // storage.
                new LoadImage().execute(new String[]{object.getphotoFile().getUrl()});
                break;
            case 2:
                new AlertDialog.Builder(context)
                        .setTitle("Report")
                        .setMessage(
                                "Are you sure you want to Report this post as indecent?")
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After confirmation it flags the post, adds it to the
                                        // report cache if that is loaded and to the user's
                                        // "report" relation, then saves both objects.
                                        // ImageViewer.getQuery leaves out posts whose ids are in
                                        // report_results, which is why the toast says the post
                                        // disappears after a refresh.
                                        ParseRelation<ParseObject> relation = user
                                                .getRelation("report");

                                        object.set_Report();

                                        if (SplashScreen.report_results != null)
                                            SplashScreen.report_results.add(object);
                                        relation.add(object);

                                        if (isNetworkAvailable()) {
                                            object.saveInBackground();
                                            user.saveInBackground();

                                        } else {
                                            object.saveEventually();
                                            user.saveEventually();
                                        }
                                        Toast.makeText(
                                                context,
                                                "On Refreshing this will not shown to you",
                                                Toast.LENGTH_LONG).show();

                                    }
                                }).setNegativeButton(android.R.string.no, null)
                        .setIcon(R.drawable.ic_report).show();
                break;
        }
        return false;
    }

    /**
     * Linear scan of the dislike cache by objectId; returns false when the cache is null or empty.
     */
    private boolean is_dislike(Posts object) {

        if (SplashScreen.dislikes_results != null) {
            for (int i = 0; i < SplashScreen.dislikes_results.size(); i++) {
                if (SplashScreen.dislikes_results.get(i).getObjectId().equals(object
                        .getObjectId())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same scan over the like cache; returns false when the cache is null or empty.
     */
    private boolean is_like(Posts object) {

        if (SplashScreen.likes_results != null) {

            for (int i = 0; i < SplashScreen.likes_results.size(); i++) {
                if (SplashScreen.likes_results.get(i).getObjectId().equals(object
                        .getObjectId())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Downloads an image URL off the UI thread and, back on the UI thread, saves it as a PNG under
     * Pictures/Timepass on external storage. It then registers the file with the media scanner. A
     * progress dialog stays up from onPreExecute until onPostExecute ends.
     */
    private class LoadImage extends AsyncTask<String, String, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Saving Image ....");
            pDialog.show();

        }

        protected Bitmap doInBackground(String... args) {
            bitmap = null;
            // URL.getContent yields the response stream for this request; try-with-resources
            // closes it. Any failure in opening or decoding leaves bitmap null.
            try (InputStream in = (InputStream) new URL(args[0]).getContent()) {
                bitmap = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap image) {

            // A null image means the download or the decode failed, which leads to the error toast
            // in the else branch.
            if (image != null) {

                String root = Environment.getExternalStorageDirectory()
                        .toString();
                File myDir = new File(root + "/Pictures/Timepass");
                // The result of mkdirs is not checked; if the folder cannot be made, opening the
                // stream below throws, and the catch block reports the error.
                myDir.mkdirs();
                // The name only goes down to the minute. A name already taken in that minute gets a
                // number, so no saved image is replaced.
                String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm")
                        .format(new Date());
                String fname = "TimepassImage-" + timeStamp + ".png";
                File file = new File(myDir, fname);
                // Example: if TimepassImage-<stamp>.png and TimepassImage-<stamp>-1.png both
                // exist, the file is written as TimepassImage-<stamp>-2.png.
                for (int n = 1; file.exists(); n++)
                    file = new File(myDir, "TimepassImage-" + timeStamp + "-" + n + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG, as the file name says; PNG ignores the quality value.
                    image.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();

                } catch (Exception e) {
                    e.printStackTrace();
                    // Each exit path dismisses the dialog before showing its toast, so it is not
                    // left on screen.
                    pDialog.dismiss();
                    Toast.makeText(context, "Error saving: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Scanning makes the new file visible to gallery apps; the completion listener
                // only logs the path and the URI.
                MediaScannerConnection.scanFile(context,
                        new String[]{file.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
                pDialog.dismiss();
            } else {

                pDialog.dismiss();
                Toast.makeText(context,
                        "Image Does Not exist or Network Error",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Forwards each touch on the image to the gesture detector and returns whatever the detector
     * reports.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

}
