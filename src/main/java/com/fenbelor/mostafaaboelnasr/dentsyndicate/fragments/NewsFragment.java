/*
 * Shows one state's news posts from the Firebase Realtime Database in a RecyclerView, and lets an
 * admin of that state publish a text post with an optional picture. onCreateView stores the
 * inflated view, context and activity in static fields, wires the click handlers, starts the admin
 * check and calls searchByContent, which must run after onCreateView because it reads those static
 * fields. Posts are held in the adapter's static parallel lists, one entry per post at the same
 * index in each list. searchByContent refills these lists from the database, and addPost appends
 * to them directly after writing a new post. Pictures come from the gallery chooser through
 * onActivityResult into actualImage and filePath, and addPost then hands them to uploadImage,
 * which writes to Firebase Storage.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.CheckNetworkState;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.Compressor.Compressor;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.Compressor.FileUtil;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.Utility;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.adapters.posts_RecyclerAdapter;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.AdminModel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.postModuel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Much of the state is static so that the static searchByContent and the anonymous listeners can
 * reach the views and the context. A second instance overwrites the shared fields for every
 * instance.
 */
public class NewsFragment extends Fragment {

    /**
     * Replaced on every searchByContent call, so the list, adapter and layout manager held here
     * always belong to the latest search.
     */
    public static RecyclerView recyclerView;
    FirebaseStorage storage;
    StorageReference storageReference;
    public static posts_RecyclerAdapter adapter;
    public static LinearLayoutManager layoutManager;
    private static ProgressBar progressBar_visits_specific_day_dialog;
    private static RelativeLayout postsRelativeLayout;
    private static LinearLayout no_internet_visits_specific_day_dialog,
            no_items_visits_specific_day_dialog, stop_loadingLinearLayout;
    public static LinearLayout addPost_full_LinearLayout;
    EditText post_editText;
    /**
     * postID is set by addPost from the push key and read by uploadImage to build the storage
     * path. state is first copied from HomeActivity and is then replaced by the saved preference
     * when a post is written.
     */
    String postID = "", state = "";
    /**
     * Assigned in onCreateView. searchByContent looks up the RecyclerView through it, so calling
     * that method before the first onCreateView has nothing to search in.
     */
    public static View view;
    /**
     * Has the same value as SELECT_FILE, so a request made with one code is also matched by a test
     * for the other.
     */
    private final static int PICK_IMAGE_REQUEST = 1;
    /**
     * Content URI of the picked gallery image. uploadImage runs only while this is non-null and
     * clears it afterwards.
     */
    private Uri filePath;
    /**
     * Local file of the picked image after compression. addPost marks a post as having an image
     * only when this is non-null.
     */
    private File actualImage;
    ImageButton addPostImageButton;
    ImageView add_image_ImageView;
    /**
     * Records which picker the user chose, so that onRequestPermissionsResult can open it once
     * permission is granted.
     */
    private String userChoosenTask;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    private static ScrollView news_scrollView;
    private static Context context;
    private static Activity activity;

    public NewsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_news, container, false);
        // Stored statically because checkAdmin and searchByContent show toasts and build the
        // adapter from listener callbacks that have no fragment reference of their own.
        context = getContext();
        activity = getActivity();

        // An empty state only triggers the toast. Loading still goes ahead with the empty value.
        state = HomeActivity.state;
        if (state.equals("")) {
            Toast.makeText(getContext(), "No state Found", Toast.LENGTH_SHORT).show();
        }

        news_scrollView = (ScrollView) view.findViewById(R.id.news_scrollView);
        news_scrollView.setSmoothScrollingEnabled(true);

        progressBar_visits_specific_day_dialog = (ProgressBar) view.findViewById(R.id.progressBar_visits_specific_day_dialog);  // loadings circle
        no_internet_visits_specific_day_dialog = (LinearLayout) view.findViewById(R.id.no_internet_visits_specific_day_dialog); // no connection
        no_items_visits_specific_day_dialog = (LinearLayout) view.findViewById(R.id.no_items_visits_specific_day_dialog); // no posts
        addPost_full_LinearLayout = (LinearLayout) view.findViewById(R.id.addPost_full_LinearLayout);// admin only
        postsRelativeLayout = (RelativeLayout) view.findViewById(R.id.postsRelativeLayout);
        stop_loadingLinearLayout = (LinearLayout) view.findViewById(R.id.stop_loadingLinearLayout);
        // Tapping the stop-loading area only reveals the no-items layout, and that layout's own
        // click listener reloads the posts.
        stop_loadingLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
// cancel loading
                no_items_visits_specific_day_dialog.setVisibility(View.VISIBLE);
            }
        });
            // Asynchronous: the admin panel becomes visible only later, when the admins node has
            // been read.
            checkAdmin();
        // positng posts layout
        post_editText = (EditText) view.findViewById(R.id.post_editText);
        addPostImageButton = (ImageButton) view.findViewById(R.id.addPostImageButton);
        add_image_ImageView = (ImageView) view.findViewById(R.id.add_image_ImageView);
        /// add posts for admins
        addPostImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPost();
            }
        });
        // search again if no connection
        no_internet_visits_specific_day_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries the full load with an empty filter once the user taps the no-connection
                // layout.
                searchByContent("",state);
            }
        });
        // search again if no items
        no_items_visits_specific_day_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchByContent("",state);
            }
        });

        /// select image from library
        add_image_ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage();
            }
        });
 // fill posts
        searchByContent("",state);
        return view;
    }

    /**
     * Reads every child of the admins node once. The admin panel is shown when one of them has
     * HomeActivity.id as its user id and the state on screen equals the state saved in
     * preferences. An admin therefore sees the panel only on their own state's news. A read that
     * is cancelled shows a connection toast.
     */
    private void checkAdmin() {
// chk admin existance
        try {
            ///check if is admin or not
            FirebaseDatabase
                    .getInstance()
                    .getReference()
                    .child("admins")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot keyOrderSnapshot : dataSnapshot.getChildren()) {
                                AdminModel admin = keyOrderSnapshot.getValue(AdminModel.class);
                                if (HomeActivity.id.equals(admin.getUser_id())) {
                                    // Sets the shared flag to true on a match. Nothing in this
                                    // method resets it to false.
                                    HomeActivity.admin = true;
                                    if (HomeActivity.admin) {
                                        // Compares the state being viewed with the user's saved
                                        // state. An admin browsing another state gets no posting
                                        // area.
                                        if(HomeActivity.state.equals(HomeActivity.mySharedPreferences.getString("state",""))){
                                            addPost_full_LinearLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Toast.makeText(context,
                                    "Check internet Connection!" +
                                            " or message support team." ,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch (Exception e) {
            // Catches exceptions thrown while the listener is being set up. Errors inside the
            // callback are not caught here.
            Toast.makeText(context, "Check if admin", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Checks admin status again before writing, this time matching the saved preference "id" and
     * not HomeActivity.id. A valid admin post is written in two places: under state/News with a
     * new push key, and under lastNewsChild/state, which holds only the newest post of each state
     * because every write replaces it. The post is then appended to the adapter lists, so it
     * appears without a reload.
     */
    private void addPost() {

        try {
            ///check if is admin or not
            FirebaseDatabase
                    .getInstance()
                    .getReference()
                    .child("admins")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot keyOrderSnapshot : dataSnapshot.getChildren()) {
                                AdminModel admin = keyOrderSnapshot.getValue(AdminModel.class);
                                if (HomeActivity.mySharedPreferences.getString("id", "").equals(admin.getUser_id())) {
                                    HomeActivity.admin = true;
                                    if (HomeActivity.admin) {
                                        if(HomeActivity.state.equals(HomeActivity.mySharedPreferences.getString("state",""))){
                                            // Whitespace-only text counts as empty. The post is
                                            // refused and the field shows an error.
                                            if(!post_editText.getText().toString().trim().isEmpty()) {
                                                Calendar c = Calendar.getInstance();
                                                // Overwrites the fragment's state with the saved
                                                // one, so the write path, the lastNewsChild key and
                                                // uploadImage's storage path all use the admin's own
                                                // state.
                                                state = HomeActivity.mySharedPreferences.getString("state","");
                                                // push() creates a unique key on the client, so
                                                // postID is known before anything is written and can
                                                // name the image's storage folder.
                                                final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                                                        .child(state).child("News").push();
                                                postID = databaseReference.getKey().toString();
                                                // "1" if the post has an image, "0" otherwise
                                                String postWithImageTrueFalse = "0";
                                                // Upload starts before the post record is saved, and
                                                // the record does not wait for the upload to finish.
                                                // The flag becomes "1" whenever a compressed image
                                                // file exists.
                                                if (actualImage != null) {
                                                    // upload image
                                                    storage = FirebaseStorage.getInstance();
                                                    storageReference = storage.getReference();
                                                    uploadImage();
                                                    postWithImageTrueFalse = "1";
                                                }
                                                // save post
                                                databaseReference.setValue(new postModuel(databaseReference.getKey().toString(),
                                                        postWithImageTrueFalse,
                                                        HomeActivity.mySharedPreferences.getString("id", ""),
                                                        "" + HomeActivity.mySharedPreferences.getString("name", ""),
                                                        "" + HomeActivity.mySharedPreferences.getString("username", ""),
                                                        "" + post_editText.getText().toString(),
                                                        (c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH)),
                                                        (c.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", c.get(Calendar.MINUTE)))));

                                                DatabaseReference lastNewsReference = FirebaseDatabase.getInstance().getReference()
                                                        .child("lastNewsChild").child(state);
                                                // Same content as the News record, built from the
                                                // same Calendar instance so both copies carry
                                                // identical date and time.
                                                lastNewsReference.setValue(new postModuel(databaseReference.getKey().toString(),
                                                        postWithImageTrueFalse,
                                                        HomeActivity.mySharedPreferences.getString("id", ""),
                                                        HomeActivity.mySharedPreferences.getString("name", ""),
                                                        "" + HomeActivity.mySharedPreferences.getString("username", "") ,
                                                        "" + post_editText.getText().toString(),
                                                        (c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH)),
                                                        (c.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", c.get(Calendar.MINUTE)))));
                                                // show newest post
                                                posts_RecyclerAdapter.postIDS.add(databaseReference.getKey().toString());
                                                posts_RecyclerAdapter.userIds.add(HomeActivity.mySharedPreferences.getString("id", ""));
                                                posts_RecyclerAdapter.postNames.add(HomeActivity.mySharedPreferences.getString("name", ""));
                                                posts_RecyclerAdapter.postUserNames.add(HomeActivity.mySharedPreferences.getString("username", ""));
                                                posts_RecyclerAdapter.texts.add("" + post_editText.getText().toString());
                                                posts_RecyclerAdapter.post_date.add(c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH));
                                                posts_RecyclerAdapter.post_hour.add(c.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", c.get(Calendar.MINUTE)));
                                                posts_RecyclerAdapter.upVotesCounter.add(0);
                                                posts_RecyclerAdapter.downVotesCounter.add(0);
                                                posts_RecyclerAdapter.commentsCounter.add(0);
                                                posts_RecyclerAdapter.image.add(postWithImageTrueFalse);
                                                posts_RecyclerAdapter.voteUp.add(false);
                                                posts_RecyclerAdapter.voteDown.add(false);
                                                // With the reversed layout manager the last index
                                                // appears at the top, so the new post shows first.
                                                adapter.notifyItemInserted(posts_RecyclerAdapter.postIDS.size() - 1);
                                                adapter.notifyDataSetChanged();
                                                // empty post area
                                                post_editText.setText("");
                                            }
                                            else {
                                                post_editText.setError("enquire !");
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Toast.makeText(context,
                                    "Check internet Connection!" +
                                            " or message support team." ,
                                    Toast.LENGTH_SHORT).show();


                        }
                    });
        } catch (Exception e) {
            Toast.makeText(context, "Check if admin", Toast.LENGTH_SHORT).show();
        }
    }

    // reset lists + search for contents
    public static void searchByContent(final String content ,String state) {
        recyclerView = (RecyclerView) view.findViewById(R.id.posts_Recycler_view);
        layoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new posts_RecyclerAdapter(
                activity,
                context,state);
        recyclerView.setAdapter(adapter);
        // Captured so the callback can tell whether a newer search has replaced the adapter since
        // this query was sent.
        final posts_RecyclerAdapter searchAdapter = adapter;

        // Lists are replaced and not cleared, so a callback still holding the old lists cannot
        // change the new ones.
        posts_RecyclerAdapter.postIDS = new ArrayList<>();
        posts_RecyclerAdapter.userIds = new ArrayList<>();
        posts_RecyclerAdapter.postNames = new ArrayList<>();
        posts_RecyclerAdapter.postUserNames = new ArrayList<>();
        posts_RecyclerAdapter.texts = new ArrayList<>();
        posts_RecyclerAdapter.post_date = new ArrayList<>();
        posts_RecyclerAdapter.post_hour = new ArrayList<>();
        posts_RecyclerAdapter.upVotesCounter = new ArrayList<>();
        posts_RecyclerAdapter.downVotesCounter = new ArrayList<>();
        posts_RecyclerAdapter.commentsCounter = new ArrayList<>();
        posts_RecyclerAdapter.image = new ArrayList<>();
        // The check happens before the query. If the connection drops later, onCancelled or the
        // listener's own handling decides the outcome.
        if (CheckNetworkState.isConnect(context)) {
            no_internet_visits_specific_day_dialog.setVisibility(View.GONE);
            FirebaseDatabase.getInstance().getReference()
                    .child(state)
                    .child("News")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A later search has replaced the lists; only its answer fills them.
                            if (adapter != searchAdapter) return;
                            for (DataSnapshot keyOrderSnapshot : dataSnapshot.getChildren()) {
                                postModuel newsModel = keyOrderSnapshot.getValue(postModuel.class);
                                // Plain case-sensitive substring match. An empty content matches
                                // every post, and a filter "exam" matches a post reading "Final
                                // exam results" but not "Exam results".
                                if (newsModel.getText().toString().contains("" + content)) {
                                    posts_RecyclerAdapter.postIDS.add(newsModel.getPostID());
                                    posts_RecyclerAdapter.userIds.add(newsModel.getUserId());
                                    posts_RecyclerAdapter.postNames.add(newsModel.getPostName());
                                    posts_RecyclerAdapter.postUserNames.add(newsModel.getPostUserName());
                                    posts_RecyclerAdapter.texts.add(newsModel.getText());
                                    posts_RecyclerAdapter.post_date.add(newsModel.getDate());
                                    posts_RecyclerAdapter.post_hour.add(newsModel.getHour());
                                    // Counts are taken from the number of children under upVote,
                                    // downVote and Comments of each post.
                                    posts_RecyclerAdapter.upVotesCounter.add((int) keyOrderSnapshot.child("upVote").getChildrenCount());
                                    posts_RecyclerAdapter.downVotesCounter.add((int) keyOrderSnapshot.child("downVote").getChildrenCount());
                                    posts_RecyclerAdapter.commentsCounter.add((int) keyOrderSnapshot.child("Comments").getChildrenCount());
                                    posts_RecyclerAdapter.image.add(newsModel.getImage());
                                    posts_RecyclerAdapter.voteUp.add(false);
                                    posts_RecyclerAdapter.voteDown.add(false);
                                    adapter.notifyItemInserted(posts_RecyclerAdapter.postIDS.size() - 1);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            // An empty result reveals the no-items layout, and tapping it reloads.
                            // Otherwise the id at the last index, the one shown at the top, is
                            // saved as last_news_id in the MY_SHARED_Preferences file.
                            if (posts_RecyclerAdapter.postIDS.size() == 0) {
                                no_items_visits_specific_day_dialog.setVisibility(View.VISIBLE);
                            } else {
                                no_items_visits_specific_day_dialog.setVisibility(View.GONE);
                                context.getSharedPreferences("MY_SHARED_Preferences", Context.MODE_PRIVATE).edit()
                                        .putString("last_news_id", posts_RecyclerAdapter.postIDS.get(posts_RecyclerAdapter.postIDS.size() - 1))
                                        .apply();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Toast.makeText(context,
                                    "Check internet Connection!" +
                                            " or message support team." ,
                                    Toast.LENGTH_SHORT).show();

                        }
                    });
        } else {
            no_internet_visits_specific_day_dialog.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used by onActivityResult to report picker failures.
     */
    public void showError(String errorMessage) {
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing unless a gallery URI is stored. It takes the bitmap currently shown in
     * add_image_ImageView and re-encodes it as JPEG at quality 35. It uploads the bytes to
     * state/NewsImages/postID/1 with an image/jpeg content type, showing a progress dialog that is
     * dismissed on success or failure. postID must already be set, as addPost does just before
     * calling it.
     */
    private void uploadImage() {
        if (filePath != null) {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Uploading...");
            progressDialog.show();
            // Assumes the ImageView holds a BitmapDrawable, as it does after a picture has been
            // set from a bitmap.
            Bitmap bitmap = ((BitmapDrawable) add_image_ImageView.getDrawable()).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 35, baos);
            byte[] mByte = baos.toByteArray();
            StorageMetadata metadata = new StorageMetadata.Builder().setContentType("image/jpeg").build();
            StorageReference ref = storageReference.child(state+"/NewsImages/" +
                    postID + "/1");
            ref.putBytes(mByte, metadata)
                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            // Percentage of bytes sent. For example, 512 of 2048 bytes gives 25.0,
                            // shown as "Uploaded 25%".
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            progressDialog.setMessage("Uploaded " + (int) progress + "%");
                        }
                    }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), "Failed " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    progressDialog.dismiss();
                }
            });
            // Reset right away without waiting for the upload: the bytes are already in mByte, so
            // clearing the preview and fields does not affect the transfer, and the next post
            // starts with no image.
            add_image_ImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_image_black_24dp));
            actualImage = null;
            filePath = null;
        }
    }

    ///////////////////////////////////////////////////////////////////
    // cam , get image from gallery , select image
    ///////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestcode, String[] permissions, int[] grantresults) {
        switch (requestcode) {
            // Only Utility's request code is handled. userChoosenTask decides which picker opens once
            // the permission is granted. selectImage only ever sets it to the library option.
            case Utility.REQUEST_READ_IMAGES:
                if (grantresults.length > 0 && grantresults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (userChoosenTask.equals("Take Photo"))
                        cameraIntent();
                    else if (userChoosenTask.equals("Choose from Library"))
                        galleryIntent();
                }
                break;
        }
    }

    /**
     * Offers only the library option and Cancel. If Utility.checkPermission returns false the
     * gallery does not open here. It opens only from onRequestPermissionsResult after a grant,
     * which is why userChoosenTask is set first.
     */
    private void selectImage() {
        final CharSequence[] items = {"Choose from Library", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                boolean result = Utility.checkPermission(getActivity());
                if (items[item].equals("Choose from Library")) {
                    userChoosenTask = "Choose from Library";
                    if (result)
                        galleryIntent();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Any image type is accepted through a system chooser. The result returns to onActivityResult
     * with SELECT_FILE.
     */
    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
    }

    /**
     * The result comes back with REQUEST_CAMERA and is handled by onCaptureImageResult.
     */
    private void cameraIntent() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes successful results by request code. Cancelled or failed picks change nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
        // PICK_IMAGE_REQUEST and SELECT_FILE are both 1, so a successful gallery result also
        // reaches this block after onSelectFromGalleryResult has run. Here the picked file is read
        // and compressed again into actualImage, and the preview is set from it.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                showError("Failed to open picture!");
                return;
            }
            try {
                try {
                    // The image is read from the content URI into a file, which Compressor then
                    // shrinks, replacing actualImage with the smaller file.
                    actualImage = FileUtil.from(getActivity(), data.getData());
                    Compressor compressedImage = new Compressor(context);
                    actualImage = compressedImage.compressToFile(actualImage);
                    add_image_ImageView.setImageBitmap(BitmapFactory.decodeFile(actualImage.getAbsolutePath()));
                } catch (NullPointerException e) {
                    // When a null step throws, the preview falls back to loading the URI directly,
                    // and actualImage keeps whatever value it reached.
                    add_image_ImageView.setImageURI(data.getData());
                }
            } catch (OutOfMemoryError E) {
            } catch (IOException e) {
                showError("Failed to read picture data!");
                e.printStackTrace();
            }
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB_MR1)
    private void onCaptureImageResult(Intent data) {
        // The camera returns its picture as a bitmap in the "data" extra of the result intent.
        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 35, bytes);
        // Named by current milliseconds in the external storage root, so photos taken in the same
        // millisecond would share a name.
        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");

        FileOutputStream fo;
        try {
            // Write failures are only printed, and the preview below is still updated from the
            // in-memory bitmap.
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        add_image_ImageView.setImageBitmap(bitmap);
    }

    /**
     * Stores the picked URI in filePath, which allows uploadImage to run. It copies the image to a
     * file, compresses it into actualImage, and shows a preview. Because the preview is re-encoded
     * as PNG, which is lossless and ignores the quality value, the preview keeps the pixels of the
     * compressed file. uploadImage later reads those pixels from the ImageView.
     */
    private void onSelectFromGalleryResult(Intent data) {
        if (data != null) {
            try {
                filePath = data.getData();
                actualImage = FileUtil.from(getActivity(), data.getData());
                try {
                    try {
                        Compressor compressedImage = new Compressor(context);
                        actualImage = compressedImage.compressToFile(actualImage);
                        Bitmap bitmap = BitmapFactory.decodeFile(actualImage.getAbsolutePath());
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 25, out);
                        byte[] compressedArray = out.toByteArray();
                        add_image_ImageView.setImageBitmap(BitmapFactory.decodeByteArray(compressedArray, 0, compressedArray.length));
                    } catch (NullPointerException e) {
                        // On a NullPointerException the preview loads the URI directly. filePath
                        // stays set, so an upload can still follow.
                        add_image_ImageView.setImageURI(data.getData());
                    }
                } catch (OutOfMemoryError E) {
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
