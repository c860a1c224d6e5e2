/*
 * Collects a sign-up form, checks it on the device, then reads the Firebase "Users" list to reject
 * an email, phone or username already taken before writing a new user record. The register
 * button's listener marks empty fields and a mismatched confirmation in red, and only when every
 * check passes does it disable the button and call signup(). signup() copies the trimmed inputs
 * into fields that the asynchronous Firebase callback and a delayed Runnable read after it
 * returns. A new record gets a pushed key that serves as both its id and the salt for
 * hashPassword(). After a one-second delay the details go to shared preferences and HomeActivity
 * replaces this activity, while each failure path shows the not-ok marker and re-enables the
 * button.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.CheckNetworkState;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.R;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.User_Model;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class RegisterFragment extends Fragment {
    View view;
    Context context;
    Activity activity;
    CheckNetworkState checkNetworkState;
    /**
     * Filled at the start of signup(); the Firebase listener and the delayed Runnable read these
     * copies later, so edits made to the form after the tap do not change what is stored.
     */
    String first_name_, last_name_, phone_, email_, username_, password_, state_;
    /**
     * reference holds the pushed node of the user being created; the delayed Runnable reads its
     * key again for the intent and the preferences.
     */
    DatabaseReference reference, referenceAdmin;
    ArrayAdapter statesAdapter;
    /**
     * Set to false by the duplicate scan when a record matches, and reset to true at both the
     * start and the end of onDataChange, so each attempt starts from true.
     */
    boolean is_new_user = true;

    private CoordinatorLayout coordinatorLayout;
    private EditText firstName;
    private EditText lastName;
    private EditText username;
    private EditText email;
    private EditText phone;
    private EditText password;
    private EditText passwordConfirm;
    private Spinner states;
    private RelativeLayout registerButton;
    private ImageView check;
    private ProgressBar spinner;
    private String stringPasswordsDoNotMatch;
    private ImageView login_ok;
    private ImageView login_not_ok;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // the container only supplies layout parameters.
        view = inflater.inflate(R.layout.fragment_register, container, false);
        context = getContext();
        activity = getActivity();

        final Resources resources = getResources();
        stringPasswordsDoNotMatch = resources.getString(R.string.passwords_do_not_match);

        spinner = (ProgressBar) view.findViewById(R.id.progressBar);
        // LightingColorFilter multiplies each RGB channel by the first colour and adds the second:
        // black gives 0, and adding white gives 255, so the progress drawable is painted all
        // white.
        spinner.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, Color.WHITE));
        login_ok=(ImageView) view.findViewById(R.id.login_ok);
        login_not_ok=(ImageView) view.findViewById(R.id.login_not_ok);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinator_layout);
        firstName = (EditText) view.findViewById(R.id.firstName);
        lastName = (EditText) view.findViewById(R.id.lastName);
        email = (EditText) view.findViewById(R.id.email);
        phone = (EditText) view.findViewById(R.id.phone);
        username = (EditText) view.findViewById(R.id.username);
        password = (EditText) view.findViewById(R.id.password);
        passwordConfirm = (EditText) view.findViewById(R.id.passwordConfirm);

        states = (Spinner) view.findViewById(R.id.states);
        // Entries come from the string array R.array.states, so a spinner position maps directly
        // to a state name through statesAdapter.getItem().
        statesAdapter = ArrayAdapter.createFromResource(context, R.array.states, android.R.layout.simple_dropdown_item_1line);
        states.setAdapter(statesAdapter);

        registerButton = (RelativeLayout) view.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login_not_ok.setVisibility(View.GONE);
                login_ok.setVisibility(View.GONE);
                // Each call comes before "|| error" so it still runs once error is true; reversing
                // the operands would short-circuit and leave later empty fields unmarked.
                boolean error = setBorderIfEmpty(firstName);
                error = setBorderIfEmpty(lastName) || error;
                error = setBorderIfEmpty(phone) || error;
                error = setBorderIfEmpty(email) || error;
                error = setBorderIfEmpty(username) || error;
                error = setBorderIfEmpty(password) || error;
                error = setBorderIfEmpty(passwordConfirm) || error;

                // Compares the raw text, so trailing spaces count here even though signup() later
                // trims the password before hashing it.
                if (!passwordConfirm.getText().toString().equals(password.getText().toString())) {
                    ViewGroup viewGroup = (ViewGroup) passwordConfirm.getParent();
                    passwordConfirm.setText("");
                    passwordConfirm.setBackgroundResource(R.drawable.edittext_red_border);
                    passwordConfirm.requestFocus();
                    // The cast assumes the field's icon is the very next child of the same parent,
                    // the same layout rule setBorder() relies on.
                    ImageView imageView = (ImageView) viewGroup.getChildAt(viewGroup.indexOfChild(passwordConfirm) + 1);
                    imageView.setColorFilter(ContextCompat.getColor(context, R.color.red));
                    Snackbar snackbar = Snackbar.make(coordinatorLayout, stringPasswordsDoNotMatch,
                            Snackbar.LENGTH_LONG);
                    snackbar.show();
                    error = true;
                }

                 if (error) {
                     login_not_ok.setVisibility(View.VISIBLE);

                 } else {
                     // Disabling first means a second tap cannot start another Firebase read while
                     // this one is pending; every failure branch in signup() calls
                     // setEnabled(true) again.
                     setEnabled(false);
                     signup();
                 }
            }
        });

        firstName.addTextChangedListener(new SignInFragment.GenericTextWatcher(firstName));
        lastName.addTextChangedListener(new SignInFragment.GenericTextWatcher(lastName));
        username.addTextChangedListener(new SignInFragment.GenericTextWatcher(username));
        email.addTextChangedListener(new SignInFragment.GenericTextWatcher(email));
        phone.addTextChangedListener(new SignInFragment.GenericTextWatcher(phone));
        password.addTextChangedListener(new SignInFragment.GenericTextWatcher(password));
        passwordConfirm.addTextChangedListener(new SignInFragment.GenericTextWatcher(passwordConfirm));

        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action from the confirmation field submits the form; returning false
                // lets the keyboard's default handling of the action still run.
                if (v.getId() == R.id.passwordConfirm)
                    registerButton.performClick();
                return false;
            }
        };

        passwordConfirm.setOnEditorActionListener(editorActionListener);

        View loginTextView = view.findViewById(R.id.loginTextView);
        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInFragment signInFragment = new SignInFragment();
                signInFragment.setArguments(new Bundle());
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                // Replaces whatever sits in the viewpagerMain container, and the back-stack entry
                // lets Back return to this form.
                transaction.replace(R.id.viewpagerMain, signInFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        setEnabled(true);

        // Gives state_ a value before any selection event arrives; signup() reads the current
        // selection again anyway.
        state_ = statesAdapter.getItem(0).toString();
        states.setSelection(0);

        states.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                state_ = statesAdapter.getItem(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return view;
    }

    /**
     * Toggles the busy state: disabled button with the pressed background and a visible progress
     * bar, or the reverse.
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            registerButton.setEnabled(true);
            registerButton.setBackgroundResource(R.drawable.button);
            spinner.setVisibility(View.INVISIBLE);
        } else {
            registerButton.setEnabled(false);
            registerButton.setBackgroundResource(R.drawable.button_pressed);
            spinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only text that is exactly empty counts, so a field holding only spaces passes here; signup()
     * then trims it to "", and for the email isValidEmail() rejects it.
     */
    public boolean setBorderIfEmpty(EditText editText) {
        if (editText.getText().toString().equals("")) {
            setBorder(editText, R.drawable.edittext_red_border, R.color.red);
            return true;
        }
        return false;
    }

    /**
     * The text colour is always darkGray whatever colour is passed; only the background and the
     * tint of the neighbouring icon follow the arguments.
     */
    public void setBorder(EditText editText, int drawable, int color) {
        ViewGroup viewGroup = (ViewGroup) editText.getParent();
        editText.setBackgroundResource(drawable);
        editText.setTextColor(context.getResources().getColor(R.color.darkGray));
        ImageView imageView = (ImageView) viewGroup.getChildAt(viewGroup.indexOfChild(editText) + 1);
        imageView.setColorFilter(ContextCompat.getColor(context, color));
    }

    public void signup() {
        first_name_ = firstName.getText().toString().trim();
        last_name_ = lastName.getText().toString().trim();
        phone_ = phone.getText().toString().trim();
        email_ = email.getText().toString().trim();
        username_ = username.getText().toString().trim();
        password_ = password.getText().toString().trim();
        // Reads the spinner's current position instead of relying on the listener, so the stored
        // state matches what is shown at submit time.
        state_ = statesAdapter.getItem(states.getSelectedItemPosition()).toString();
        checkNetworkState = new CheckNetworkState(context);
        // Without a connection nothing is sent; the user is told and the button is enabled again.
        if (CheckNetworkState.isConnect(context)) {
            if(isValidEmail(email_)){
            // addListenerForSingleValueEvent fires once and then detaches, so each submit
            // downloads the whole "Users" list a single time and scans it on the device.
            FirebaseDatabase.getInstance().getReference().child("Users").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    is_new_user = true;
                    // Per record, email is checked before phone, then username, and the first
                    // match breaks the loop, so at most one field gets an error even when several
                    // clash.
                    for ( DataSnapshot item : dataSnapshot.getChildren()) {
                        try {
                            User_Model value = item.getValue(User_Model.class);
                            if (value.getEmail().toLowerCase().equals("" + email_.toLowerCase())) {
                                is_new_user = false;
                                email.setError("Email already exists");
                                break;
                            }
                            if (value.getPhone_number().toLowerCase().equals("" + phone_.toLowerCase())) {
                                is_new_user = false;
                                phone.setError("Phone number already exists");
                                break;
                            }
                            if (value.getUsername().toLowerCase().equals("" + username_.toLowerCase())) {
                                is_new_user = false;
                                username.setError("User name already exists");
                                break;
                            }
                        }catch (DatabaseException e){
                            continue;
                        }

                    }
                    if (is_new_user) {
                        // push() creates a new unique key on the client without a server round
                        // trip; that key becomes the user id and the password salt.
                        reference = FirebaseDatabase.getInstance().getReference().child("Users").push();
                       // The password is stored as hashPassword() output salted with the new key,
                       // so two users with the same password get different stored values.
                       User_Model user_model = new User_Model(reference.getKey().toString(), "" + first_name_, "" + last_name_, "Clinic name", "" + phone_, "" + email_, "" + username_, "" + hashPassword(password_, reference.getKey()), "" + state_);
                        reference.setValue(user_model);
                        // Written after setValue() because setValue() replaces the whole node,
                        // which would drop a child written before it.
                        reference.child("verified").setValue("No");
                        // The delay runs on the main thread; neither write is awaited, so the
                        // second passes whether or not the data has reached the server.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // The user may have left the form in this second.
                                if (!isAdded()) return;
                                Intent intent = new Intent(context, HomeActivity.class);
                                intent.putExtra("email", email_);
                                intent.putExtra("password", password_);
                                intent.putExtra("id", "" + reference.getKey().toString());
                                intent.putExtra("name", "" + first_name_ + " " + last_name_);
                                intent.putExtra("username", "" + username_ + " ");
                                intent.putExtra("phone", "" + phone_);
                                intent.putExtra("state", "" + state_);

                                SharedPreferences preferences = context.getSharedPreferences("MY_SHARED_Preferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("id", reference.getKey().toString());
                                editor.putString("password", password_);
                                editor.putString("username", username_);
                                editor.putString("email", email_);
                                editor.putString("phone", phone_);
                                editor.putString("name", first_name_ + " " + last_name_);
                                editor.putString("f_name", first_name_);
                                editor.putString("l_name", last_name_);
                                editor.putString("state", state_);
                                // commit() writes synchronously, so the values are on disk before
                                // this activity is finished a few lines later.
                                editor.commit();

                                firstName.setText("");
                                lastName.setText("");
                                phone.setText("");
                                email.setText("");
                                password.setText("");
                                passwordConfirm.setText("");
                                startActivity(intent);
                                // Finishing the host activity keeps Back in HomeActivity from
                                // returning to the filled form.
                                getActivity().finish();

                            }
                        }, 1000);
                    }else {
                        login_not_ok.setVisibility(View.VISIBLE);
                        login_ok.setVisibility(View.GONE);
                        setEnabled(true);
                    }
                    // Resets the flag so the next tap begins from the default even after a
                    // duplicate was found.
                    is_new_user=true;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Toast.makeText(context, "Check internet Connection! or message support team.", Toast.LENGTH_SHORT).show();
                    login_not_ok.setVisibility(View.VISIBLE);
                    login_ok.setVisibility(View.GONE);
                    setEnabled(true);
                }
            });
            }else {
                // An invalid address stops signup() before any database access, with the error
                // shown on the email field.
                email.setError("Should be valide email address");
                login_not_ok.setVisibility(View.VISIBLE);
                login_ok.setVisibility(View.GONE);
                setEnabled(true);

            }

        } else {
            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
            login_not_ok.setVisibility(View.VISIBLE);
            login_ok.setVisibility(View.GONE);
            setEnabled(true);
        }

        }


    public boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty() returns true for null or zero length, so neither reaches the pattern
        // matcher.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * The form in which a password is stored: PBKDF2 of the password, salted with the user's key.
     */
    public static String hashPassword(String password, String salt) {
        try {
            // PBKDF2 runs 10000 iterations and derives a 256-bit key from the UTF-8 bytes of the
            // salt.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            // 256 bits is 32 bytes; Base64 needs ceil(32/3) = 11 four-character groups, so the
            // result is 44 characters, and NO_WRAP keeps them on one line.
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // The checked exceptions are wrapped as unchecked; UTF-8 is a charset every Java
            // platform must support, so the encoding branch is not expected at run time.
            throw new IllegalStateException(e);
        }
    }
}
