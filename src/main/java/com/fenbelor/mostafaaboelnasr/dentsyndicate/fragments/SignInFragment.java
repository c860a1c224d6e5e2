/*
 * Signs a user in with email and password. The click handler first marks every empty field; only
 * when none is empty does signIn read all of Users once. signIn takes the first record whose email
 * matches regardless of case and whose stored password equals RegisterFragment.hashPassword(typed
 * password, record key). openHome then saves the user's details to the preferences HomeActivity
 * reads, starts HomeActivity with them as extras and finishes this activity. GenericTextWatcher
 * removes a field's red marking as soon as it gets text again.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.CheckNetworkState;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.User_Model;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Signs a registered user in against the Users records that RegisterFragment writes, saves the
 * same preferences and opens HomeActivity with the same extras.
 */
public class SignInFragment extends Fragment {
    Context context;
    private EditText email;
    private EditText password;
    private ImageView login_not_ok;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        context = getContext();

        email = (EditText) view.findViewById(R.id.email);
        password = (EditText) view.findViewById(R.id.password);
        login_not_ok = (ImageView) view.findViewById(R.id.login_not_ok);
        // Each watcher captures the field's background now, before any red border is set, so it
        // can put back the original later.
        email.addTextChangedListener(new GenericTextWatcher(email));
        password.addTextChangedListener(new GenericTextWatcher(password));

        view.findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error icon is hidden on every click and shown again only if this attempt
                // fails.
                login_not_ok.setVisibility(View.GONE);
                boolean error = setBorderIfEmpty(email);
                // The call comes before || so the password is checked even when the email was
                // already empty; both fields get marked in one click.
                error = setBorderIfEmpty(password) || error;
                if (error) {
                    login_not_ok.setVisibility(View.VISIBLE);
                } else {
                    signIn();
                }
            }
        });

        view.findViewById(R.id.registerTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.viewpagerMain, new RegisterFragment());
                // With the back-stack entry, back returns to this sign-in form.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        return view;
    }

    /**
     * Gives an empty field the red border and a red icon, as the register form does.
     */
    private boolean setBorderIfEmpty(EditText editText) {
        // Only a field with no characters counts as empty here. Spaces pass this check, but signIn
        // trims them away before comparing.
        if (!editText.getText().toString().equals("")) {
            return false;
        }
        ViewGroup viewGroup = (ViewGroup) editText.getParent();
        editText.setBackgroundResource(R.drawable.edittext_red_border);
        // Depends on the layout: the icon must be the sibling placed directly after the field in
        // the same parent.
        ImageView imageView = (ImageView) viewGroup.getChildAt(viewGroup.indexOfChild(editText) + 1);
        imageView.setColorFilter(ContextCompat.getColor(context, R.color.red));
        return true;
    }

    private void signIn() {
        final String email_ = email.getText().toString().trim();
        final String password_ = password.getText().toString().trim();
        if (!CheckNetworkState.isConnect(context)) {
            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
            login_not_ok.setVisibility(View.VISIBLE);
            return;
        }
        // A single read of the whole Users node; the matching is done on the device.
        FirebaseDatabase.getInstance().getReference().child("Users").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot item : dataSnapshot.getChildren()) {
                    try {
                        // A child that cannot be mapped to User_Model throws DatabaseException and
                        // is skipped, so one malformed record does not end the search.
                        User_Model user = item.getValue(User_Model.class);
                        // The record's key is the salt, so equal passwords of different users hash
                        // differently. equalsIgnoreCase returns false for a null stored email.
                        if (email_.equalsIgnoreCase(user.getEmail()) && RegisterFragment.hashPassword(password_, item.getKey()).equals(user.getPassword())) {
                            openHome(user);
                            // The first matching record wins and the rest are not examined.
                            return;
                        }
                    } catch (DatabaseException e) {
                        continue;
                    }
                }
                // Reached only when no record matched, so one message covers both an unknown email
                // and a wrong password.
                password.setError("Wrong email or password");
                login_not_ok.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void openHome(User_Model user) {
        String name = user.getFirst_name() + " " + user.getLast_name();
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("email", user.getEmail());
        intent.putExtra("password", user.getPassword());
        intent.putExtra("id", user.getId());
        intent.putExtra("name", name);
        intent.putExtra("username", user.getUsername() + " ");
        intent.putExtra("phone", user.getPhone_number());
        intent.putExtra("state", user.getState());

        // The file name must match the one HomeActivity opens, or later starts would read empty
        // values.
        SharedPreferences.Editor editor = context.getSharedPreferences("MY_SHARED_Preferences", Context.MODE_PRIVATE).edit();
        editor.putString("id", user.getId());
        editor.putString("password", user.getPassword());
        editor.putString("username", user.getUsername());
        editor.putString("email", user.getEmail());
        editor.putString("phone", user.getPhone_number());
        editor.putString("name", name);
        editor.putString("f_name", user.getFirst_name());
        editor.putString("l_name", user.getLast_name());
        editor.putString("state", user.getState());
        // commit writes synchronously, so the values are stored before HomeActivity starts and
        // reads them.
        editor.commit();

        startActivity(intent);
        // Finishing MainActivity takes the launcher screens off the task, so back from
        // HomeActivity does not return to sign-in.
        getActivity().finish();
    }

    /**
     * Puts a field that was marked empty back to its normal look (its first background and an
     * untinted icon) once it holds text.
     */
    public static class GenericTextWatcher implements TextWatcher {
        private final EditText editText;
        private final Drawable normalBackground;

        public GenericTextWatcher(EditText editText) {
            this.editText = editText;
            this.normalBackground = editText.getBackground();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Emptying a field never marks it red again; only the sign-in click does that.
            if (s.length() == 0) {
                return;
            }
            // Restores the background captured in the constructor, which undoes setBorderIfEmpty's
            // red border.
            editText.setBackgroundDrawable(normalBackground);
            ViewGroup viewGroup = (ViewGroup) editText.getParent();
            ImageView imageView = (ImageView) viewGroup.getChildAt(viewGroup.indexOfChild(editText) + 1);
            imageView.clearColorFilter();
        }
    }
}
