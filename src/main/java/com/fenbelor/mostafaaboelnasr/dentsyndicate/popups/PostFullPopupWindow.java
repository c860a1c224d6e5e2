/*
 * Shows one news post, read from the realtime database under <postState>/News/<postID>, in a
 * full-screen popup with its author, text, date, vote bar, optional image and comment list. The
 * constructor inflates the layout and runs initObjects (view lookups and comment input handlers),
 * setContent (a one-shot post read that fills the text views and the vote bar), loadComments
 * (fills the static lists of comments_RecyclerAdapter) and loadImage, then shows the window. Live
 * child listeners on upVote, downVote and Comments recount those nodes and write the totals into
 * posts_RecyclerAdapter's static counter lists at the given position, so the feed stays in step
 * with the popup; the listeners are removed on dismiss. Each vote and comment is tied to the user
 * id and name kept in HomeActivity.mySharedPreferences.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.popups;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.CheckNetworkState;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.adapters.comments_RecyclerAdapter;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.adapters.posts_RecyclerAdapter;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.dialogs.DialogNeedVerification;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments.NewsFragment;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.commentModuel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.postModuel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.voteDownModuel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.voteUpModuel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Each instance serves one post. Most view fields stay null until initObjects has run, so
 * setContent, loadComments, loadImage and the click handlers all depend on initObjects running
 * first in the constructor.
 */
public class PostFullPopupWindow extends PopupWindow {
    LinearLayout load_moreLinearLayout ;

    TextView
            comments,
            add_comment_Dialog_ImageView;
    EditText comment_dialog_editText;

    private RecyclerView recyclerView;

    /**
     * Static so that addComment and loadComments share one comments adapter. It is only assigned
     * inside loadComments' database callback, and addComment relies on it being set by the time a
     * comment is sent.
     */
    public static RecyclerView.Adapter  adapter ;
    ImageButton
            closeButton ;
    TextView date,
            usernameTextView,
            postTextView;
    CircleImageView profile_image_at_problemCard ;
    ImageView upvote;
    ImageView downvote ;
    ImageView postImage ;
     RelativeLayout postImageBorder ;
    TextView upvotes;
    TextView downvotes;
    View vote_up_rate,vote_down_rate;



    Context context ;
    Calendar c;
    ImageView deleteNewsButton ;

     View view;

    RelativeLayout showCommentsRelativeLayout,fullScreen ;

    /**
     * postState is the top-level database node for the post's region, and it is also the folder
     * name in storage; postID is the child key under <postState>/News.
     */
    private String postID = null;
    private String postState = null;
    /**
     * Holds "0" or "1" as passed in; loadImage uses it to hide the image border or show it with a
     * random color.
     */
    private String image = null;
    ProgressBar image_progress ;
    /**
     * Holds the last decoded image; it stays as it was if decoding hits OutOfMemoryError.
     */
    Bitmap bitmap    ;
    boolean voteUp = false, voteDown = false ;
    ScrollView postScrollView ;


    /**
     * Counts from the one-shot read in setContent, used only to size the vote bar. The live
     * listeners update the text counts and the feed lists, but not these fields or the bar.
     */
    int upVotesCounter , downVotesCounter ;
    /**
     * Buffers for the fetched post fields, copied to the views in one step by setContentToViews.
     */
    String UserName_String , text_String , date_String , comments_String , upvotes_String , downvotes_String ;

    /**
     * referenceComment points at a fresh push() child; addComment replaces it with a new push
     * before each write, so each comment gets its own key.
     */
    DatabaseReference referenceComment,referencevoteUp,referencevoteDown;


    /**
     * position is the post's index in posts_RecyclerAdapter's counter lists and must be a valid
     * index there, since every listener calls set(position, ...). The inflated view is always
     * R.layout.popup_post, sized to match the parent.
     */
    public PostFullPopupWindow(Context context, int layout, View parent, String postID, String postState, String image, final int position) {
        super(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_post, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setAnimationStyle(R.style.MyAnimation_Window);
        // A transparent drawable gives PopupWindow the background it uses for outside-touch
        // handling, while keeping the window itself see-through.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.context = context ;
        this.image = image ;
        this.postID = postID ;
        this.postState = postState ;
        // getContentView returns the inflated popup_post layout; every findViewById in this class
        // searches it.
        this.view = getContentView() ;
        setOutsideTouchable(true);

        setFocusable(true);

        // initObjects has to come first because setContent, loadComments and loadImage write to
        // the view fields it looks up.
        initObjects(position);
        setContent(postState);
        loadComments();
        loadImage();

        // The database callbacks below arrive asynchronously on the main thread, so showing the
        // window before attaching them does not drop any updates.
        showAtLocation(parent, Gravity.CENTER, 0, 0);


        // One-shot read of upVote/<myId>. If an entry exists and its user_id matches the stored
        // id, the up arrow is highlighted. If there is no entry, getValue returns null, getUser_id
        // throws NullPointerException, and the catch leaves the arrows at the layout's alpha.
        FirebaseDatabase.getInstance().getReference().child(postState).child("News").child(postID).child("upVote").child(HomeActivity.mySharedPreferences.getString("id", ""))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            String vote = dataSnapshot.getValue(voteUpModuel.class).getUser_id() ;
                            if (vote.equals(HomeActivity.mySharedPreferences.getString("id", "")))
                            {
                                setVoted(true);
                            }
                        } catch (NullPointerException ignored){

                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
        // The same check for downVote/<myId>. A match calls setVoted(false), which highlights the
        // down arrow instead.
        FirebaseDatabase.getInstance().getReference().child(postState).child("News").child(postID).child("downVote").child(HomeActivity.mySharedPreferences.getString("id", ""))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            String vote = dataSnapshot.getValue(voteDownModuel.class).getUser_id() ;
                            if (vote.equals(HomeActivity.mySharedPreferences.getString("id", ""))) {
                                setVoted(false);
                            }
                        } catch (NullPointerException ignored){

                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });


        referenceComment = FirebaseDatabase.getInstance().getReference().child(postState).child("News").child("" + postID).child("Comments").push();
        referencevoteUp = FirebaseDatabase.getInstance().getReference().child(postState).child("News").child("" + postID).child("upVote");
        referencevoteDown = FirebaseDatabase.getInstance().getReference().child(postState).child("News").child("" + postID).child("downVote");

        // On attach, onChildAdded fires once for each existing vote, and each call re-reads the
        // whole upVote node to count its children. With 3 existing votes there are 3 reads, and
        // each one sets "3". The count goes to the text view and to
        // posts_RecyclerAdapter.upVotesCounter at position, and then the feed adapter is
        // refreshed.
        final ChildEventListener upVoteListener = referencevoteUp.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                FirebaseDatabase.getInstance().getReference().child(postState).child("News").child(postID).child("upVote").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            upvotes.setText(""+dataSnapshot.getChildrenCount());
                            posts_RecyclerAdapter.upVotesCounter.set(position,(int)dataSnapshot.getChildrenCount());
                            NewsFragment.adapter.notifyItemChanged(posts_RecyclerAdapter.postIDS.size()-1);
                            // notifyDataSetChanged redraws every feed row, so the card at position
                            // shows the new count.
                            NewsFragment.adapter.notifyDataSetChanged();
                        }catch (DatabaseException e){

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
                // A removed vote is recounted the same way, but here only the text and the list
                // entry change; the feed adapter is not notified.
                FirebaseDatabase.getInstance().getReference().child(postState).child("News").child(postID).child("upVote").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            upvotes.setText(""+dataSnapshot.getChildrenCount());
                            posts_RecyclerAdapter.upVotesCounter.set(position,(int)dataSnapshot.getChildrenCount());
                        }catch (DatabaseException e){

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
                // Fires if the listener is refused, for example by database permissions or a lost
                // connection; after this the listener gets no further events.
                Toast.makeText(context, "Error! \n Test Internet Connection or send report to support team.", Toast.LENGTH_SHORT).show();
            }
        });
        // Mirrors the upVote listener for the downVote node, writing into downVotesCounter.
        final ChildEventListener downVoteListener = referencevoteDown.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                FirebaseDatabase.getInstance().getReference().child(postState).child("News").child(postID).child("downVote").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            downvotes.setText(""+dataSnapshot.getChildrenCount());
                            posts_RecyclerAdapter.downVotesCounter.set(position,(int)dataSnapshot.getChildrenCount());
                            NewsFragment.adapter.notifyItemChanged(posts_RecyclerAdapter.postIDS.size()-1);
                            NewsFragment.adapter.notifyDataSetChanged();
                        }catch (DatabaseException e){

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
                FirebaseDatabase.getInstance().getReference().child(postState).child("News").child(postID).child("downVote").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            downvotes.setText(""+dataSnapshot.getChildrenCount());
                            posts_RecyclerAdapter.downVotesCounter.set(position,(int)dataSnapshot.getChildrenCount());
                        }catch (DatabaseException e){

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
                Toast.makeText(context, "Error! \n Test Internet Connection or send report to support team.", Toast.LENGTH_SHORT).show();
            }
        });
        final DatabaseReference referenceComments = FirebaseDatabase.getInstance().getReference().child(postState).child("News").child(postID).child("Comments");
        // Follows the same recount pattern for the Comments node. addComment bumps commentsCounter
        // itself, and the recount from this listener then overwrites that entry with the node's
        // actual child count.
        final ChildEventListener commentsListener = referenceComments.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                FirebaseDatabase.getInstance().getReference().child(postState).child("News").child(postID).child("Comments").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            comments.setText(""+dataSnapshot.getChildrenCount());
                            posts_RecyclerAdapter.commentsCounter.set(position,(int)dataSnapshot.getChildrenCount());
                            NewsFragment.adapter.notifyItemChanged(posts_RecyclerAdapter.postIDS.size()-1);
                            NewsFragment.adapter.notifyDataSetChanged();
                        }catch (DatabaseException e){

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
                FirebaseDatabase.getInstance().getReference().child(postState).child("News").child(postID).child("Comments").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            comments.setText(""+dataSnapshot.getChildrenCount());
                            posts_RecyclerAdapter.commentsCounter.set(position,(int)dataSnapshot.getChildrenCount());
                        }catch (DatabaseException e){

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
                Toast.makeText(context, "Error! \n Test Internet Connection or send report to support team.", Toast.LENGTH_SHORT).show();
            }
        });




        // Votes are keyed by user id. A second upvote overwrites the same child instead of adding
        // one, so each user holds at most one entry in each node.
        upvote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.zoom_in_animation);
                upvote.startAnimation(myAnim);
                Calendar cal = Calendar.getInstance();

                        // Any downvote by this user is removed first, so the two choices exclude
                        // each other. If there is none, removeValue changes nothing; if there is
                        // one, the downVote listener's onChildRemoved recounts.
                        referencevoteDown.child(""+HomeActivity.mySharedPreferences.getString("id", "")).removeValue();

                            // The stored date is year/month/day with a 1-based month. The time
                            // uses Calendar.HOUR_OF_DAY with zero-padded minutes, so 9:05 PM is
                            // stored as "21:05".
                            referencevoteUp.child("" + HomeActivity.mySharedPreferences.getString("id", ""))
                                    .setValue(new voteUpModuel("" + HomeActivity.mySharedPreferences.getString("id", ""),
                                            ""+HomeActivity.mySharedPreferences.getString("name", ""),
                                            cal.get(Calendar.YEAR)+"/"+ (cal.get(Calendar.MONTH)+1)+"/"+cal.get(Calendar.DAY_OF_MONTH),
                                            cal.get(Calendar.HOUR_OF_DAY)+":"+ String.format(Locale.US, "%02d", cal.get(Calendar.MINUTE))));


                 // Both arrows are disabled for 1000 ms so that rapid taps cannot fire overlapping
                 // writes.
                 upvote.setEnabled(false);
                        downvote.setEnabled(false);


                            // The arrows are highlighted straight away, without waiting for the
                            // write to finish.
                            upvote.setAlpha(1f);
                            downvote.setAlpha(0.4f);


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        upvote.setEnabled(true);
                        downvote.setEnabled(true);
                    }
                }, 1000);

                // The shown number is set to itself here; the real new total arrives from the
                // upVote listener once the write lands. Integer.parseInt needs the text to already
                // hold a number.
                upvotes.setText(""+Integer.parseInt(upvotes.getText().toString()));
            }
        });
        // Mirrors the upvote handler: removes this user's upVote entry, writes downVote/<myId>,
        // dims the up arrow and locks both arrows for one second.
        downvote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.zoom_in_animation);
                downvote.startAnimation(myAnim);
                Calendar cal = Calendar.getInstance();

                    referencevoteUp.child("" + HomeActivity.mySharedPreferences.getString("id", "")).removeValue();

                            referencevoteDown.child("" + HomeActivity.mySharedPreferences.getString("id", ""))
                                    .setValue(new voteDownModuel("" + HomeActivity.mySharedPreferences.getString("id", ""),
                                            ""+HomeActivity.mySharedPreferences.getString("name", ""),
                                            cal.get(Calendar.YEAR)+"/"+ (cal.get(Calendar.MONTH)+1)+"/"+cal.get(Calendar.DAY_OF_MONTH),
                                            cal.get(Calendar.HOUR_OF_DAY)+":"+ String.format(Locale.US, "%02d", cal.get(Calendar.MINUTE))));



                        upvote.setEnabled(false);
                        downvote.setEnabled(false);


                            upvote.setAlpha(0.4f);
                            downvote.setAlpha(1f);


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        upvote.setEnabled(true);
                        downvote.setEnabled(true);
                    }
                }, 1000);

                downvotes.setText(""+Integer.parseInt(downvotes.getText().toString()));
            }
        });
        setOutsideTouchable(true);
        setFocusable(true);

        // The avatar is picked by postState; any other value keeps the image set in the layout.
        if (postState.equals("Menoufia")){
            profile_image_at_problemCard.setImageDrawable(context.getResources().getDrawable(R.drawable.menofia));      }
        else if (postState.equals("Qalyubia")){
            profile_image_at_problemCard.setImageDrawable(context.getResources().getDrawable(R.drawable.qalyubia));      }






        // The listeners end with the popup, so none writes a counter after it is closed.
        setOnDismissListener(new OnDismissListener() {
            // Only the three child listeners need removing here; the single-value reads detach on
            // their own after one callback.
            @Override
            public void onDismiss() {
                referencevoteUp.removeEventListener(upVoteListener);
                referencevoteDown.removeEventListener(downVoteListener);
                referenceComments.removeEventListener(commentsListener);
            }
        });

        // fullScreen becomes visible 800 ms after construction; until then it keeps the visibility
        // given in the layout.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fullScreen.setVisibility(View.VISIBLE);
            }
        },800);

    }



    /**
     * Only an empty field is rejected, so text made only of spaces is still sent. The comment is
     * written to the database and also appended to the shared lists straight away, so it shows
     * without a re-read.
     */
    private void addComment(final int position){

        if(!comment_dialog_editText.getText().toString().isEmpty()) {
            // The send label is hidden for 500 ms, which stops a double tap from pushing the same
            // text twice.
            add_comment_Dialog_ImageView.setVisibility(View.GONE);
            referenceComment = FirebaseDatabase.getInstance().getReference().child(postState).child("News").child("" + postID).child("Comments").push();

            // c, first set in initObjects, is moved on to the time the comment is sent.
            c = Calendar.getInstance();
            // The push key is stored inside the value as comment_id, so each record carries its
            // own key.
            referenceComment.setValue(new commentModuel(
                    referenceComment.getKey().toString(),
                    HomeActivity.mySharedPreferences.getString("id", ""),
                    HomeActivity.mySharedPreferences.getString("name", ""),
                    "" + comment_dialog_editText.getText().toString(),
                    c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", c.get(Calendar.MINUTE))));
            // The six static lists are parallel: index i in each describes the same comment, so
            // each one must get exactly one entry here, in the same order as in loadComments.
            comments_RecyclerAdapter.commentIDS.add(referenceComment.getKey().toString());
            comments_RecyclerAdapter.userIDS.add(HomeActivity.mySharedPreferences.getString("id", ""));
            comments_RecyclerAdapter.userNames.add(HomeActivity.mySharedPreferences.getString("name", ""));
            comments_RecyclerAdapter.commentTexts.add("" + comment_dialog_editText.getText().toString());
            comments_RecyclerAdapter.commentDate.add(c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH));
            comments_RecyclerAdapter.commentHour.add(c.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.US, "%02d", c.get(Calendar.MINUTE)));

            // The list scrolls to the new last index; with 4 comments already loaded, the size
            // becomes 5 and the target is index 4.
            recyclerView.smoothScrollToPosition(comments_RecyclerAdapter.commentIDS.size() - 1);
            // The feed's comment count for this post rises by one, for example from 7 to 8, and is
            // shown at once. The Comments listener later replaces it with the counted total.
            posts_RecyclerAdapter.commentsCounter.set(position, posts_RecyclerAdapter.commentsCounter.get(position) + 1);
            comments.setText(String.valueOf(posts_RecyclerAdapter.commentsCounter.get(position)));
            comment_dialog_editText.setText("");
            adapter.notifyItemInserted(comments_RecyclerAdapter.commentIDS.size() - 1);
            adapter.notifyDataSetChanged();


            // The send label comes back after 500 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    add_comment_Dialog_ImageView.setVisibility(View.VISIBLE);
                }
            }, 500);
            }
        }



    /**
     * position is captured by the send handler so that addComment can update the right feed
     * counter.
     */
    private void initObjects(final int position){

        comment_dialog_editText = (EditText)view.findViewById(R.id.comment_dialog_editText);
        closeButton =(ImageButton) view.findViewById(R.id.ib_close);
        add_comment_Dialog_ImageView = (TextView)view.findViewById(R.id.add_comment_Dialog_ImageView);
        vote_up_rate = view.findViewById(R.id.vote_up_rate);
        vote_down_rate = view.findViewById(R.id.vote_down_rate);
        postTextView = (TextView) view.findViewById(R.id.postTextView);
        date = (TextView)view.findViewById(R.id.post_time);
        usernameTextView = (TextView)view.findViewById(R.id.usernameTextView);
        comments = (TextView)view.findViewById(R.id.comments);
        postImage = (ImageView)view.findViewById(R.id.postImage);
        profile_image_at_problemCard = (CircleImageView) view.findViewById(R.id.profile_image_at_problemCard);
        showCommentsRelativeLayout = (RelativeLayout) view.findViewById(R.id.showCommentsRelativeLayout);
        upvote= (ImageView)view.findViewById(R.id.upvote);
        downvote= (ImageView)view.findViewById(R.id.downvote);
        upvotes= (TextView) view.findViewById(R.id.upvotes);
        downvotes= (TextView) view.findViewById(R.id.downvotes);
        postImageBorder = (RelativeLayout) view.findViewById(R.id.postImageBorder);
        load_moreLinearLayout = (LinearLayout)view.findViewById(R.id.load_moreLinearLayout) ;
        deleteNewsButton = (ImageView) view.findViewById(R.id.deleteNewsButton) ;
        fullScreen = (RelativeLayout) view.findViewById(R.id.fullScreen) ;
        postScrollView = (ScrollView)view.findViewById(R.id.postScrollView)  ;

        // c starts as the construction time; addComment replaces it with the time of each send.
        c  = Calendar.getInstance();



        // The send label turns dark green when the field has text and light gray when it is empty.
        // Returning false lets the key still reach the EditText.
        comment_dialog_editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (!comment_dialog_editText.getText().toString().isEmpty()) {
                    add_comment_Dialog_ImageView.setTextColor(context.getResources().getColor(R.color.darkGreen)         );
                }
                else if (comment_dialog_editText.getText().toString().isEmpty()){
                    add_comment_Dialog_ImageView.setTextColor(context.getResources().getColor(R.color.lightGray)         );
                }
                 return false  ;
            }
        });
        // dismiss() also runs the OnDismissListener, which detaches the live database listeners.
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });



        // The TextWatcher applies the same coloring for edits that produce no key event, which
        // covers most soft-keyboard input.
        comment_dialog_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {


            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length()==0){
                    add_comment_Dialog_ImageView.setTextColor(context.getResources().getColor(R.color.lightGray));
                }
                else
                    add_comment_Dialog_ImageView.setTextColor(context.getResources().getColor(R.color.darkGreen));

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        add_comment_Dialog_ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Comments are gated on Users/<id>/verified. Only the exact string "Yes" allows
                // posting; any other value, or none, shows the verification dialog.
                FirebaseDatabase.getInstance().getReference().child("Users").child(HomeActivity.mySharedPreferences.getString("id", ""))
                        .child("verified").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing node gives null, and "Yes".equals(null) is false, so an
                        // unverified or unknown user gets the dialog. If the read is cancelled,
                        // nothing happens at all.
                        String verified = (String) dataSnapshot.getValue();
                        if ("Yes".equals(verified))
                            addComment(position);
                        else
                            new DialogNeedVerification(context).show();


                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        });

    }

    /**
     * Runs only when CheckNetworkState.isConnect reports a connection; otherwise the text views
     * keep the layout's text and the vote bar keeps its layout weights.
     */
    private void setContent(final String postState)
    {

        if (CheckNetworkState.isConnect(context)) {


            // A single read of the whole post node also carries its Comments, upVote and downVote
            // children, so all three counts come from the same snapshot.
            FirebaseDatabase.getInstance().getReference().child(postState).child("News").child(postID)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            postModuel post = dataSnapshot.getValue(postModuel.class);
                            UserName_String = post.getPostName();
                            text_String = post.getText();
                            // The date and hour are joined with a comma, so date d and hour h
                            // display as "d,h".
                            date_String = post.getDate() + "," + post.getHour();

                            comments_String = "" + (int) dataSnapshot.child("Comments").getChildrenCount();
                            upvotes_String = "" + (int) dataSnapshot.child("upVote").getChildrenCount();
                            downvotes_String = "" + (int) dataSnapshot.child("downVote").getChildrenCount();

                            upVotesCounter =(int) dataSnapshot.child("upVote").getChildrenCount() ;
                            downVotesCounter =(int) dataSnapshot.child("downVote").getChildrenCount() ;
                            // Called from the database callback, which runs on the main thread, so
                            // the views can be updated directly.
                            setContentToViews();

                            updateVoteView(upVotesCounter,downVotesCounter);

                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Toast.makeText(context, "Check internet Connection! or message support team.", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Copies the buffered strings into the views; the counts were already converted to text in
     * setContent.
     */
    private void setContentToViews() {

        usernameTextView.setText(UserName_String);
        postTextView.setText(text_String);
        date.setText(date_String);
        downvotes.setText(downvotes_String);
        upvotes.setText(upvotes_String);
        comments.setText(comments_String);


    }

    /**
     * The RecyclerView and adapter are set up inside the callback, so recyclerView stays null
     * until this read returns.
     */
    private void loadComments()
    {
        FirebaseDatabase.getInstance().getReference().child(postState).child("News").child(postID).child("Comments")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        recyclerView = (RecyclerView)
                                view.findViewById(R.id.comments_dialog_Recycler_view);

                        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                        // A new adapter is created for each popup, and the static lists are then
                        // replaced with empty ones, so no comments from a previously opened post
                        // stay in them.
                        adapter = new comments_RecyclerAdapter(context ,postID,postState);
                        recyclerView.setAdapter(adapter);


                        comments_RecyclerAdapter.commentIDS = new ArrayList<String>();
                        comments_RecyclerAdapter.userIDS = new ArrayList<String>();
                        comments_RecyclerAdapter.userNames = new ArrayList<String>();
                        comments_RecyclerAdapter.commentTexts = new ArrayList<String>();
                        comments_RecyclerAdapter.commentDate = new ArrayList<String>();
                        comments_RecyclerAdapter.commentHour = new ArrayList<String>();


                        // Children come back in key order, and push keys sort by creation time, so
                        // comments are listed oldest first.
                        for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                            commentModuel commentModel = postSnapshot.getValue(commentModuel.class);
                            comments_RecyclerAdapter.commentIDS.add(commentModel.getComment_id());
                            comments_RecyclerAdapter.userIDS.add(commentModel.getUser_id());
                            comments_RecyclerAdapter.userNames.add(commentModel.getUser_name());
                            comments_RecyclerAdapter.commentTexts.add(commentModel.getText());
                            comments_RecyclerAdapter.commentDate.add(commentModel.getDate());
                            comments_RecyclerAdapter.commentHour.add(commentModel.getHour());
                            // Each appended comment notifies the new last index, and then the
                            // whole adapter is refreshed.
                            adapter.notifyItemInserted(comments_RecyclerAdapter.commentIDS.size() - 1);
                            adapter.notifyDataSetChanged();

                        }


                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }


                });


    }

    /**
     * For image "0" the border is hidden. For "1" it is shown in a random color whose red, green
     * and blue channels each fall in 0–199, so the color is never near white; for example,
     * 199,199,199 gives a mid-light gray.
     */
    private void loadImage() {

        if (image.equals("0")) {
            postImageBorder.setVisibility(View.GONE);
        }

         else if (image.equals("1")) {
            postImageBorder.setVisibility(View.VISIBLE);
            Random rnd = new Random();
            int color = Color.argb(255, rnd.nextInt(200), rnd.nextInt(200), rnd.nextInt(200));
            postImageBorder.setBackgroundColor(color);
        }

            StorageReference storageRef = FirebaseStorage.getInstance().getReference();


            postImage.setVisibility(View.VISIBLE);
            // The download below runs for every image value. It reads
            // <postState>/NewsImages/<postID>/1 from storage, and Long.MAX_VALUE puts no limit on
            // the byte count.
            StorageReference imageRef = storageRef.child(postState+"/NewsImages/" + postID+"/1");
            imageRef.getBytes(Long.MAX_VALUE)
                    .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] bytes) {

                            try {
                                // decodeByteArray returns null for bytes it cannot decode, in
                                // which case setImageBitmap clears the view. An OutOfMemoryError
                                // is caught and leaves bitmap unchanged.
                                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                            } catch (OutOfMemoryError e) {
                            } try {
                                postImage.setImageBitmap(bitmap);
                            }catch (OutOfMemoryError e){}

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                // A failed download, such as a missing file, leaves postImage visible with no
                // bitmap.
                @Override
                public void onFailure(@NonNull Exception exception) {

                }
            });

        }

    /**
     * Turns the two counts into percentage weights that always add up to 100. Both zero, or equal
     * counts, give 50/50, and a zero on one side gives 0/100 or 100/0. Otherwise the up share is
     * truncated: 3 up and 1 down gives 75/25, and 1 up and 2 down gives 33.3, so 33/67.
     */
    private void updateVoteView(int upvotes, int downvotes) {
        if (upvotes ==0 && downvotes == 0)
            setWeightToView(50,50);
        else if (upvotes == downvotes)
            setWeightToView(50,50);
        else if (upvotes==0 && downvotes!=0)
            setWeightToView(0,100);
        else if (upvotes!=0 && downvotes==0)
            setWeightToView(100, 0);
        else {
            int up = (int) ((float) upvotes / (upvotes + downvotes) * 100f);
            setWeightToView(up, 100 - up);
        }
    }

    /**
     * Both bar views must sit in a LinearLayout, since their layout params are cast to
     * LinearLayout.LayoutParams. Setting the params again triggers a new layout with the changed
     * weights.
     */
    private void setWeightToView(int up, int down) {
        LinearLayout.LayoutParams down_param = (LinearLayout.LayoutParams) vote_down_rate.getLayoutParams();
        LinearLayout.LayoutParams up_param = (LinearLayout.LayoutParams) vote_up_rate.getLayoutParams();

        down_param.weight = down;
        vote_down_rate.setLayoutParams(down_param);

        up_param.weight = up;
        vote_up_rate.setLayoutParams(up_param);
    }

    /**
     * Only two states exist: true highlights the up arrow, false the down arrow. A user with no
     * vote is never passed here, so the arrows keep the layout's alpha.
     */
    private void setVoted(boolean voted) {
        if (voted ) {
            downvote.setAlpha(0.4f);
            upvote.setAlpha(1f);
        }
        else if (!voted){
            downvote.setAlpha(1f);
            upvote.setAlpha(0.4f);
        }

    }
}
