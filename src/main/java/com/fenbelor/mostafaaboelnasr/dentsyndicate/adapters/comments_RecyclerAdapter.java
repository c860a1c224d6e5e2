/*
 * Shows the comments of one post. Each comment is stored across six parallel lists that share the
 * same index. The lists are public and static, so every instance and any other class see the same
 * data, and each new adapter replaces them with empty lists. Binding a row sets its texts and
 * starts a download of the commenter's profile image. The callback ignores the result if the
 * holder has moved to another row. Deleting a comment removes it from the database and from all
 * six lists at once, then refreshes the adapters held by the comment dialog and both popups.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.dialogs.CommentsDialog;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.popups.PhotoFullPopupWindow;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.popups.PostFullPopupWindow;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;

public class comments_RecyclerAdapter extends RecyclerView.Adapter<comments_RecyclerAdapter.ViewHolder> {

    /**
     * The six lists must stay the same length and in the same order. The entry at index i of each
     * list describes the same comment.
     */
    public static ArrayList<String> commentTexts;
    public static ArrayList<String> commentIDS;
    public static ArrayList<String> userNames;
    public static ArrayList<String> userIDS;
    public static ArrayList<String> commentDate;
    public static ArrayList<String> commentHour;


    Context context;
    String postID;
    String state;
    SharedPreferences mySharedPreferences;



    /**
     * Creating an adapter clears the shared lists for every other holder of them, because it
     * assigns new empty lists.
     */
    public comments_RecyclerAdapter(Context context, String postID, String state) {
        mySharedPreferences = context.getSharedPreferences("MY_SHARED_Preferences", Context.MODE_PRIVATE);
        commentIDS = new ArrayList<>();
        userNames = new ArrayList<>();
        userIDS = new ArrayList<>();
        commentTexts = new ArrayList<>();
        commentDate = new ArrayList<>();
        commentHour = new ArrayList<>();
        this.context = context;
        this.postID = postID;
        this.state = state;
    }

    /**
     * Always -1. No code in this class reads or changes it.
     */
    int lastPosition = -1;

    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView user_name_TextViewCard,textComment_TextViewCard,dateComment_TextViewCard;
        public ImageView comment_profile_image_at_problemCard,deleteCommentButton;

        public ViewHolder(View v) {
            super(v);
            user_name_TextViewCard = (TextView) v.findViewById(R.id.user_name_TextViewCard);
            dateComment_TextViewCard = (TextView) v.findViewById(R.id.dateComment_TextViewCard);
            textComment_TextViewCard = (TextView) v.findViewById(R.id.textComment_TextViewCard);
            comment_profile_image_at_problemCard = (ImageView) v.findViewById(R.id.comment_profile_image_at_problemCard);
            deleteCommentButton = (ImageView) v.findViewById(R.id.deleteCommentButton);
         }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_comment, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

            holder.user_name_TextViewCard.setText(userNames.get(position));
        holder.textComment_TextViewCard.setText(commentTexts.get(position));
        holder.dateComment_TextViewCard.setText(""+commentDate.get(position)+ " at "+commentHour.get(position));
        // The delete button shows only on comments whose user id equals the "id" in shared
        // preferences. With no stored id, the comparison is against "".
        if (userIDS.get(position).equals(""+mySharedPreferences.getString("id",""))){
            holder.deleteCommentButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteCommentButton.setVisibility(View.GONE);
        }
        // Sets the state drawable first. It stays as the image if the download fails.
        if (state.equals("Menoufia")) {
            holder.comment_profile_image_at_problemCard.setImageDrawable(context.getResources().getDrawable(R.drawable.menofia));
        } else if (state.equals("Qalyubia")) {
            holder.comment_profile_image_at_problemCard.setImageDrawable(context.getResources().getDrawable(R.drawable.qalyubia));
        }

        // Profile images are keyed by user id. A holder rebound to another comment by the time the
        // image arrives does not take it.
        StorageReference storageReference = FirebaseStorage.getInstance().getReference().child("profileImages/"+userIDS.get(position));
        storageReference.getBytes(Long.MAX_VALUE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                // Drops the image if the holder now shows another row. Otherwise a late download
                // would put one user's picture on another user's comment.
                if (holder.getLayoutPosition() != position) return;

                try {
                    holder.comment_profile_image_at_problemCard.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                } catch (OutOfMemoryError e) {
                    // If decoding runs out of memory, a warning icon is shown in place of the
                    // profile image.
                    holder.comment_profile_image_at_problemCard.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_warning_black_24dp));
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });

        holder.deleteCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog deletes by the position captured when this row was bound.
                AskOption(position).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from commentIDS alone, so the other five lists must be at least as long
        // for onBindViewHolder to index them.
        return commentIDS.size();
    }

    private AlertDialog AskOption(final int position)
    {
        AlertDialog myQuittingDialogBox =new AlertDialog.Builder(context)
                //set message, title, and icon
                .setTitle("Delete")
                .setMessage("Do you want to Delete")
                .setIcon(R.drawable.ic_delete_forever_black_24dp)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {

                        // Deletes the remote comment first, reading its id before the lists are
                        // shortened. The six removals that follow then keep the lists aligned.
                        FirebaseDatabase.getInstance().getReference().child(state).child("News").child(postID).child("Comments").child(commentIDS.get(position)).removeValue();
                        commentIDS.remove(position);
                        userNames.remove(position);
                        userIDS.remove(position);
                        commentTexts.remove(position);
                        commentDate.remove(position);
                        commentHour.remove(position);

                        // Each adapter is reached through a static field of another class. If that
                        // field is null, the NullPointerException is caught and the next adapter
                        // is still tried.
                        try {
                            CommentsDialog.adapter.notifyItemRemoved(position);
                            CommentsDialog.adapter.notifyDataSetChanged();
                        } catch (NullPointerException e) {
                        }
                        try {
                            PhotoFullPopupWindow.adapter.notifyItemRemoved(position);
                            PhotoFullPopupWindow.adapter.notifyDataSetChanged();
                        } catch (NullPointerException e) {
                        }

                        try {
                            PostFullPopupWindow.adapter .notifyItemRemoved(position);
                            PostFullPopupWindow.adapter .notifyDataSetChanged();

                        } catch (NullPointerException e) {
                        }
                        // Waits 500 ms before closing the dialog. The Handler is created on the
                        // thread running the click, the UI thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 500);

                    }
                })



                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        // Cancelling changes nothing. It only closes the dialog after the same 500
                        // ms delay.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 500);
                    }

                })
                .create();
        return myQuittingDialogBox;

    }

}
