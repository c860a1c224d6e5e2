/*
 * Shows one card per member in the static memberModels list, which starts empty here and is only
 * read by this class. Binding a card loads the member's photo from Firebase Storage, and tapping
 * the photo opens a MemberPopupWindow. Tapping the heart or the cross records the user's vote in
 * Firebase Realtime Database, using the id and name held in HomeActivity.mySharedPreferences. Each
 * ViewHolder owns a Handler and a self-reposting Runnable that replays a zoom on the moving heart
 * every 4100 ms. Binding replaces that Runnable, and the attach and detach listeners start and
 * stop it.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.MemberModel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.voteDownModuel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.voteUpModuel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.popups.MemberPopupWindow;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.ViewHolder> {

    /**
     * Static, so every MembersAdapter shares one list: each constructor swaps in a new empty list,
     * and an adapter built later empties the list an earlier one reads. The position given to
     * onBindViewHolder indexes straight into it.
     */
    public static ArrayList<MemberModel> memberModels;
    Context context;
    /**
     * Used as the first segment of the Storage photo path and passed to MemberPopupWindow; the
     * vote writes below do not use it.
     */
    String state;

    public MembersAdapter(Context context,String state) {
        memberModels = new ArrayList<>();
        this.context = context;
        this.state = state;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_member, parent, false);
        return new MembersAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        viewHolder.image.setVisibility(View.VISIBLE);
        // A reused card drops the photo of the member it showed before.
        viewHolder.bitmap = null;
        // With state "X" and member id "42", this reads "X/MembersImages/42/1".
        // getBytes(Long.MAX_VALUE) sets no size limit, so the whole file is held in memory before
        // it is decoded.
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
                            // decodeByteArray returns null for bytes it cannot decode, leaving
                            // bitmap null; an out-of-memory error here is swallowed and bitmap
                            // stays empty.
                            viewHolder.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        } catch (OutOfMemoryError e) {

                        }
                        // Kept separate from the decode's try, so an out-of-memory error while
                        // setting the image is also swallowed on its own.
                        try {
                            viewHolder.image.setImageBitmap(viewHolder.bitmap);
                        } catch (OutOfMemoryError e) {

                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            // Failures are ignored: bitmap stays null and the card's image view is not touched.
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });


        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The bitmap is read when the tap happens, so it is null if the photo has not
                // arrived yet or failed to load; the same bitmap is passed for both bitmap
                // arguments.
                new MemberPopupWindow(context, R.layout.popup_member, viewHolder.image,
                       state, memberModels.get(i).getId(),viewHolder.bitmap,viewHolder.bitmap);

            }
        });


        viewHolder.heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.zoom_in_animation);
                viewHolder.heart.startAnimation(myAnim);

                // MONTH is zero-based, hence the +1 below: month index 2, day 5, hour 9 and minute
                // 7 give date "…/3/5" and time "9:07". Only the minutes are padded to two digits,
                // and Locale.US keeps them as ASCII digits.
                Calendar calendar = Calendar.getInstance();
                FirebaseDatabase.getInstance().getReference().child("Members")
                        .child(memberModels.get(i).getId())
                        .child("downVote")
                        .child(""+HomeActivity.mySharedPreferences.getString("id",""))
                        .removeValue();
                // The upvote is written under "Members" too, so a user keeps one of the two votes.
                FirebaseDatabase.getInstance().getReference().child("Members")
                        .child(memberModels.get(i).getId())
                        .child("upVote")
                        .child(""+HomeActivity.mySharedPreferences.getString("id",""))
                        .setValue(new voteUpModuel(
                                ""+HomeActivity.mySharedPreferences.getString("id",""),
                                ""+HomeActivity.mySharedPreferences.getString("name",""),
                                calendar.get(Calendar.YEAR)+"/"+
                                (calendar.get(Calendar.MONTH)+1)+"/"+
                                calendar.get(Calendar.DAY_OF_MONTH),
                                calendar.get(Calendar.HOUR_OF_DAY)+":"+
                                String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE))));

                // Both buttons stay disabled for 1000 ms, so quick repeated taps cannot fire
                // several remove/set pairs in a row. The tints change at once, without waiting for
                // the database writes.
                viewHolder.heart.setEnabled(false);
                viewHolder.cross.setEnabled(false);
                viewHolder.heart.setColorFilter(context.getResources().getColor(R.color.red));
                viewHolder.cross.setColorFilter(context.getResources().getColor(R.color.white));
                // new Handler() binds to the looper of the thread it is made on, here the main
                // thread running onClick. The delayed re-enable acts on this holder's views even
                // if the card has been rebound since.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.heart.setEnabled(true);
                        viewHolder.cross.setEnabled(true);
                    }
                }, 1000);

            }
        });



        viewHolder.cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.zoom_in_animation);
                viewHolder.cross.startAnimation(myAnim);
                Calendar calendar = Calendar.getInstance();
                // Mirror of the heart handler: drops the upvote under "Members" and writes a
                // downvote there.
                FirebaseDatabase.getInstance().getReference().child("Members")
                        .child(memberModels.get(i).getId())
                        .child("upVote")
                        .child(""+HomeActivity.mySharedPreferences.getString("id",""))
                        .removeValue();
                FirebaseDatabase.getInstance().getReference().child("Members")
                        .child(memberModels.get(i).getId())
                        .child("downVote")
                        .child(""+HomeActivity.mySharedPreferences.getString("id",""))
                        .setValue(new voteDownModuel(
                                ""+HomeActivity.mySharedPreferences.getString("id",""),
                                ""+HomeActivity.mySharedPreferences.getString("name",""),
                                calendar.get(Calendar.YEAR)+"/"+
                                (calendar.get(Calendar.MONTH)+1)+"/"+
                                calendar.get(Calendar.DAY_OF_MONTH),
                                calendar.get(Calendar.HOUR_OF_DAY)+":"+
                                String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE))));
                viewHolder.heart.setEnabled(false);
                viewHolder.cross.setEnabled(false);
                viewHolder.heart.setColorFilter(context.getResources().getColor(R.color.white));
                viewHolder.cross.setColorFilter(context.getResources().getColor(R.color.red));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.heart.setEnabled(true);
                        viewHolder.cross.setEnabled(true);
                    }
                }, 1000);


            }
        });



        //start move heart
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.full_zoom);
        // One self-reposting loop per card: a rebind drops the loop of the member shown before,
        // and the loop pauses while the card is off the window (see ViewHolder).
        final Handler handler = viewHolder.handler;
        // The old Runnable must be removed before heartLoop is reassigned, because afterwards
        // nothing refers to it and its pending run could not be cancelled.
        handler.removeCallbacks(viewHolder.heartLoop);
        viewHolder.heartLoop = new Runnable() {
            @Override
            public void run() {
                // The same Animation object, loaded once per bind, is restarted on each replay.
                viewHolder.movingHeart.startAnimation(animation);

                // Reposts itself so the heart animation replays every 4100 ms while the card is
                // shown.
                handler.postDelayed(this, 4100);
            }
        };
        // The first play comes after 4100 ms, not at once. When the newly bound card is then
        // attached, the attach listener removes this post and reposts it, so only one run stays
        // pending.
        handler.postDelayed(viewHolder.heartLoop, 4100);

        //end move heart

    }




    @Override
    public int getItemCount() {
        return memberModels.size();
    }

    /**
     * Each holder makes its own Handler when it is built; heartLoop stays null until the first
     * bind assigns it.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        Bitmap bitmap;
        ImageView heart;
        ImageView cross;
        ImageView movingHeart;
        Handler handler = new Handler();
        Runnable heartLoop;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            heart = itemView.findViewById(R.id.heart);
            cross = itemView.findViewById(R.id.cross);
            movingHeart = itemView.findViewById(R.id.movingHeart);
            // The moving heart's loop runs only while the card is on the window.
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Removing before posting keeps at most one pending run of heartLoop, however
                    // many times the card is attached.
                    handler.removeCallbacks(heartLoop);
                    handler.postDelayed(heartLoop, 4100);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Cards off the window stop replaying, but heartLoop is kept, so reattaching
                    // restarts it with a fresh 4100 ms delay.
                    handler.removeCallbacks(heartLoop);
                }
            });

        }

    }
}
