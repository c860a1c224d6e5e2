/*
 * Shows the news posts of one state in a RecyclerView. Each post is one index across a set of
 * public static parallel lists. The constructor empties those lists, each bind reads one index and
 * starts Firebase Realtime Database and Storage reads for that post's votes and image, and the
 * delete dialog removes the post remotely and from every list. The vote flags lists are written
 * back from those async reads, so the view shows local counters while vote highlights and images
 * arrive later. Holders, click listeners and callbacks all capture the position they were bound
 * with.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments.NewsFragment;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.AdminModel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.voteDownModuel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.voteUpModuel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.popups.PhotoFullPopupWindow;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.popups.PostFullPopupWindow;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Random;

public class posts_RecyclerAdapter extends RecyclerView.Adapter<posts_RecyclerAdapter.ViewHolder> {

    /**
     * Index i of every list here describes the same post, and getItemCount uses postIDS, so every
     * other list must be at least as long as postIDS or binding throws IndexOutOfBoundsException.
     */
    public static ArrayList<String> postIDS, userIds, postNames, texts, post_date, post_hour, image, postUserNames;
    public static ArrayList<Integer> commentsCounter, upVotesCounter, downVotesCounter;
    public static ArrayList<Boolean> voteUp, voteDown;
    public static int loaded;
    public static int load_for = 10;
    /**
     * Starts below the first index so the row at position 0 animates on its first bind.
     */
    int lastPosition = -1;

    /**
     * Used both as the root child in the database and as the folder prefix in Storage, and picks
     * the card's profile drawable.
     */
    String state;
    Context context;

    SharedPreferences mySharedPreferences;
    DatabaseReference referenceComment, referencevoteUp, referencevoteDown;
    Activity activity;


    /**
     * The static lists are replaced, not cleared in place, so creating a second adapter empties
     * the data any earlier adapter still shows through these same fields.
     */
    public posts_RecyclerAdapter(Activity activity, Context context, String state) {
        mySharedPreferences = context.getSharedPreferences("MY_SHARED_Preferences", Context.MODE_PRIVATE);
        this.state = state;
        postIDS = new ArrayList<>();
        userIds = new ArrayList<>();
        postNames = new ArrayList<>();
        postUserNames = new ArrayList<>();
        texts = new ArrayList<>();
        post_date = new ArrayList<>();
        post_hour = new ArrayList<>();
        commentsCounter = new ArrayList<>();
        upVotesCounter = new ArrayList<>();
        downVotesCounter = new ArrayList<>();
        voteUp = new ArrayList<>();
        voteDown = new ArrayList<>();
        image = new ArrayList<>();

        this.context = context;
    }

    /**
     * Builds the confirm dialog for deleting the post at position; the position is fixed when the
     * dialog is built, not when Delete is pressed.
     */
    private AlertDialog AskOption(final int position) {
        AlertDialog myQuittingDialogBox = new AlertDialog.Builder(context)
                //set message, title, and icon

                .setTitle("Delete")
                .setMessage("Do you want to Delete")
                .setIcon(R.drawable.ic_delete_forever_black_24dp)

                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // only admins of the current state may delete
                        try {

                            // The admin check reads the whole admins node once on each Delete
                            // press instead of trusting the cached HomeActivity.admin flag.
                            FirebaseDatabase.getInstance().getReference().child("admins").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                                        AdminModel adminModel = snap.getValue(AdminModel.class);
                                        // With no id stored the default is the empty string, so
                                        // the delete runs only if some admin record has an empty
                                        // user_id.
                                        if (mySharedPreferences.getString("id", "").equals(adminModel.getUser_id())) {
                                            // The shared flag is set as soon as the id matches,
                                            // even if the state check below then fails.
                                            HomeActivity.admin = true;
                                            // Compares the home screen's state with the stored
                                            // state, while the removal below targets this
                                            // adapter's own state node.
                                            if (HomeActivity.admin && HomeActivity.state.equals(mySharedPreferences.getString("state", ""))) {


                                                // The removal is fired without waiting for its
                                                // result, so the local lists below change even if
                                                // the database write later fails.
                                                FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postIDS.get(position)).removeValue();

                                                // The path matches the one read in initDataActions.
                                                // Posts with no image file reach onFailure, which
                                                // only logs, so the post is still removed locally.
                                                FirebaseStorage.getInstance().getReference().child(state + "/NewsImages/" + postIDS.get(position) + "/1").delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        // File deleted successfully
                                                        Log.d("DELETE POST", "onSuccess: deleted file");
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception exception) {
                                                        // Uh-oh, an error occurred!
                                                        Log.d("DELETE POST", "onFailure: did not delete file");
                                                    }
                                                });

                                                // Removes the same index from every parallel list so
                                                // they stay aligned.
                                                postIDS.remove(position);
                                                userIds.remove(position);
                                                postNames.remove(position);

                                                texts.remove(position);
                                                post_date.remove(position);
                                                post_hour.remove(position);

                                                commentsCounter.remove(position);
                                                upVotesCounter.remove(position);
                                                downVotesCounter.remove(position);
                                                image.remove(position);
                                                postUserNames.remove(position);
                                                voteUp.remove(position);
                                                voteDown.remove(position);

                                                // notifyDataSetChanged rebinds every row, so rows
                                                // after the removed one get fresh listeners that
                                                // capture their new, shifted positions.
                                                NewsFragment.adapter.notifyItemRemoved(position);
                                                NewsFragment.adapter.notifyDataSetChanged();


                                                dialog.dismiss();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    // A cancelled admin read leaves the post and the lists
                                    // untouched.
                                    Toast.makeText(context, "Check internet Connection! or message support team." , Toast.LENGTH_SHORT).show();

                                }
                            });
                        } catch (Exception e) {
                            // Catches only exceptions thrown while registering the listener.
                            // Anything thrown later inside onDataChange runs on a callback and is
                            // not caught here.
                            Toast.makeText(context, "Check if admin" , Toast.LENGTH_SHORT).show();
                        }
                    }

                })



                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel closes the dialog without any database access.
                        dialog.dismiss();

                    }

                })

                .create();

        return myQuittingDialogBox;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_post, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        initDataActions(viewHolder, i);

    }

    @Override
    public int getItemCount() {
        // The row count comes from postIDS alone, which is why the lists have to stay the same
        // length.
        return postIDS.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        TextView postTextView, username, date, usernameTextView, comments, upvotes, downvotes, votes;
        ImageView postImage, upvote, downvote, deleteNewsButton;
        RelativeLayout showCommentsRelativeLayout, post_contentRelativeLayout, postImageBorder;
        LinearLayout load_moreLinearLayout;
        ProgressBar image_progress;
        /**
         * Holds the image last decoded for this holder and is handed to the photo popup when the
         * image is clicked.
         */
        Bitmap bitmap;
        View vote_down_rate, vote_up_rate;
        CircleImageView profile_image_at_problemCard;
        int vote_up_rate_int, vote_down_rate_int;

        public ViewHolder(View itemView) {
            super(itemView);

            votes = itemView.findViewById(R.id.votes);
            username = itemView.findViewById(R.id.username);
            vote_up_rate = itemView.findViewById(R.id.vote_up_rate);
            vote_down_rate = itemView.findViewById(R.id.vote_down_rate);

            postTextView = itemView.findViewById(R.id.postTextView);
            date = itemView.findViewById(R.id.post_time);
            usernameTextView = itemView.findViewById(R.id.usernameTextView);
            comments = itemView.findViewById(R.id.comments);
            postImage = itemView.findViewById(R.id.postImage);

            profile_image_at_problemCard = itemView.findViewById(R.id.profile_image_at_problemCard);


            showCommentsRelativeLayout = itemView.findViewById(R.id.showCommentsRelativeLayout);

            upvote = itemView.findViewById(R.id.upvote);
            downvote = itemView.findViewById(R.id.downvote);
            upvotes = itemView.findViewById(R.id.upvotes);
            downvotes = itemView.findViewById(R.id.downvotes);
            postImageBorder = itemView.findViewById(R.id.postImageBorder);
            load_moreLinearLayout = itemView.findViewById(R.id.load_moreLinearLayout);
            deleteNewsButton = itemView.findViewById(R.id.deleteNewsButton);
            post_contentRelativeLayout = itemView.findViewById(R.id.post_contentRelativeLayout);

            // Visibility is decided once, when the holder is created, so a change of admin or
            // state later only shows on newly created holders.
            if (HomeActivity.admin && HomeActivity.state.equals(mySharedPreferences.getString("state", ""))) {
                deleteNewsButton.setVisibility(View.VISIBLE);
            } else {
                deleteNewsButton.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Binds one row and starts several Firebase reads; their callbacks run later and write by
     * position, which may point at another post if the list changed; a holder reused by then is
     * left as its new post has it.
     */
    private void initDataActions(final ViewHolder viewHolder, final int position) {

        // The "" + concatenation turns a null entry into the text "null" instead of throwing.
        viewHolder.postTextView.setText("" + texts.get(position));
        viewHolder.username.setText("" + postUserNames.get(position));
        viewHolder.usernameTextView.setText("" + postNames.get(position));
        viewHolder.upvotes.setText(String.valueOf(upVotesCounter.get(position)));
        viewHolder.downvotes.setText(String.valueOf(downVotesCounter.get(position)));
        // The badge shows the sum of both counters, for example 3 up and 2 down gives "5".
        viewHolder.votes.setText("" + (upVotesCounter.get(position) + downVotesCounter.get(position)));
        viewHolder.comments.setText(String.valueOf(commentsCounter.get(position)));
        viewHolder.date.setText(post_date.get(position) + " at " + post_hour.get(position));
        // The bar split uses only the local counters, so it is drawn immediately without waiting
        // for the reads below.
        updateVoteView(viewHolder,position);



        //--------------------------------------------------------------------------------------------

        referenceComment = FirebaseDatabase.getInstance().getReference().child(state).child("News").
                child("" + postIDS.get(position)).child("Comments").push();
        // These fields are overwritten on every bind and are used right away, so each row's reads
        // go to its own post's nodes.
        referencevoteUp = FirebaseDatabase.getInstance().getReference().child(state).child("News").
                child("" + postIDS.get(position)).child("upVote");
        referencevoteDown = FirebaseDatabase.getInstance().getReference().child(state).child("News").
                child("" + postIDS.get(position)).child("downVote");

        // Draws the arrows from the flags already known for this index, before the async reads can
        // update them.
        setVoted(viewHolder,position);

        referencevoteDown.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Scans every down vote of the post and matches the stored user_id field against
                // this device's stored id.
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    voteDownModuel vote = snapshot.getValue(voteDownModuel.class);
                    if (vote.getUser_id().equals("" + mySharedPreferences.getString("id", ""))) {
                        voteDown.set(position, true);
                        // The flag is always stored, but the arrows are redrawn only if the holder
                        // still sits at the position it was bound with.
                        if (viewHolder.getLayoutPosition() == position) setVoted(viewHolder, position);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        referencevoteUp.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    voteUpModuel vote = snapshot.getValue(voteUpModuel.class);
                    if (vote.getUser_id().equals("" + mySharedPreferences.getString("id", ""))) {
                        // Same rule as for down votes: the flag is stored for the index and the
                        // view is refreshed only while the holder still shows that position.
                        voteUp.set(position, true);
                        if (viewHolder.getLayoutPosition() == position) setVoted(viewHolder, position);

                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // "0" hides the coloured frame and "1" shows it. Any other value leaves the frame as a
        // reused holder last had it.
        if (image.get(position).equals("0")) {
            viewHolder.postImageBorder.setVisibility(View.GONE);
        } else if (image.get(position).equals("1")) {
            viewHolder.postImageBorder.setVisibility(View.VISIBLE);
            Random rnd = new Random();
            // Each channel is in 0..199, so the frame stays away from full white, and it gets a
            // new colour on every rebind.
            int color = Color.argb(255, rnd.nextInt(200), rnd.nextInt(200), rnd.nextInt(200));
            viewHolder.postImageBorder.setBackgroundColor(color);
        }


        // A single read returns a snapshot even when the key does not exist, so the flag is set
        // only when a vote is stored there; the catch only covers a list shorter than position.
        referencevoteDown.child("" + HomeActivity.mySharedPreferences.getString("id", "")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    // Only the flag is set here and no arrows are redrawn, so this result shows on
                    // the next bind of the row.
                    if (dataSnapshot.getValue() != null)
                        voteDown.set(position, true);
                }catch (IndexOutOfBoundsException e){}


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        referencevoteUp.child("" + HomeActivity.mySharedPreferences.getString("id", "")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    if (dataSnapshot.getValue() != null)
                        voteUp.set(position, true);
                }catch (IndexOutOfBoundsException e){}
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        // The image view is shown before the download, so a reused holder keeps its old bitmap
        // until the new bytes arrive or the post is rebound.
        viewHolder.postImage.setVisibility(View.VISIBLE);

        // Long.MAX_VALUE puts no size limit on the download, so the whole file is loaded into
        // memory before decoding.
        storageRef.child( state + "/NewsImages/" + postIDS.get(position) + "/1").getBytes(Long.MAX_VALUE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // A holder bound to another post since then keeps that post's image.
                if (viewHolder.getLayoutPosition() != position) return;
                // Use the bytes to display the image
                try {
                    // If decoding fails, bitmap is emptied, so no earlier post's image stays in
                    // this holder.
                    viewHolder.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                } catch(OutOfMemoryError e2) {
                    viewHolder.bitmap = null;
                }

                try {
                    // If decoding failed, bitmap is null here and the view is cleared.
                    viewHolder.postImage.setImageBitmap(viewHolder.bitmap);
                } catch(OutOfMemoryError e2) {
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            // On failure nothing in the row changes, including any earlier image in a reused
            // holder.
            @Override
            public void onFailure(@NonNull Exception e) {

            }
        });

        // Only these two state names have a drawable; for any other state the view keeps whatever
        // image it already had.
        if(state.equals("Menoufia")){
            viewHolder.profile_image_at_problemCard.setImageDrawable(context.getResources().getDrawable(R.drawable.menofia));
        }else if(state.equals("Qalyubia")){
            viewHolder.profile_image_at_problemCard.setImageDrawable(context.getResources().getDrawable(R.drawable.qalyubia));
        }


        viewHolder.postImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bitmap is read when the image is clicked, so before the download finishes
                // the popup receives null.
                new PhotoFullPopupWindow(context, R.layout.popup_photo_full, viewHolder.postImage, "" + state, "" + postIDS.get(position), "" + texts.get(position), viewHolder.bitmap, null);
            }
        });

        viewHolder.showCommentsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The index passed is the one captured at bind time, not looked up again at click
                // time.
                new PostFullPopupWindow(context, R.layout.popup_photo_full, viewHolder.postImage, "" + postIDS.get(position), "" + state, "" + image.get(position), position);
            }
        });

        viewHolder.post_contentRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same popup as the comments area, so tapping the post body also opens the full
                // post.
                new PostFullPopupWindow(context, R.layout.popup_photo_full, viewHolder.postImage, "" + postIDS.get(position), "" + state, "" + image.get(position), position);
            }
        });

        viewHolder.deleteNewsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is built on each click, tied to the position this row was bound
                // with.
                AskOption(position).show();
            }
        });

        //------------------------ Animation Code

        if (position > lastPosition) {
            // If the bound view wasn't previously displayed on screen, it's animated
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
            viewHolder.itemView.startAnimation(animation);
            // lastPosition only grows, so a row animates only the first time the list reaches a
            // new, higher index. After binding 0..5, rebinding 3 while scrolling back up does not
            // animate.
            lastPosition = position;
        }
    }

    private void setVoted(ViewHolder viewHolder, int position) {
        // Up wins when both flags are set; when neither is set both go back to full.
        if(voteUp.get(position)) {
            // The arrow for the user's own vote is dimmed to 40% while the other stays fully
            // opaque.
            viewHolder.downvote.setAlpha(1f);
            viewHolder.upvote.setAlpha(0.40f);
        }else if (voteDown.get(position)){
            viewHolder.downvote.setAlpha(0.40f);
            viewHolder.upvote.setAlpha(1f);
        }else {
            viewHolder.downvote.setAlpha(1f);
            viewHolder.upvote.setAlpha(1f);
        }

    }

    private void updateVoteView(ViewHolder viewHolder ,int position) {
        // Zero or equal counts split the bar evenly, and a zero on one side gives the other side
        // the whole bar.
        if(upVotesCounter.get(position)==0&&downVotesCounter.get(position)==0) {
            setWeightToView(viewHolder , 50,50);
            return;
        }else if(upVotesCounter.get(position)==downVotesCounter.get(position)) {
            setWeightToView(viewHolder , 50,50);
            return;
        }else if(upVotesCounter.get(position)==0&&downVotesCounter.get(position)!=0) {
            setWeightToView(viewHolder , 0,100);
            return;
        }else if(upVotesCounter.get(position)!=0&&downVotesCounter.get(position)==0) {
            setWeightToView(viewHolder , 100,0);
            return;
        }else {
            // The share is truncated, not rounded. For 1 up and 2 down, 1/3*100 = 33.3 becomes 33,
            // so the weights are 33 and 67.
            int up = (int) ((float) upVotesCounter.get(position) / (upVotesCounter.get(position) + downVotesCounter.get(position)) * 100f);
            setWeightToView(viewHolder , up,100-up);
        }
    }

    /**
     * up is the weight of the up bar and down of the down bar.
     */
    private void setWeightToView(ViewHolder viewHolder, int up, int down) {
        // Both casts require the rate bars to sit directly in a LinearLayout, otherwise
        // ClassCastException is thrown.
        LinearLayout.LayoutParams downParam = (LinearLayout.LayoutParams) viewHolder.vote_down_rate.getLayoutParams();
        LinearLayout.LayoutParams upParam = (LinearLayout.LayoutParams) viewHolder.vote_up_rate.getLayoutParams();
        downParam.weight= down;
        // Setting the params again asks the views to re-lay out with the new weights.
        viewHolder.vote_down_rate.setLayoutParams(downParam);
        upParam.weight= up;
        viewHolder.vote_up_rate.setLayoutParams(upParam);
    }
}
