/*
 * Drives MainActivity under Robolectric through the welcome page, registration and sign-in. Each
 * test checks the fragment shown, what lands in the Users node, the intent that starts
 * HomeActivity and the values saved in shared preferences. Every test starts from a cleared
 * database and a fresh activity built in setUp. Helpers click views and then idle the main looper,
 * so posted work and database callbacks run before the assertions. Records are written and read
 * directly through FirebaseDatabase, and a read completes within one idle pass.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.ApiNews.StartFragment;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.MainActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments.RegisterFragment;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments.SignInFragment;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments.WelcomeFragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import newsapi.NewsApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Welcome, register and sign in, from MainActivity's start page as a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Started in setUp and stopped in tearDown, so each test has its own server.
     */
    private NewsApiServer newsApi;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs first so users left by an earlier test cannot trip the duplicate checks or the
        // Users count assertions.
        TestSupport.clearDatabase();
        // The start page's news request goes to loopback and gets a 404; the news do not matter here.
        newsApi = NewsApiServer.start();
        // The URL is a static field, so it must be set before the activity is built for the start
        // page to use it; nothing resets it after the test.
        StartFragment.newsApiUrl = newsApi.url() + "/none";
        // Registers Picasso's content provider, from which Picasso gets its context, before the
        // activity can load any image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // setup() takes the activity through create, start and resume so its views exist; idle
        // then runs the work it posted while starting.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        newsApi.stop();
    }

    @Test
    public void welcomeLeadsToBothFormsAndBackReturns() {
        click(R.id.fab);
        assertTrue(shown() instanceof WelcomeFragment);

        click(R.id.welcomeSignIn);
        assertTrue(shown() instanceof SignInFragment);
        back();
        assertTrue(shown() instanceof WelcomeFragment);

        click(R.id.welcomeRegister);
        assertTrue(shown() instanceof RegisterFragment);
        back();
        assertTrue(shown() instanceof WelcomeFragment);
        back();
        assertTrue(shown() instanceof StartFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theFormsLinksLeadToEachOther() {
        openRegister();
        click(R.id.loginTextView);
        assertTrue(shown() instanceof SignInFragment);
        click(R.id.registerTextView);
        assertTrue(shown() instanceof RegisterFragment);
        // Each link adds a back stack entry, so back from the register form reached by the link
        // lands on sign-in rather than on the welcome page.
        back();
        assertTrue(shown() instanceof SignInFragment);
    }

    @Test
    public void registerWritesTheUserSavesPreferencesAndOpensHome() {
        openRegister();
        fillRegister("Mona", "Adel", "01001234567", "mona@example.com", "mona_a", "secret1", "secret1");
        ((Spinner) activity.findViewById(R.id.states)).setSelection(1);
        click(R.id.registerButton);

        // The user key is generated at write time, so the test reads it back and builds the
        // expected record from it, including the password hash that depends on the key.
        DataSnapshot users = read("Users");
        assertEquals(1, users.getChildrenCount());
        DataSnapshot user = users.getChildren().iterator().next();
        String id = user.getKey();
        assertEquals(user("Mona", "Adel", "mona@example.com", "01001234567", "mona_a", "secret1", "Qalyubia", id),
                user.getValue());

        // HomeActivity opens a second later.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Advancing the clock a full second fires the delayed start; the activity then finishes,
        // so back cannot return to the form.
        TestSupport.idleFor(1000);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        assertStrings(intent::getStringExtra, "id", id, "name", "Mona Adel", "username", "mona_a ",
                "email", "mona@example.com", "password", "secret1", "phone", "01001234567", "state", "Qalyubia");
        assertTrue(activity.isFinishing());
        // Preferences keep the first and last names separately as well as the joined name, and the
        // password as it was typed.
        assertStrings(key -> preferences().getString(key, null), "id", id, "name", "Mona Adel",
                "f_name", "Mona", "l_name", "Adel", "username", "mona_a", "email", "mona@example.com",
                "phone", "01001234567", "password", "secret1", "state", "Qalyubia");
    }

    @Test
    public void leavingTheFormInTheSecondAfterRegisteringOpensNothing() {
        openRegister();
        fillRegister("Mona", "Adel", "01001234567", "mona@example.com", "mona_a", "secret1", "secret1");
        click(R.id.registerButton);
        assertEquals(1, read("Users").getChildrenCount());
        // Back is pressed before the one-second delay ends: after the second passes, the welcome
        // page is still shown and nothing has been started.
        back();
        TestSupport.idleFor(1000);
        assertTrue(shown() instanceof WelcomeFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registerChecksTheFormBeforeWriting() {
        openRegister();
        View notOk = activity.findViewById(R.id.login_not_ok);

        // Empty fields: each gets the red border and a red icon.
        fillRegister("Mona", "", "01001234567", "", "mona_a", "secret1", "secret1");
        click(R.id.registerButton);
        assertRed(field(R.id.lastName));
        assertRed(field(R.id.email));
        assertNotRed(field(R.id.firstName));
        assertEquals(View.VISIBLE, notOk.getVisibility());

        // Passwords that differ: the confirmation is emptied and a snackbar says so.
        fillRegister("Mona", "Adel", "01001234567", "mona@example.com", "mona_a", "secret1", "secret2");
        click(R.id.registerButton);
        assertEquals("", field(R.id.passwordConfirm).getText().toString());
        assertRed(field(R.id.passwordConfirm));
        // holdsText searches the whole coordinator layout because the snackbar's text view is
        // added somewhere inside it.
        assertTrue(holdsText(activity.findViewById(R.id.coordinator_layout),
                activity.getString(R.string.passwords_do_not_match)));
        assertEquals(View.VISIBLE, notOk.getVisibility());

        // An invalid email: an error on the field, and the button can be used again.
        fillRegister("Mona", "Adel", "01001234567", "mona.example.com", "mona_a", "secret1", "secret1");
        click(R.id.registerButton);
        assertEquals("Should be valide email address", String.valueOf(field(R.id.email).getError()));
        assertEquals(View.VISIBLE, notOk.getVisibility());
        // After a refused submit the button is enabled again, so the user can correct the field
        // and retry.
        assertTrue(activity.findViewById(R.id.registerButton).isEnabled());

        // No network: a toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fillRegister("Mona", "Adel", "01001234567", "mona@example.com", "mona_a", "secret1", "secret1");
        click(R.id.registerButton);
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, notOk.getVisibility());
        assertTrue(activity.findViewById(R.id.registerButton).isEnabled());

        // Waiting a second catches any delayed write or activity start from the four refused
        // attempts; Users must still be empty.
        TestSupport.idleFor(1000);
        assertNull(read("Users").getValue());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void registerRefusesAnEmailPhoneOrUsernameAlreadyUsed() {
        // The stored email and username differ in case from what is typed below, so the duplicate
        // checks must ignore case to refuse them.
        putUser("k1", "Ali", "Hassan", "Ali@Example.com", "01111111111", "ali_h", "pass11", "Menoufia");
        openRegister();
        View notOk = activity.findViewById(R.id.login_not_ok);

        fillRegister("Mona", "Adel", "01001234567", "ali@example.COM", "mona_a", "secret1", "secret1");
        click(R.id.registerButton);
        assertEquals("Email already exists", String.valueOf(field(R.id.email).getError()));
        assertEquals(View.VISIBLE, notOk.getVisibility());
        assertTrue(activity.findViewById(R.id.registerButton).isEnabled());

        // Each attempt changes only one field to a taken value, so each error message belongs to
        // exactly one check.
        fillRegister("Mona", "Adel", "01111111111", "mona@example.com", "mona_a", "secret1", "secret1");
        click(R.id.registerButton);
        assertEquals("Phone number already exists", String.valueOf(field(R.id.phone).getError()));

        fillRegister("Mona", "Adel", "01001234567", "mona@example.com", "ALI_H", "secret1", "secret1");
        click(R.id.registerButton);
        assertEquals("User name already exists", String.valueOf(field(R.id.username).getError()));

        TestSupport.idleFor(1000);
        // Only the seeded user remains, so none of the three refused attempts wrote a record.
        assertEquals(1, read("Users").getChildrenCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signInWithARegisteredEmailInAnyCaseOpensHome() {
        putUser("k1", "Ali", "Hassan", "Ali@Example.com", "01111111111", "ali_h", "pass11", "Menoufia");
        putUser("k2", "Sara", "Nabil", "sara@example.com", "01222222222", "sara_n", "pass22", "Qalyubia");
        openSignIn();
        // The email is typed in a different case than it is stored, and two users exist, so the
        // match must find k2 by email rather than take the first record.
        field(R.id.email).setText("SARA@example.com");
        field(R.id.password).setText("pass22");
        click(R.id.signInButton);

        // Sign-in starts HomeActivity at once, without the delay registration has, so the intent
        // is read without advancing the clock.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        assertStrings(intent::getStringExtra, "id", "k2", "name", "Sara Nabil", "username", "sara_n ",
                "state", "Qalyubia");
        assertTrue(activity.isFinishing());
        assertStrings(key -> preferences().getString(key, null), "id", "k2", "name", "Sara Nabil",
                "username", "sara_n", "email", "sara@example.com", "phone", "01222222222", "state", "Qalyubia");
    }

    @Test
    public void signInRefusesEmptyFieldsAWrongPasswordAndNoNetwork() {
        putUser("k1", "Ali", "Hassan", "ali@example.com", "01111111111", "ali_h", "pass11", "Menoufia");
        openSignIn();
        View notOk = activity.findViewById(R.id.login_not_ok);

        // Password left empty: only the password field turns red, and the activity stays.
        field(R.id.email).setText("ali@example.com");
        click(R.id.signInButton);
        assertRed(field(R.id.password));
        assertNotRed(field(R.id.email));
        assertEquals(View.VISIBLE, notOk.getVisibility());

        // A wrong password for an existing email puts the error on the password field, and the
        // form stays on screen.
        field(R.id.password).setText("pass12");
        click(R.id.signInButton);
        assertEquals("Wrong email or password", String.valueOf(field(R.id.password).getError()));
        assertEquals(View.VISIBLE, notOk.getVisibility());
        assertTrue(shown() instanceof SignInFragment);

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        field(R.id.password).setText("pass11");
        click(R.id.signInButton);
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // No id in preferences means that no refused attempt saved a session.
        assertNull(preferences().getString("id", null));
    }

    @Test
    public void typingIntoARedFieldPutsItsNormalLookBack() {
        openRegister();
        EditText firstName = field(R.id.firstName);
        EditText lastName = field(R.id.lastName);
        // The original background drawable is kept so the test can check that the same instance
        // comes back, not just a similar one.
        Drawable normal = firstName.getBackground();
        // Submitting the empty form marks every field red.
        click(R.id.registerButton);
        assertRed(firstName);
        assertRed(lastName);

        // One typed character restores the first name alone; the last name stays red until it is
        // edited too.
        firstName.setText("M");
        assertSame(normal, firstName.getBackground());
        assertNull(icon(firstName).getColorFilter());
        assertRed(lastName);
    }

    /**
     * The fragment now placed in the main container; this is StartFragment before the fab is
     * clicked.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.viewpagerMain);
    }

    private void click(int id) {
        // performClick returns true only when a click listener is attached, so the assertion
        // catches an id that has no handler; idle then runs the transaction or callbacks the click
        // posted.
        assertTrue(activity.findViewById(id).performClick());
        TestSupport.idle();
    }

    private void back() {
        activity.onBackPressed();
        TestSupport.idle();
    }

    private void openRegister() {
        click(R.id.fab);
        click(R.id.welcomeRegister);
    }

    private void openSignIn() {
        click(R.id.fab);
        click(R.id.welcomeSignIn);
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private void fillRegister(String first, String last, String phone, String email, String username,
                              String password, String confirm) {
        field(R.id.firstName).setText(first);
        field(R.id.lastName).setText(last);
        field(R.id.phone).setText(phone);
        field(R.id.email).setText(email);
        field(R.id.username).setText(username);
        field(R.id.password).setText(password);
        field(R.id.passwordConfirm).setText(confirm);
    }

    /** The icon that follows a field in its row. */
    private static ImageView icon(EditText field) {
        // Assumes the icon is the field's next sibling in the same parent; with another layout
        // this returns the wrong view or fails the cast.
        ViewGroup row = (ViewGroup) field.getParent();
        return (ImageView) row.getChildAt(row.indexOfChild(field) + 1);
    }

    private void assertRed(EditText field) {
        // Checks both signs of an error: a background built from the red border drawable, and the
        // icon tinted red with SRC_ATOP.
        assertEquals(R.drawable.edittext_red_border, shadowOf(field.getBackground()).getCreatedFromResId());
        int red = activity.getResources().getColor(R.color.red);
        assertEquals(new PorterDuffColorFilter(red, PorterDuff.Mode.SRC_ATOP), icon(field).getColorFilter());
    }

    private void assertNotRed(EditText field) {
        // Not red means some other background and no tint on the icon at all.
        assertFalse(R.drawable.edittext_red_border == shadowOf(field.getBackground()).getCreatedFromResId());
        assertNull(icon(field).getColorFilter());
    }

    private static boolean holdsText(View view, String text) {
        // Depth-first: the view itself is checked, then its children in order, stopping at the
        // first text that equals the wanted string exactly.
        boolean found = view instanceof TextView && text.equals(((TextView) view).getText().toString());
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = holdsText(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private SharedPreferences preferences() {
        // The name and mode must match those the app uses, or the preference assertions would read
        // a different, empty file.
        return activity.getSharedPreferences("MY_SHARED_Preferences", Context.MODE_PRIVATE);
    }

    /** A user record as RegisterFragment writes it, the password hashed, as the console would put it. */
    private static Map<String, Object> user(String first, String last, String email, String phone,
                                            String username, String password, String state, String key) {
        Map<String, Object> user = new HashMap<>();
        // Keys and values alternate in pairs; clinic_name and verified have fixed values. The
        // password is hashed with the record key, so the same password stored under another key
        // gives a different value.
        String[] pairs = {"id", key, "first_name", first, "last_name", last, "clinic_name", "Clinic name",
                "email", email, "phone_number", phone, "username", username,
                "password", RegisterFragment.hashPassword(password, key),
                "state", state, "verified", "No"};
        for (int i = 0; i < pairs.length; i += 2) {
            user.put(pairs[i], pairs[i + 1]);
        }
        return user;
    }

    private static void putUser(String key, String first, String last, String email, String phone,
                                String username, String password, String state) {
        // Writes straight to Users/<key> with the caller's key, so a test knows which id the
        // sign-in intent should carry.
        FirebaseDatabase.getInstance().getReference().child("Users").child(key)
                .setValue(user(first, last, email, phone, username, password, state, key));
    }

    private static void assertStrings(Function<String, String> source, String... pairs) {
        // Pairs are a key, then its expected value; the key also serves as the assertion message,
        // so a failure names the field.
        for (int i = 0; i < pairs.length; i += 2) {
            assertEquals(pairs[i], pairs[i + 1], source.apply(pairs[i]));
        }
    }

    private static DataSnapshot read(String path) {
        // A one-element array lets the anonymous listener hand back the snapshot; it stays null if
        // the read was cancelled or has not run by the time idle returns.
        final DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Idling runs the database callback on the main looper before the result is returned.
        TestSupport.idle();
        return result[0];
    }
}
