/*
 * Builds page 1 of HomeActivity. Three buttons open the profile panel, the settings dialog and the
 * problem dialog, and a list is filled once with the members of the signed-in user's state.
 * onCreateView must run before openProfile or loadMembers, because both draw into the static view
 * it stores. The database paths use HomeActivity's static id and state, which
 * HomeActivity.onCreate sets before the pages are built. Member records go into the static list
 * that MembersAdapter exposes, with one insert notification per record read.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.CheckNetworkState;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.adapters.MembersAdapter;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.dialogs.SendProblemDialog;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.dialogs.SettingDialog;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.MemberModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Page 1 of HomeActivity: the signed-in user's profile, the members of his state, settings and
 * problem reports. The view is static, as in NewsFragment, so that openProfile also works on a
 * new instance, which is how DialogNeedVerification calls it.
 */
public class NavContentFragment extends Fragment {
    private static View view;
    private static Context context;
    public static RecyclerView recyclerView;
    public static MembersAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each creation overwrites the static view and context, so openProfile always draws into
        // the most recently created instance's layout.
        view = inflater.inflate(R.layout.fragment_nav_content, container, false);
        context = getContext();

        view.findViewById(R.id.profileButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();
            }
        });
        view.findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SettingDialog(context);
            }
        });
        view.findViewById(R.id.reportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SendProblemDialog(context);
            }
        });

        // Runs only after the listeners are set and after view and context are assigned, since
        // loadMembers reads both.
        loadMembers();
        return view;
    }

    /**
     * Shows the profile with the saved details, and whether Users/<id>/verified is "Yes".
     */
    public void openProfile() {
        // HomeActivity.onCreate assigns this field. Each text is whatever sign-in or registration
        // saved under that key, or empty when the key is absent.
        SharedPreferences preferences = HomeActivity.mySharedPreferences;
        view.findViewById(R.id.profileLayout).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.profileName)).setText(preferences.getString("name", ""));
        ((TextView) view.findViewById(R.id.profileUsername)).setText(preferences.getString("username", ""));
        ((TextView) view.findViewById(R.id.profileEmail)).setText(preferences.getString("email", ""));
        ((TextView) view.findViewById(R.id.profilePhone)).setText(preferences.getString("phone", ""));
        ((TextView) view.findViewById(R.id.profileState)).setText(preferences.getString("state", ""));
        final TextView profileVerified = (TextView) view.findViewById(R.id.profileVerified);
        // A single read of Users/<HomeActivity.id>/verified: a later change of the flag shows only
        // when the profile is opened again.
        FirebaseDatabase.getInstance().getReference().child("Users").child(HomeActivity.id).child("verified")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Only the exact string "Yes" counts as verified. A missing node gives
                        // null, and null, "yes" or a Boolean true all show "Not verified".
                        profileVerified.setText("Yes".equals(dataSnapshot.getValue()) ? "Verified" : "Not verified");
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    /**
     * Fills the member cards from <state>/Members, as MemberPopupWindow fills its list.
     */
    private void loadMembers() {
        recyclerView = (RecyclerView) view.findViewById(R.id.members_Recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // A new adapter is made on each view creation, bound to the state current at that moment.
        adapter = new MembersAdapter(context, HomeActivity.state);
        recyclerView.setAdapter(adapter);
        // Without a connection no read is started, and the list keeps whatever the adapter starts
        // with.
        if (CheckNetworkState.isConnect(context)) {
            FirebaseDatabase.getInstance().getReference().child(HomeActivity.state).child("Members").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each child is mapped by field name into a MemberModel and appended. The
                    // adapter is told about that one last position; for example, the third member
                    // read into an empty list is announced at index 2.
                    for (DataSnapshot memberSnapshot : dataSnapshot.getChildren()) {
                        MembersAdapter.memberModels.add(memberSnapshot.getValue(MemberModel.class));
                        adapter.notifyItemInserted(MembersAdapter.memberModels.size() - 1);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read adds nothing to the list; the user only sees this toast.
                    Toast.makeText(context, "Check internet Connection! or message support team.", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }
}
