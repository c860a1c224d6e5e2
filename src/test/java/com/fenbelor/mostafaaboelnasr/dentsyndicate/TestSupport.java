package com.fenbelor.mostafaaboelnasr.dentsyndicate;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: running the paused main looper, and the states the app starts from.
 */
public final class TestSupport {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TestSupport() {
    }

    /** Runs what the app and the stand-ins have posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on, running the delayed work that falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for answers that come from other threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Allows 20 seconds of real time, not looper time. A condition that already holds returns
        // at once, without an idle.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            // Gives the threads that post the answers real time to run.
            Thread.sleep(20);
        }
    }

    /** Today's date as the app stores it, with a 1-based month: 2026/12/5. */
    public static String today() {
        // M and d are not zero-padded, so January 5 gives month 1 and day 5. The date is in the
        // default time zone, and Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy/M/d", Locale.US).format(new Date());
    }

    /** Empties the database stand-in, which lives on between the tests of one run. */
    public static void clearDatabase() {
        // Clears everything from the root; the idle runs the removal before the next test writes.
        FirebaseDatabase.getInstance().getReference().removeValue();
        idle();
    }

    /** What the database stand-in holds at the path, read as the app reads it. */
    public static Object read(String path) {
        // The one-element array lets the listener hand its value out of the anonymous class.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        // null if nothing is stored at the path, or if the listener did not run during the idle.
        return value[0];
    }

    /**
     * Starts HomeActivity for a signed-in user, with the preferences and extras that
     * RegisterFragment and SignInFragment give it, and runs what it loads.
     */
    public static ActivityController<HomeActivity> startHome(String id, String name, String state) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("MY_SHARED_Preferences", Context.MODE_PRIVATE).edit()
                .clear()
                .putString("id", id)
                .putString("name", name)
                .putString("username", name.toLowerCase().replace(' ', '_'))
                .putString("email", name.toLowerCase().replace(' ', '.') + "@example.com")
                .putString("phone", "0100000" + id.length())
                .putString("state", state)
                .commit();
        Intent intent = new Intent(context, HomeActivity.class)
                .putExtra("id", id)
                .putExtra("name", name)
                .putExtra("state", state);
        // setup() runs create, start and resume and makes the activity visible; the idle then runs
        // what those steps posted.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        idle();
        return controller;
    }
}
