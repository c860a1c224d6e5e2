/*
 * Shows a paged feed of news posts for one state as a RecyclerView list: each post is a card, and
 * a single footer row holds a loading spinner. Posts come from the InfiniteFireArray passed in.
 * Each time a footer holder is created, it registers the array's change listener, which turns
 * array events into adapter notifications. Binding a card starts two separate requests: a one-time
 * database read for the vote and comment counts, and a Storage download of the post image. Both
 * callbacks check the holder's position first, so results that arrive late are dropped. Delete
 * shows a confirmation dialog and then removes the post node from the database.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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

import com.bumptech.glide.Glide;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.postModuel;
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
import com.marcorei.infinitefire.InfiniteFireArray;
import com.marcorei.infinitefire.InfiniteFireRecyclerViewAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Random;

/**
 * The adapter reads the array only through snapshots.getItem(position - indexOffset), where
 * indexOffset comes from the base class. The footer occupies the last adapter position.
 */
public class NewsRecyclerAdapter extends InfiniteFireRecyclerViewAdapter<postModuel> {
    public static final int VIEW_TYPE_CONTENT = 1;
    public static final int VIEW_TYPE_FOOTER = 2;
    /**
     * The highest adapter position that has played the entry animation. Starting at -1 lets row 0
     * animate on its first bind.
     */
    int lastPosition = -1;
    /**
     * Whether the footer shows its progress bar. Change it through setLoadingMore so the footer
     * row is redrawn.
     */
    private boolean loadingMore = false;
    private Context context;
    /**
     * The database root child and Storage folder that every read, download and delete uses. It
     * also picks the profile drawable.
     */
    String state;
    SharedPreferences mySharedPreferences;

    DatabaseReference referencevoteDown;
    DatabaseReference referencevoteUp;
    DatabaseReference referenceComment;
    public NewsRecyclerAdapter(InfiniteFireArray snapshots, Context context, String state) {
        // no header rows, one footer row
        super(snapshots, 0, 1);
        this.context = context;
        this.state = state;
        mySharedPreferences = context.getSharedPreferences("MY_SHARED_Preferences", Context.MODE_PRIVATE);

    }

    /**
     * Detaches the change listener and drops the array. After this, snapshots is null, so the
     * adapter must not bind rows again.
     */
    public void clear() {
        snapshots.setOnChangedListener(null);
        snapshots = null;
    }


    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void setLoadingMore(boolean loading) {
        // Returns early when the flag is unchanged, which avoids redrawing the footer for nothing.
        if (loading == isLoadingMore()) {
            return;
        }

        loadingMore = loading;
        // Redraws only the last row, the footer. onBindViewHolder then shows or hides the spinner
        // from the new flag.
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer, whatever the array holds. Every earlier position
        // is a post card.
        if (position == getItemCount() - 1) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_CONTENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {

            case VIEW_TYPE_CONTENT:
                View view = inflater.inflate(R.layout.card_post, parent, false);
                viewHolder = new MyHolder(view);
                break;

            case VIEW_TYPE_FOOTER:
                View progressBar = inflater.inflate(R.layout.list_item_loading, parent, false);
                viewHolder = new LoadingHolder(progressBar);
                break;

            default:
                throw new IllegalArgumentException("Unknown type");
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The view type is recomputed from the position rather than read from the holder. This
        // works because getItemViewType depends on the position alone.
        switch (getItemViewType(position)) {

            case VIEW_TYPE_CONTENT:
                init(viewHolder, position);
                break;

            case VIEW_TYPE_FOOTER:
                ((LoadingHolder) viewHolder).progressBar.setVisibility(isLoadingMore() ? View.VISIBLE : View.GONE);
                break;

            default:
                throw new IllegalArgumentException("Unknown type");
        }
    }

    private void init(RecyclerView.ViewHolder viewHolder, final int position) {
        final postModuel model = snapshots.getItem(position - indexOffset).getValue();
        final MyHolder holder = (MyHolder) viewHolder;
        // Animates a row only the first time the list scrolls past it. For example, with
        // lastPosition at 4, rebinding row 2 plays nothing, while row 5 animates and sets
        // lastPosition to 5.
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
            holder.itemView.startAnimation(animation);
            lastPosition = position;
        }


        // Other state values leave the profile image as it was inflated or last set on this
        // recycled holder.
        if (state.equals("Menoufia")) {
            holder.profile_image_at_problemCard.setImageDrawable(context.getResources().getDrawable(R.drawable.menofia));
        } else if (state.equals("Qalyubia")) {
            holder.profile_image_at_problemCard.setImageDrawable(context.getResources().getDrawable(R.drawable.qalyubia));
        }

        // Concatenating with "" turns a null field into the text "null" instead of throwing.
        holder.postTextView.setText("" + model.getText());
        holder.username.setText("" + model.getPostUserName());
        holder.usernameTextView.setText("" + model.getPostName());
        holder.date.setText("" + model.getDate()+ " at "+model.getHour());
        // The delete button appears only on posts whose userId equals the "id" stored in shared
        // preferences. If no id is stored, the comparison is against "".
        if (model.getUserId().equals(""+mySharedPreferences.getString("id",""))){
            holder.deleteNewsButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteNewsButton.setVisibility(View.GONE);
        }

        // This is a one-shot read of the post node, so the counts do not update live. The callback
        // may arrive after the holder has been recycled for another post; its counts are then
        // dropped.
        FirebaseDatabase.getInstance().getReference().child(state).child("News").child(model.getPostID()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getLayoutPosition differs from the captured position once the holder shows
                // another row, so stale counts are not written over it.
                if (holder.getLayoutPosition() != position) return;

                int upVotes = (int) dataSnapshot.child("upVote").getChildrenCount();
                int downVotes = (int) dataSnapshot.child("downVote").getChildrenCount();
                int comments = (int) dataSnapshot.child("Comments").getChildrenCount();


                // The votes text is the sum of both vote children. For example, 3 upVote entries
                // and 1 downVote entry show "4".
                holder.votes.setText("" + (upVotes + downVotes));
                holder.comments.setText("" + (comments));


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Image "0" hides the border and "1" shows it. Any other value leaves the border's
        // visibility as the recycled holder had it.
        if (model.getImage().equals("0")) {
            holder.postImageBorder.setVisibility(View.GONE);
        } else if (model.getImage().equals("1")) {
            holder.postImageBorder.setVisibility(View.VISIBLE);
            Random rnd = new Random();
            // Each channel is drawn from 0 to 199, so the border color is opaque and never near
            // white. A new color is picked on every bind.
            int color = Color.argb(255, rnd.nextInt(200), rnd.nextInt(200), rnd.nextInt(200));
            holder.postImageBorder.setBackgroundColor(color);
        }

        // Post images are stored under state/NewsImages/postID/1.
        StorageReference storageReference = FirebaseStorage.getInstance().getReference().child(state + "/NewsImages/" + model.getPostID() + "/1");

        // Long.MAX_VALUE sets no size limit, so the whole file is loaded into memory as bytes. On
        // failure nothing happens, and postImage keeps whatever it showed before.
        storageReference.getBytes(Long.MAX_VALUE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // A holder bound to another post since then keeps that post's image.
                if (holder.getLayoutPosition() != position) return;

                {
                    try {
                        // If Glide runs out of memory, the error is caught and the image is left
                        // unchanged.
                        Glide.with(context).load(bytes).into(holder.postImage);
                    } catch (OutOfMemoryError e) {
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });


        holder.showCommentsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the full post with its comments. It passes the position captured at bind
                // time.
                new PostFullPopupWindow(context, R.layout.popup_photo_full, holder.postImage, "" + model.getPostID(), "" + state, "" + model.getImage(), position);

            }
        });

        holder.postImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PhotoFullPopupWindow(context, R.layout.popup_photo_full, holder.postImage, "" + state, "" + model.getPostID(), "" + model.getText(), holder.bitmap, null);
            }
        });
        holder.deleteNewsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post is not removed from the list here. The row goes away only if the array
                // reports the removal to its change listener.
                AskOption(model.getPostID()).show();
            }
        });

    }

    private void setVoted(posts_RecyclerAdapter.ViewHolder viewHolder, final int position) {
    }

    private void updateVoteView(posts_RecyclerAdapter.ViewHolder viewHolder, int position) {
    }

    /**
     * Sets the layout weights of the two rate bars so they share their parent's space in
     * proportion. For example, up 3 and down 1 gives the up bar three quarters of the space.
     */
    private void setWeightToView(final posts_RecyclerAdapter.ViewHolder viewHolder, final int up, final int down) {
        LinearLayout.LayoutParams downParam = (LinearLayout.LayoutParams) viewHolder.vote_down_rate.getLayoutParams();
        LinearLayout.LayoutParams upParam = (LinearLayout.LayoutParams) viewHolder.vote_up_rate.getLayoutParams();

        downParam.weight = down;
        viewHolder.vote_down_rate.setLayoutParams(downParam);
        upParam.weight = up;
        viewHolder.vote_up_rate.setLayoutParams(upParam);


    }


    /**
     * Looks up every card view once, when the holder is created, so binding only sets values.
     */
    class MyHolder extends RecyclerView.ViewHolder {
        TextView postTextView, votes, username, date, usernameTextView, comments, downvotes, upvotes;
        ImageView postImage, upvote, downvote,deleteNewsButton;
        CircleImageView profile_image_at_problemCard;
        View vote_up_rate, vote_down_rate;
        RelativeLayout showCommentsRelativeLayout, postImageBorder;
        Bitmap bitmap;
        ProgressBar image_progress;
        LinearLayout load_moreLinearLayout;

        public MyHolder(final View itemView) {
            super(itemView);
            postTextView = (TextView) itemView.findViewById(R.id.postTextView);
            votes = (TextView) itemView.findViewById(R.id.votes);
            username = (TextView) itemView.findViewById(R.id.username);
            vote_up_rate = itemView.findViewById(R.id.vote_up_rate);
            vote_down_rate = itemView.findViewById(R.id.vote_down_rate);
            date = (TextView) itemView.findViewById(R.id.post_time);
            usernameTextView = (TextView) itemView.findViewById(R.id.usernameTextView);
            comments = (TextView) itemView.findViewById(R.id.comments);
            postImage = (ImageView) itemView.findViewById(R.id.postImage);
            profile_image_at_problemCard = (CircleImageView) itemView.findViewById(R.id.profile_image_at_problemCard);
            showCommentsRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.showCommentsRelativeLayout);
            upvote = (ImageView) itemView.findViewById(R.id.upvote);
            downvote = (ImageView) itemView.findViewById(R.id.downvote);
            upvotes = (TextView) itemView.findViewById(R.id.upvotes);
            downvotes = (TextView) itemView.findViewById(R.id.downvotes);
            postImageBorder = (RelativeLayout) itemView.findViewById(R.id.postImageBorder);
            load_moreLinearLayout = (LinearLayout) itemView.findViewById(R.id.load_moreLinearLayout);
            deleteNewsButton = (ImageView) itemView.findViewById(R.id.deleteNewsButton);


        }
    }

    /**
     * Footer holder. Its constructor also connects the array to this adapter. Change events
     * therefore reach the adapter only once a footer holder has been created.
     */
    public class LoadingHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            // mySharedPreferences is also assigned in the constructor, so content rows bound
            // before any footer holder exists find it.
            mySharedPreferences = context.getSharedPreferences("MY_SHARED_Preferences", Context.MODE_PRIVATE);
            // Each array event index is shifted by indexOffset into an adapter position before
            // notifying, so the footer is never counted as a post.
            snapshots.setOnChangedListener(new InfiniteFireArray.OnChangedListener() {
                @Override
                public void onChanged(EventType type, int index, int oldIndex) {
                    switch (type) {
                        case Added:
                            NewsRecyclerAdapter.this.notifyItemInserted(index + indexOffset);
                            break;
                        case Changed:
                            NewsRecyclerAdapter.this.notifyItemChanged(index + indexOffset);
                            break;
                        case Removed:
                            NewsRecyclerAdapter.this.notifyItemRemoved(index + indexOffset);
                            break;
                        case Moved:
                            // A move needs both the old and new array indices, and both are
                            // shifted the same way.
                            NewsRecyclerAdapter.this.notifyItemMoved(oldIndex + indexOffset, index + indexOffset);
                            break;
                        case Reset:
                            // A reset refreshes every row, the footer included.
                            NewsRecyclerAdapter.this.notifyDataSetChanged();

                            break;
                        default:
                            throw new IllegalStateException("Incomplete case statement");

                    }
                }
            });
        }
    }



    /**
     * Builds the delete confirmation for one post id. The caller must call show().
     */
    private AlertDialog AskOption(final String id)
    {
        AlertDialog myQuittingDialogBox =new AlertDialog.Builder(context)
                //set message, title, and icon
                .setTitle("Delete")
                .setMessage("Do you want to Delete")
                .setIcon(R.drawable.ic_delete_forever_black_24dp)

                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Removes the whole post node under state/News, including its upVote,
                        // downVote and Comments children.
                        FirebaseDatabase.getInstance().getReference().child(state).child("News").child(id).removeValue();
                    dialog.dismiss();
                    }

                })



                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })
                .create();
        return myQuittingDialogBox;

    }


}
