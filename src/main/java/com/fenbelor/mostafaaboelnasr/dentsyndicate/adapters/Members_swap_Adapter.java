/*
 * Shows member photo cards from the static memberModels list, each loading its photo from the same
 * Storage path as MembersAdapter. A tap does something only when CheckNetworkState.isConnect
 * reports a connection. It then reads the member's record once from Realtime Database at
 * state/Members/<id>. It fills the static views of MemberPopupWindow with the record's text and
 * the card's bitmap. No popup is created here, so those static views must already refer to live
 * views when the data arrives.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.CheckNetworkState;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.MemberModel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.popups.MemberPopupWindow;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;

public class Members_swap_Adapter extends RecyclerView.Adapter<Members_swap_Adapter.ViewHolder> {

    /**
     * Static and reset by each constructor, like the list in MembersAdapter, but a separate list
     * from that one.
     */
    public static ArrayList<MemberModel> memberModels;
    Context context;
    String state;

    /**
     * state is the first path segment for both the Storage photo and the Realtime Database member
     * record.
     */
    public Members_swap_Adapter(Context context, String state) {
        memberModels = new ArrayList<>();
        this.context = context;
        this.state = state;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_swap_members, parent, false);
        return new Members_swap_Adapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        viewHolder.image.setVisibility(View.VISIBLE);
        // A reused card drops the photo of the member it showed before.
        viewHolder.bitmap = null;
        // Only the photo's bytes are fetched here; the member's text is read later, on a tap.
        FirebaseStorage.getInstance().getReference().child(state
                + "/MembersImages/"
                + memberModels.get(i).getId()
                + "/1")
                .getBytes(Long.MAX_VALUE)
                .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        // A card bound to another member since then keeps that member's photo.
                        if (viewHolder.getLayoutPosition() != i) return;
                        try {
                            viewHolder.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        } catch (OutOfMemoryError e) {

                        }
                        // A decode that fails or runs out of memory leaves bitmap null, and that
                        // null is what gets passed on.
                        try {
                            viewHolder.image.setImageBitmap(viewHolder.bitmap);
                        } catch (OutOfMemoryError e) {

                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            // Failures are ignored; bitmap stays null, and the popup later receives that null as
            // its image.
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });



        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When offline, the tap does nothing and shows no message.
                if (CheckNetworkState.isConnect(context)){
                // A single-value listener reads the record once and then detaches, so later edits
                // to the member do not reach an open popup.
                FirebaseDatabase.getInstance().getReference().child(state)
                        .child("Members")
                        .child(memberModels.get(i).getId())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // getValue returns null when no record exists at the path, for
                                // a member deleted since the list was read: nothing is shown then.
                                MemberModel memberModel = dataSnapshot.getValue(MemberModel.class);
                                if (memberModel == null) return;
                                MemberPopupWindow.memberName.setText(memberModel.getName());
                                MemberPopupWindow.memberPosition.setText(memberModel.getPosition());
                                MemberPopupWindow.memberGoals.setText(memberModel.getGoals());
                                MemberPopupWindow.memberDes.setText(memberModel.getDes());
                                // bitmap is read when the data arrives, not at the tap, so a photo
                                // that finished loading in between is included.
                                MemberPopupWindow.member_image.setImageBitmap(viewHolder.bitmap);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                                // onCancelled runs when the read is refused or fails; the user
                                // only sees this toast.
                                Toast.makeText(context, "Check internet Connection! or message support team."
                                        , Toast.LENGTH_SHORT).show();
                            }
                        });
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return memberModels.size();
    }

    /**
     * Holds only the photo view and its decoded bitmap; there are no vote buttons or animation
     * here.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        Bitmap bitmap;
        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.member_image);
        }

    }

}
