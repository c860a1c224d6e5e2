/*
 * Builds and immediately shows a full-screen popup describing one member, with a horizontal
 * carousel of all members below it. The constructor inflates popup_member, stores its text, image
 * and list views in public static fields, then starts two single Firebase reads. One, under
 * state/Members/memberID, fills the detail texts; the other, under HomeActivity.state/Members,
 * fills the carousel's shared list. Both callbacks check that their popup is still the current one
 * before touching the static views. The photo arguments set the avatar and, for the full photo, a
 * blurred backdrop.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.popups;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.CenterZoomLayoutManager;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.CheckNetworkState;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.Constants;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.adapters.Members_swap_Adapter;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.MemberModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MemberPopupWindow extends PopupWindow {
    Context context;
    View view;
    Activity activity;

    /**
     * These views are static, so each new popup replaces them; an older popup's pending callbacks
     * check that it is still the one showing, or that its list is still the shared one.
     */
    public static CircleImageView member_image;
    public static TextView memberPosition, memberName, memberDes, memberGoals;

    public static RecyclerView recyclerView;
    public static Members_swap_Adapter adapter;
    public static LinearLayoutManager layoutManager;

    ViewGroup parent;

    /**
     * The state argument picks the root node for the detail read, while the adapter and the
     * carousel read use HomeActivity.state. memberID must be a child key under Members. The popup
     * is shown before the constructor returns, so callers only construct it.
     */
    public MemberPopupWindow(Context mContext, final int layout, final View anchor, String state, final String memberID, Bitmap photoThumbnail, Bitmap photoFull) {
        // Inflated with no parent and given MATCH_PARENT in both directions, so the popup covers
        // the whole window.
        super((((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_member, null)), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.MyAnimation_Window);
        // A background drawable is set so that touches outside the popup can dismiss it on older
        // platform versions; the transparent colour keeps it invisible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setElevation(5.0f);
        }
        this.context = mContext;

        this.view = this.getContentView();
        final ImageButton ib_close = (ImageButton) view.findViewById(R.id.ib_close);


        memberPosition = (TextView) this.view.findViewById(R.id.memberPosition);
        memberName = (TextView) this.view.findViewById(R.id.memberName);
        memberDes = (TextView) this.view.findViewById(R.id.memberDes);
        memberGoals = (TextView) this.view.findViewById(R.id.memberGoals);
        member_image = (CircleImageView) this.view.findViewById(R.id.member_image);

        //start member on popup
        recyclerView = (RecyclerView) this.view.findViewById(R.id.members_Recycler_view);
        layoutManager = new CenterZoomLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, true);

        recyclerView.setLayoutManager(layoutManager);
        // Each popup gets a new adapter, and assigning it to the static field makes it the current
        // one for the identity check in the list callback.
        adapter = new Members_swap_Adapter(this.context, HomeActivity.state);
        recyclerView.setAdapter(adapter);
        // A captured copy of this popup's adapter, because the static field may be overwritten by
        // a later popup before the list read answers.
        final Members_swap_Adapter listAdapter = adapter;

        // Offline, this read is skipped without a message; the second connectivity check below
        // shows the no-internet toast instead.
        if (CheckNetworkState.isConnect(context)) {
            FirebaseDatabase
                    .getInstance().getReference().child(state)
                    .child("Members").child(memberID)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // getValue returns null when memberID has no node, for a member
                            // deleted since the list was read: the layout's texts stay then. A
                            // popup closed before the answer leaves the views to the newer one.
                            MemberModel memberData = dataSnapshot.getValue(MemberModel.class);
                            if (memberData == null || !isShowing()) return;

                            memberName.setText(memberData.getName());
                            memberPosition.setText(memberData.getPosition());
                            memberGoals.setText(memberData.getGoals());
                            memberDes.setText(memberData.getDes());
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Toast.makeText(context, "Check internet Connection! or message support team.", Toast.LENGTH_SHORT).show();

                        }
                    });
        }

        // Resetting the list here stops members from a previous popup building up. An earlier
        // popup's request still in flight adds nothing to the new list.
        Members_swap_Adapter.memberModels = new ArrayList<>();

        if (CheckNetworkState.isConnect(context)) {
            FirebaseDatabase.getInstance().getReference().child(HomeActivity.state).child("Members").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (adapter != listAdapter) return;

                    // Children arrive in the order the snapshot holds them, which for an unqueried
                    // read is key order. Each is copied into a new MemberModel carrying id, name,
                    // position, description and goals.
                    for (DataSnapshot memberSnapshot : dataSnapshot.getChildren()) {
                        MemberModel memberData = memberSnapshot.getValue(MemberModel.class);

                        Members_swap_Adapter.memberModels.add(new MemberModel(memberData.getId(), memberData.getName(),
                                memberData.getPosition(), memberData.getDes(), memberData.getGoals()));

                        // The index is the new last position: adding the third member makes the
                        // size 3 and notifies position 2. The notifyDataSetChanged right after
                        // still rebinds every row.
                        adapter.notifyItemInserted(Members_swap_Adapter.memberModels.size() - 1);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Toast.makeText(context, "Check internet Connection! or message support team.", Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            Toast.makeText(context, "no_internet", Toast.LENGTH_SHORT).show();
        }
        //end member on popup


        this.setOutsideTouchable(true);
        // Focusable lets the popup take input focus, so the back key dismisses it, as do outside
        // touches and the close button.
        this.setFocusable(true);
        ib_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        // The avatar's parent view is the one that receives the blurred backdrop.
        parent = (ViewGroup) member_image.getParent();

        if (photoFull != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The full photo is shrunk to 50 by 50 pixels before Constants.fastblur so the
                // blur stays cheap, and the small result is stretched as the background.
                // View.setBackground exists only from API 16, so older devices get no backdrop.
                parent.setBackground(new BitmapDrawable(context.getResources(), Constants.fastblur(Bitmap.createScaledBitmap(photoFull, 50, 50, true))));
            }

            member_image.setImageBitmap(photoFull);
        } else {
            // With only a thumbnail there is no backdrop, and with neither bitmap the layout's
            // default avatar stays.
            if (photoThumbnail != null)
                member_image.setImageBitmap(photoThumbnail);
        }


        // The anchor only supplies the window; Gravity.CENTER with zero offsets centres the popup
        // in that window.
        this.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

}
