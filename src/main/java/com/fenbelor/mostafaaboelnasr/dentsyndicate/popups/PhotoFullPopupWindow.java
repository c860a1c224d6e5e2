/*
 * Shows one news post full screen with its image, description, vote counts and comment count, and
 * lets the current user cast an up or down vote. Votes live under state/News/postKey in upVote and
 * downVote, each child keyed by the user id from HomeActivity.mySharedPreferences, so a user holds
 * at most one entry per side. A click on one side deletes the other side's entry. The constructor
 * starts single reads for the icons and counts, then attaches child listeners that recount on each
 * vote change until dismissal. Tapping the description toggles a dark shade, and the comments area
 * opens CommentsDialog.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.popups;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.Constants;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.dialogs.CommentsDialog;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.postModuel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.voteDownModuel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.voteUpModuel;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.Locale;

public class PhotoFullPopupWindow extends PopupWindow {
    Context mContext;
    View view;
    ImageView photoView;
    ProgressBar loading;
    TextView description;
    ImageView upvote_, downvote_;
    TextView upvotes_, downvotes_, comments_;
    RelativeLayout showCommentsRelativeLayout;

    /**
     * Whether the dark shade is on. It flips only inside the delayed runnables, so two taps within
     * 500 ms both read the old value and queue the same change.
     */
    boolean shadowState = false;

    private static PhotoFullPopupWindow instance;

    Activity activity;
    RelativeLayout fullScreen;
    ViewGroup parent;
    /**
     * A push() reference under Comments: push generates a new unique key on the device and writes
     * nothing until a value is set there.
     */
    DatabaseReference referenceComment;
    DatabaseReference referencevoteUp;
    DatabaseReference referencevoteDown;




    /**
     * This popup's own handle on MY_SHARED_Preferences; the vote code reads the user id and name
     * from HomeActivity.mySharedPreferences instead.
     */
    SharedPreferences mySharedPreferences;


    public static RecyclerView recyclerView;
    public static RecyclerView.Adapter adapter;
    public static RecyclerView.LayoutManager layoutManager;

    /**
     * Opens a full-screen popup for one post and shows it at once at the center of the anchor's
     * window. It reads and writes votes under state/News/postKey, keyed by the id saved in
     * HomeActivity's shared preferences.
     */
    public PhotoFullPopupWindow(final Context context, final int layout, final View anchor, final String state, final String postKey, final String postDescription, Bitmap thumbNail, Bitmap full) {
        // Inflated with no parent and sized MATCH_PARENT both ways, so the popup fills the
        // anchor's window.
        super(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_photo_full, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setAnimationStyle(R.style.MyAnimation_Window);
        // A background drawable lets outside touches dismiss the popup on older platform versions,
        // and the transparent colour keeps it invisible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //Set vote each open popup;
        FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postKey).child("upVote").child(HomeActivity.mySharedPreferences.getString("id","")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only this user's entry under upVote is read. When it is absent, getValue returns
                // null, getUser_id throws NullPointerException, and the catch leaves the icons as
                // the layout set them. A match dims the down icon through setVoted(true).
                try{
                    if(dataSnapshot.getValue(voteUpModuel.class).getUser_id().equals(HomeActivity.mySharedPreferences.getString("id",""))){
                        setVoted(true);
                    }
                }catch (NullPointerException e){

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        // The same check runs for downVote, and a match calls setVoted(false). The two reads
        // answer independently, so if entries exist on both sides, whichever callback arrives
        // later decides the icons.
        FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postKey).child("downVote").child(HomeActivity.mySharedPreferences.getString("id","")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try{
                    if(dataSnapshot.getValue(voteDownModuel.class).getUser_id().equals(HomeActivity.mySharedPreferences.getString("id",""))){
                        setVoted(false);
                    }
                }catch (NullPointerException e){

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });




        //end set vote

        referenceComment = FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postKey).child("Comments").push();
        // Vote nodes whose children are keyed by user id; both the child listeners and the click
        // handlers below use these references.
        referencevoteUp = FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postKey).child("upVote");
        referencevoteDown = FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postKey).child("downVote");

        mySharedPreferences = context.getSharedPreferences("MY_SHARED_Preferences", Context.MODE_PRIVATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setElevation(5.0f);
        }
        this.mContext = context;
        this.view = this.getContentView();
        final ImageButton ib_close = (ImageButton) view.findViewById(R.id.ib_close);
        this.setOutsideTouchable(true);
        // Outside touches, the back key through focus, and the close button all dismiss the popup.
        // Each dismissal runs the listener that detaches the vote listeners.
        this.setFocusable(true);
        ib_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        photoView = (ImageView) this.getContentView().findViewById(R.id.image);
        loading = (ProgressBar) this.getContentView().findViewById(R.id.loading);


        description = (TextView) this.getContentView().findViewById(R.id.description);
        upvote_ = (ImageView) this.getContentView().findViewById(R.id.upvote);
        downvote_ = (ImageView) this.getContentView().findViewById(R.id.downvote);
        upvotes_ = (TextView) this.getContentView().findViewById(R.id.upvotes);
        downvotes_ = (TextView) this.getContentView().findViewById(R.id.downvotes);
        comments_ = (TextView) this.getContentView().findViewById(R.id.comments);

        showCommentsRelativeLayout = (RelativeLayout) this.getContentView().findViewById(R.id.showCommentsRelativeLayout);
        fullScreen = (RelativeLayout) this.getContentView().findViewById(R.id.fullScreen);

        // Concatenation turns a null description into the text null instead of throwing.
        description.setText("" + postDescription);


        // Initial counts are the numbers of children under upVote, downVote and Comments in one
        // snapshot of the post; for example, four voter keys under upVote show 4.
        FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                postModuel post = dataSnapshot.getValue(postModuel.class);

                int vote_up = (int) dataSnapshot.child("upVote").getChildrenCount();
                int vote_down = (int) dataSnapshot.child("downVote").getChildrenCount();
                int count_comment = (int) dataSnapshot.child("Comments").getChildrenCount();


                downvotes_.setText("" + vote_down);
                upvotes_.setText("" + vote_up);
                comments_.setText("" + count_comment);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Any added or removed voter triggers a fresh single read of the whole post, so both
        // counters come from one snapshot. The listener is removed when the popup is dismissed.
        final ChildEventListener downVoteListener = referencevoteDown.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Attaching a child listener also delivers onChildAdded once for every voter
                // already present. A post with 3 down votes therefore triggers 3 whole-post reads
                // right after opening, each ending with the same counts.
                FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postKey).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            // Both counters are rewritten, not only the down one, because
                            // switching a vote removes an entry from one node and adds one to the
                            // other.
                            downvotes_.setText("" + dataSnapshot.child("downVote").getChildrenCount());
                            upvotes_.setText("" + dataSnapshot.child("upVote").getChildrenCount());
                        } catch (DatabaseException e) {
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
                // A removal, such as this user switching to an up vote, recounts the same way.
                FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postKey).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            downvotes_.setText("" + dataSnapshot.child("downVote").getChildrenCount());
                            upvotes_.setText("" + dataSnapshot.child("upVote").getChildrenCount());
                        } catch (DatabaseException e) {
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
                // Called when the server refuses or ends this listener, for example on a
                // permissions error; the listener then receives no further events.
                Toast.makeText(context, "Error! \n Test Internet Connection or send report to support team.", Toast.LENGTH_SHORT).show();

            }
        });


        // Mirrors the down-vote listener for upVote, so a change on either node refreshes both
        // counters.
        final ChildEventListener upVoteListener = referencevoteUp.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postKey).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            downvotes_.setText("" + dataSnapshot.child("downVote").getChildrenCount());
                            upvotes_.setText("" + dataSnapshot.child("upVote").getChildrenCount());

                        } catch (DatabaseException e) {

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
                FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postKey).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            downvotes_.setText("" + dataSnapshot.child("downVote").getChildrenCount());
                            upvotes_.setText("" + dataSnapshot.child("upVote").getChildrenCount());

                        } catch (DatabaseException e) {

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
                Toast.makeText(context, "Error! Test Internet Connection or send report to support team.", Toast.LENGTH_SHORT).show();
            }
        });

        // The up-vote click deletes this user's downVote entry first, then writes the upVote
        // entry. These are separate writes, so the listeners may see a removal and an addition and
        // recount twice. Repeating an up vote overwrites the same key and leaves the count
        // unchanged.
        upvote_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.zoom_in_animation);
                upvote_.startAnimation(myAnim);

                Calendar cal = Calendar.getInstance();
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based, hence the 1 added; HOUR_OF_DAY is the 24-hour
                // value. For example, 5 March at 14:07 gives "2024/3/5" and "14:07".
                int month = cal.get(Calendar.MONTH) + 1;
                int year = cal.get(Calendar.YEAR);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);
                String dayS = year + "/" + month + "/" + day;
                // Only the minute is zero-padded, so 9:05 in the morning becomes 9:05 rather than
                // 09:05.
                String timeS = hour + ":" + String.format(Locale.US, "%02d", min);


                referencevoteDown.child("" + HomeActivity.mySharedPreferences.getString("id", "")).removeValue();
                referencevoteUp.child("" + HomeActivity.mySharedPreferences.getString("id", ""))
                        .setValue(new voteUpModuel("" + HomeActivity.mySharedPreferences.getString("id", ""),
                                "" + HomeActivity.mySharedPreferences.getString("name", ""), dayS, timeS));

                // Both buttons stay disabled for 2000 ms so quick repeated taps cannot queue more
                // writes. The Handler posts to the thread that built it, here the UI thread
                // running the click.
                downvote_.setEnabled(false);
                upvote_.setEnabled(false);

                // The icons switch at once, without waiting for the write, using the same alpha
                // pair as setVoted(true).
                upvote_.setAlpha(1.0f);
                downvote_.setAlpha(0.4f);


                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        upvote_.setEnabled(true);
                        downvote_.setEnabled(true);
                    }
                }, 2000);
            }
        });
        // The down-vote click reverses the up-vote handler: it removes the upVote entry, then
        // writes a voteDownModuel under downVote with the same id, name, date and time. It then
        // applies the alpha pair of setVoted(false).
        downvote_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.zoom_in_animation);
                downvote_.startAnimation(myAnim);

                Calendar cal = Calendar.getInstance();
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int month = cal.get(Calendar.MONTH) + 1;
                int year = cal.get(Calendar.YEAR);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);

                String dayS = year + "/" + month + "/" + day;
                String timeS = hour + ":" + String.format(Locale.US, "%02d", min);

                referencevoteUp.child("" + HomeActivity.mySharedPreferences.getString("id", "")).removeValue();
                referencevoteDown.child("" + HomeActivity.mySharedPreferences.getString("id", ""))
                        .setValue(new voteDownModuel("" + HomeActivity.mySharedPreferences.getString("id", ""),
                                "" + HomeActivity.mySharedPreferences.getString("name", ""), dayS, timeS));


                downvote_.setEnabled(false);
                upvote_.setEnabled(false);


                upvote_.setAlpha(0.4f);
                downvote_.setAlpha(1.0f);



                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        upvote_.setEnabled(true);
                        downvote_.setEnabled(true);
                    }
                }, 2000);
            }
        });
        description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap schedules the toggle 500 ms later. Going from off to on sets the
                // shadowOn background with white text; going from on to off restores shadowOff
                // with dark gray text.
                if (!shadowState) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            fullScreen.setBackgroundColor(context.getResources().getColor(R.color.shadowOn));
                            description.setTextColor(context.getResources().getColor(R.color.white));
                            shadowState = true;

                        }
                    }, 500);
                } else if (shadowState) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            fullScreen.setBackgroundColor(context.getResources().getColor(R.color.shadowOff));
                            description.setTextColor(context.getResources().getColor(R.color.darkGray));
                            shadowState = false;
                        }
                    }, 500);
                }
            }
        });


        showCommentsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap constructs a new CommentsDialog for the same post key and state.
                new CommentsDialog(context,postKey,state);

            }
        });


        // The photo's parent view is the one that receives the blurred backdrop.
        parent = (ViewGroup) photoView.getParent();

        // With the full photo, the spinner is hidden and a 50 by 50 pixel copy is blurred into the
        // backdrop, only on API 16 and up, where setBackground exists. With only a thumbnail, the
        // spinner runs indeterminate over it. With neither bitmap, nothing here changes the
        // layout's defaults.
        if (full != null) {
            loading.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                parent.setBackground(new BitmapDrawable(mContext.getResources(), Constants.fastblur(Bitmap.createScaledBitmap(full, 50, 50, true))));
            }
            photoView.setImageBitmap(full);
        } else {
            if (thumbNail != null) {
                loading.setIndeterminate(true);
                loading.setVisibility(View.VISIBLE);
                photoView.setImageBitmap(thumbNail);
            }
        }
        // The vote listeners end with the popup.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Single-value reads already started still complete after dismissal; only these
                // two child listeners are detached.
                referencevoteDown.removeEventListener(downVoteListener);
                referencevoteUp.removeEventListener(upVoteListener);
            }
        });
        // Shown at the centre of the anchor's window before the constructor returns.
        this.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }


    /**
     * Shows the chosen side at full alpha and dims the other to 0.4: true means an up vote and
     * false a down vote.
     */
    private void setVoted(boolean votedUp) {
        if(votedUp){
            downvote_.setAlpha(0.4f);
            upvote_.setAlpha(1f);
        }else if(!votedUp){
            downvote_.setAlpha(1f);
            upvote_.setAlpha(0.4f);
        }
    }

    private void searchVoted() {

    }

}
