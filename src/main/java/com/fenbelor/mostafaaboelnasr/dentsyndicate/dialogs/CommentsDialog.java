/*
 * Shows one post's comments and vote buttons in a dialog backed by the Firebase Realtime Database
 * node <state>/News/<postID>. The constructor does all the work and ends by showing the dialog. It
 * loads the stored comments once into the static parallel lists of comments_RecyclerAdapter, keeps
 * the comment count label live through a child listener, and wires the send and vote buttons.
 * Sending checks the user's verified flag under Users/<id>, writes the comment into a push slot
 * made in advance, and appends the same values to the local lists so the list updates without a
 * reload. User id and name come from HomeActivity.mySharedPreferences.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.adapters.comments_RecyclerAdapter;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.commentModuel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.voteDownModuel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.voteUpModuel;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CommentsDialog extends Dialog {

    /**
     * Static, so building a new CommentsDialog replaces the view and adapter left by any earlier
     * one.
     */
    public static RecyclerView recyclerView;
    public static RecyclerView.LayoutManager layoutManager;
    public static RecyclerView.Adapter adapter;
    SharedPreferences mySharedPreferences;
    Animation androidZoomInAnimation;
    DatabaseReference referenceComment;
    DatabaseReference referencevoteUp;
    DatabaseReference referencevoteDown;
    ImageView upvote_ , downvote_ ;
    TextView upvotes_ , downvotes_ , comments_;
    RelativeLayout fullScreen;

    /**
     * postID and state select the node <state>/News/<postID>; ctx supplies the layout manager, the
     * adapter, color resources and toasts.
     */
    public CommentsDialog(@NonNull final Context ctx, final String postID, final String state) {
        super(ctx);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_post_custom);

        // Setting windowAnimations before show() makes the enter and exit animations use this
        // style.
        getWindow().getAttributes().windowAnimations = R.style.MyAnimation_Window;

        // A transparent window background leaves only the layout's own drawables visible behind
        // the content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // A single animation instance, replayed by the send button on every text change and tap.
        androidZoomInAnimation = AnimationUtils.loadAnimation(ctx, R.anim.zoom_in_animation);


        // push() makes a fresh child key on the client now, so this reference is the slot the next
        // posted comment will be written into; each sent comment takes a new one after it.
        referenceComment = FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postID).child("Comments").push();

        // upVote and downVote each hold one child per user id, written and removed by the vote
        // handlers below.
        referencevoteUp = FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postID).child("upVote");

        referencevoteDown = FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postID).child("downVote");



        // This is a single read, not a live listener: comments added later from elsewhere appear
        // in the list only when the dialog is built again. Only the count label below stays live.
        FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postID).child("Comments").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                recyclerView = (RecyclerView) findViewById(R.id.comments_dialog_Recycler_view);

                layoutManager = new LinearLayoutManager(ctx);
                // reverseLayout true puts position 0 at the bottom, so the last comment in the
                // lists shows at the top. Children arrive in key order, which for push keys is
                // creation order.
                recyclerView.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, true));


                // Each dialog gets a new adapter that reads the static lists recreated just below.
                adapter = new comments_RecyclerAdapter(ctx , postID , state);

                recyclerView.setAdapter(adapter);

                // Fresh lists replace whatever an earlier dialog left. The six lists are parallel,
                // so index i in each describes the same comment, and every add below must touch
                // all six.
                comments_RecyclerAdapter.commentIDS = new ArrayList<>();
                comments_RecyclerAdapter.userIDS = new ArrayList<>();
                comments_RecyclerAdapter.userNames = new ArrayList<>();
                comments_RecyclerAdapter.commentTexts = new ArrayList<>();
                comments_RecyclerAdapter.commentDate = new ArrayList<>();
                comments_RecyclerAdapter.commentHour = new ArrayList<>();

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()){

                    commentModuel comment = postSnapshot.getValue(commentModuel.class);

                    comments_RecyclerAdapter.commentIDS.add(comment.getComment_id());
                    comments_RecyclerAdapter.userIDS.add(comment.getUser_id());
                    comments_RecyclerAdapter.userNames.add(comment.getUser_name());
                    comments_RecyclerAdapter.commentTexts.add(comment.getText());
                    comments_RecyclerAdapter.commentDate.add(comment.getDate());
                    comments_RecyclerAdapter.commentHour.add(comment.getHour());

                    // notifyItemInserted is followed by a full notifyDataSetChanged, so every row
                    // rebinds on each pass of the loop.
                    adapter.notifyItemInserted(comments_RecyclerAdapter.commentIDS.size()-1);
                    adapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });



        // Set to the time of sending each time a comment is sent.
        final Calendar c = Calendar.getInstance();

        // Same view id as comments_ below; it shows the comment count.
        final TextView comments_TextView_CommentsDialog = (TextView)findViewById(R.id.comments_TextView_CommentsDialog);

        final EditText comment_dialog_editText = (EditText) findViewById(R.id.comment_dialog_editText);
        final TextView add_comment_Dialog_ImageView = (TextView) findViewById(R.id.add_comment_Dialog_ImageView);



        // Listens to the post's comment list; each event re-reads the whole list to refresh the
        // count.
        FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postID).child("Comments").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                // onChildAdded fires once for each stored child when the listener attaches and
                // then once per new child. Each firing re-reads the whole list, so with 5 stored
                // comments there are 5 reads, each setting the label to 5.
                FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postID).child("Comments").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {

                            // getChildrenCount returns a long; appending "" turns it into text for
                            // setText.
                            comments_TextView_CommentsDialog.setText(dataSnapshot.getChildrenCount() + "");

                        } catch (DatabaseException e){

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                // A removal refreshes the count the same way. Changes and moves leave the count
                // unchanged, so those callbacks do nothing.
                FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postID).child("Comments").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {

                            comments_TextView_CommentsDialog.setText(dataSnapshot.getChildrenCount() + "");

                        } catch (DatabaseException e){

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                // Shown only when the child listener is cancelled; the single-value reads ignore
                // cancellation.
                Toast.makeText(ctx, "Error! \n Test Internet Connection" +
                        " or send report to support team.", Toast.LENGTH_SHORT).show();

            }
        });


        comment_dialog_editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Gray when the field is empty, dark green otherwise. The zoom replays on each
                // change, including the setText("") after a send, which turns the button gray
                // again.
                if (s.length() == 0){

                    add_comment_Dialog_ImageView.setTextColor(ctx.getResources().getColor(R.color.lightGray));
                    add_comment_Dialog_ImageView.startAnimation(androidZoomInAnimation);

                } else {

                    add_comment_Dialog_ImageView.setTextColor(ctx.getResources().getColor(R.color.darkGreen));
                    add_comment_Dialog_ImageView.startAnimation(androidZoomInAnimation);
                }

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        add_comment_Dialog_ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                add_comment_Dialog_ImageView.startAnimation(androidZoomInAnimation);

                // The flag is read fresh on every tap, so a change to it takes effect on the next
                // send.
                FirebaseDatabase.getInstance().getReference().child("Users").child(HomeActivity.mySharedPreferences.getString("id", ""))
                        .child("verified").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // The flag is read as a String; only the exact value "Yes" allows sending,
                        // anything else, or no flag at all, opens the verification dialog.
                        String isVerified = (String) dataSnapshot.getValue();

                        if ("Yes".equals(isVerified)) {
                            // Empty text is checked only after verification and then does nothing;
                            // text made only of spaces still passes.
                            if (!comment_dialog_editText.getText().toString().isEmpty()) {

                                // Hiding the button for the 1000 ms below keeps a quick second tap
                                // from sending again.
                                add_comment_Dialog_ImageView.setVisibility(View.GONE);
                                c.setTimeInMillis(System.currentTimeMillis());

                                // Date is year/month/day with the zero-based Calendar.MONTH raised
                                // by 1. The hour is not padded but the minute is, so 9 hours 7
                                // minutes gives 9:07. Locale.US keeps the digits ASCII.
                                referenceComment.setValue(new commentModuel(

                                        referenceComment.getKey().toString(),
                                        HomeActivity.mySharedPreferences.getString("id", ""),
                                        HomeActivity.mySharedPreferences.getString("name", ""),
                                        "" + comment_dialog_editText.getText().toString(),
                                        c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DATE),
                                        c.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", c.get(Calendar.MINUTE))

                                ));


                                // The local lists get the same six values because the comments
                                // were loaded once and the child listener only updates the count.
                                // The key is read here, before referenceComment is replaced below.
                                comments_RecyclerAdapter.commentIDS.add(referenceComment.getKey().toString());
                                comments_RecyclerAdapter.userIDS.add(HomeActivity.mySharedPreferences.getString("id", ""));
                                comments_RecyclerAdapter.userNames.add(HomeActivity.mySharedPreferences.getString("name", ""));
                                comments_RecyclerAdapter.commentTexts.add(comment_dialog_editText.getText().toString() + "");
                                comments_RecyclerAdapter.commentDate.add(c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DATE));
                                comments_RecyclerAdapter.commentHour.add(c.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", c.get(Calendar.MINUTE)));
                                // A new push slot for the next comment; reusing the old one would
                                // make the next send overwrite this comment.
                                referenceComment = FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postID).child("Comments").push();

                                comment_dialog_editText.setText("");

                                adapter.notifyItemInserted(comments_RecyclerAdapter.commentIDS.size()-1);
                                adapter.notifyDataSetChanged();

                                // new Handler() binds to the current thread's looper, which is the
                                // main thread in these callbacks, so the view can be touched in
                                // run().
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        add_comment_Dialog_ImageView.setVisibility(View.VISIBLE);
                                    }
                                }, 1000);

                            }

                        } else {

                            new DialogNeedVerification(getContext()).show();

                        }

                    }


                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

            }
        });



        upvote_ = (ImageView) findViewById(R.id.upvote);

        downvote_ = (ImageView) findViewById(R.id.downvote);

        upvotes_ = (TextView) findViewById(R.id.upvotes);
        downvotes_ = (TextView) findViewById(R.id.downvotes);

        comments_ = (TextView) findViewById(R.id.comments_TextView_CommentsDialog);

        fullScreen = (RelativeLayout) findViewById(R.id.fullScreen);




        // Switches this user's vote to up: it removes their entry under downVote, then writes
        // their upVote entry keyed by their id. Tapping again overwrites the same child with a new
        // time rather than adding a second vote.
        upvote_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar cd = Calendar.getInstance();

                referencevoteDown.child(""+ HomeActivity.mySharedPreferences.getString("id", "")).removeValue();

                referencevoteUp.child(""+ HomeActivity.mySharedPreferences.getString("id", "")).setValue(new voteUpModuel(

                        "" + HomeActivity.mySharedPreferences.getString("id", ""),
                        "" + HomeActivity.mySharedPreferences.getString("name", ""),
                        cd.get(Calendar.YEAR) + "/" + (cd.get(Calendar.MONTH) + 1) + "/" + cd.get(Calendar.DATE),
                        cd.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", cd.get(Calendar.MINUTE))
                ));

                // Both buttons stay off for 2000 ms so a vote cannot be flipped faster than that.
                // Alpha 0.4 dims the chosen side and 1 restores the other.
                upvote_.setEnabled(false);
                downvote_.setEnabled(false);

                upvote_.setAlpha(0.4f);
                downvote_.setAlpha(1f);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        upvote_.setEnabled(true);
                        downvote_.setEnabled(true);

                    }
                }, 2000);

            }
        });

        // Mirror of the upvote handler: it removes the user's upVote entry and writes their
        // downVote entry under the same id key.
        downvote_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar c = Calendar.getInstance();

                referencevoteUp.child(""+ HomeActivity.mySharedPreferences.getString("id", "")).removeValue();

                referencevoteDown.child(""+ HomeActivity.mySharedPreferences.getString("id", "")).setValue(new voteDownModuel(

                        "" + HomeActivity.mySharedPreferences.getString("id", ""),
                        "" + HomeActivity.mySharedPreferences.getString("name", ""),
                        c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DATE),
                        c.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", c.get(Calendar.MINUTE))

                ));


                upvote_.setEnabled(false);
                downvote_.setEnabled(false);

                upvote_.setAlpha(1f);
                downvote_.setAlpha(0.4f);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        upvote_.setEnabled(true);
                        downvote_.setEnabled(true);

                    }
                }, 2000);

            }
        });




        // Showing at the end of the constructor means callers only need to construct the dialog.
        show();
    }

}
