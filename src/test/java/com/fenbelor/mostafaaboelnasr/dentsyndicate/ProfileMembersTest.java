/*
 * Robolectric tests, with native graphics so that real pixels can be read, of HomeActivity's page
 * 1: the profile, the member cards with their photos and votes, the member popup, the card's heart
 * animation, settings and problem reports. Each test clears the database and seeds members and
 * photos under its own state name with putMember. It opens the page through openPage1, which sets
 * the shared home and activity fields, then drives views by clicks and moves the main looper's
 * clock with idleTo and TestSupport.idleFor. Timed behaviour, such as one-second vote locks and
 * delayed checks, is asserted just before and at its due time.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.dialogs.SendProblemDialog;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments.NavContentFragment;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.popups.MemberPopupWindow;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HomeActivity's page 1 (NavContentFragment): profile, members, settings, reports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileMembersTest {
    /**
     * Pure colours the test photos are painted with and then compared against pixel for pixel.
     */
    private static final int RED = Color.rgb(255, 0, 0);
    private static final int BLUE = Color.rgb(0, 0, 255);

    /**
     * Set by openPage1 and kept so a test can reach the activity or end its lifecycle.
     */
    private ActivityController<HomeActivity> home;
    private HomeActivity activity;

    @Before
    public void setUp() {
        // Only the database is cleared; each member test also uses its own state name, so its
        // photos sit under their own Storage paths.
        TestSupport.clearDatabase();
    }

    @Test
    public void profileShowsSavedDetailsAndVerifiedState() {
        // Verified is seeded before the page opens.
        db("Users/u1/verified").setValue("Yes");
        View page = openPage1("u1", "Sara Adel", "Giza");

        page.findViewById(R.id.profileButton).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.profileLayout).getVisibility());
        assertEquals("Sara Adel", text(page, R.id.profileName));
        assertEquals("sara_adel", text(page, R.id.profileUsername));
        assertEquals("sara.adel@example.com", text(page, R.id.profileEmail));
        assertEquals("01000002", text(page, R.id.profilePhone));
        assertEquals("Giza", text(page, R.id.profileState));
        // The stored "Yes" is shown as "Verified".
        assertEquals("Verified", text(page, R.id.profileVerified));

        // DialogNeedVerification's way: a new, unattached instance; verified is now "No".
        page.findViewById(R.id.profileLayout).setVisibility(View.GONE);
        ((TextView) page.findViewById(R.id.profileName)).setText("");
        // Hiding the layout and blanking the name first makes the refill observable; verified now
        // changes to "No".
        db("Users/u1/verified").setValue("No");
        // A fresh, unattached instance; the test expects its openProfile to fill and show the page
        // that is already on screen.
        new NavContentFragment().openProfile();
        TestSupport.idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.profileLayout).getVisibility());
        assertEquals("Sara Adel", text(page, R.id.profileName));
        // The stored "No" is shown as "Not verified".
        assertEquals("Not verified", text(page, R.id.profileVerified));
    }

    @Test
    public void membersShowAsCardsWithTheirPhotos() {
        // Each member's photo is one solid colour, so a card's centre pixel tells whose photo it
        // shows.
        putMember("MembersCards", "m1", "Dr. Amr", photo(RED, RED));
        putMember("MembersCards", "m2", "Dr. Mona", photo(BLUE, BLUE));
        View page = openPage1("u1", "Sara Adel", "MembersCards");

        RecyclerView list = page.findViewById(R.id.members_Recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(RED, centre(card(list, 0).findViewById(R.id.image)));
        assertEquals(BLUE, centre(card(list, 1).findViewById(R.id.image)));
    }

    @Test
    public void heartAndCrossKeepOneVotePerUserAndLockForASecond() {
        putMember("MembersVotes", "m1", "Dr. Amr", photo(RED, RED));
        // u2's up vote exists before the page opens and must survive u1's changes.
        db("Members/m1/upVote/u2/user_id").setValue("u2");
        View page = openPage1("u1", "Sara Adel", "MembersVotes");
        View card = card((RecyclerView) page.findViewById(R.id.members_Recycler_view), 0);
        ImageView heart = card.findViewById(R.id.heart);
        ImageView cross = card.findViewById(R.id.cross);
        int red = activity.getResources().getColor(R.color.red);
        int white = activity.getResources().getColor(R.color.white);

        // The asserts that follow run without idling, so the click itself must lock both buttons
        // and write the vote.
        heart.performClick();
        long tapped = SystemClock.uptimeMillis();
        assertFalse(heart.isEnabled() || cross.isEnabled());
        // The chosen side is tinted red and the other white; the filters are compared with equals.
        assertEquals(filter(red), heart.getColorFilter());
        assertEquals(filter(white), cross.getColorFilter());
        // The vote is read at Members/m1 under the database root, while the member's record lives
        // under MembersVotes/Members/m1.
        assertEquals("u1", TestSupport.read("Members/m1/upVote/u1/user_id"));
        assertNull(TestSupport.read("Members/m1/downVote/u1"));
        // Worked: 900 ms after the tap both buttons are still disabled; at 1000 ms both are
        // enabled again.
        idleTo(tapped + 900);
        assertFalse(heart.isEnabled() || cross.isEnabled());
        idleTo(tapped + 1000);
        assertTrue(heart.isEnabled() && cross.isEnabled());

        // The cross moves u1's vote: downVote/u1 is written and upVote/u1 removed, so he holds one
        // vote at a time.
        cross.performClick();
        assertFalse(heart.isEnabled() || cross.isEnabled());
        assertEquals(filter(white), heart.getColorFilter());
        assertEquals(filter(red), cross.getColorFilter());
        assertEquals("u1", TestSupport.read("Members/m1/downVote/u1/user_id"));
        assertNull(TestSupport.read("Members/m1/upVote/u1"));
        // Other users' votes stay untouched.
        assertEquals("u2", TestSupport.read("Members/m1/upVote/u2/user_id"));
        // Votes live under Members/<member id>, never under the misspelt node.
        assertNull(TestSupport.read("MembersMembers"));
        // The cross locks both buttons for the same second.
        TestSupport.idleFor(1000);
        assertTrue(heart.isEnabled() && cross.isEnabled());
    }

    @Test
    public void photoOpensMemberPopupAndItsListSwapsTheMember() {
        // The first photo is red on the left and blue on the right, so the shown image and its
        // backdrop can be told apart.
        putMember("MembersPopup", "m1", "Dr. Amr", photo(RED, BLUE));
        putMember("MembersPopup", "m2", "Dr. Mona", photo(BLUE, BLUE));
        View page = openPage1("u1", "Sara Adel", "MembersPopup");
        card((RecyclerView) page.findViewById(R.id.members_Recycler_view), 0).findViewById(R.id.image).performClick();
        TestSupport.idle();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof MemberPopupWindow);
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertEquals("Dr. Amr", text(content, R.id.memberName));
        assertEquals("Position of Dr. Amr", text(content, R.id.memberPosition));
        assertEquals("About Dr. Amr", text(content, R.id.memberDes));
        assertEquals("Goals of Dr. Amr", text(content, R.id.memberGoals));
        ImageView memberImage = content.findViewById(R.id.member_image);
        Bitmap shown = ((BitmapDrawable) memberImage.getDrawable()).getBitmap();
        // Worked: x = 10 lies in the red half (x < 25) and x = 40 in the blue half; the popup's
        // own image keeps the halves unmixed.
        assertEquals(RED, shown.getPixel(10, 25));
        assertEquals(BLUE, shown.getPixel(40, 25));
        // The backdrop is a blurred copy: red near the edge of the halves takes in blue.
        Bitmap backdrop = ((BitmapDrawable) ((View) memberImage.getParent()).getBackground()).getBitmap();
        // x = 20 is five pixels from the colour edge at 25, so blurring mixes blue into red there.
        // x = 2 is far enough to stay pure red.
        int nearEdge = backdrop.getPixel(20, 25);
        assertTrue(Color.red(nearEdge) > 0 && Color.blue(nearEdge) > 0);
        assertEquals(RED, backdrop.getPixel(2, 25));

        RecyclerView swipe = content.findViewById(R.id.members_Recycler_view);
        // The popup's own list holds every member of the state, here two.
        assertEquals(2, swipe.getAdapter().getItemCount());
        // Tapping the second item swaps every field and the photo inside the same popup content.
        card(swipe, 1).performClick();
        TestSupport.idle();
        assertEquals("Dr. Mona", text(content, R.id.memberName));
        assertEquals("Position of Dr. Mona", text(content, R.id.memberPosition));
        assertEquals("About Dr. Mona", text(content, R.id.memberDes));
        assertEquals("Goals of Dr. Mona", text(content, R.id.memberGoals));
        assertEquals(BLUE, centre(memberImage));
    }

    @Test
    public void aCardReusedBeforeItsPhotoArrivesShowsNoOtherMembersPhoto() {
        putMember("MembersReused", "m1", "Dr. Amr", photo(RED, RED));
        putMember("MembersReused", "m2", "Dr. Mona", photo(BLUE, BLUE));
        // m2's photo is deleted from Storage, so his load can never produce a picture.
        FirebaseStorage.getInstance().getReference().child("MembersReused/MembersImages/m2/1").delete();
        View page = openPage1("u1", "Sara Adel", "MembersReused");
        RecyclerView list = page.findViewById(R.id.members_Recycler_view);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        // Binding to m1 starts its red photo load; binding to m2 before idling leaves that load in
        // flight.
        list.getAdapter().bindViewHolder(holder, 0);
        list.getAdapter().bindViewHolder(holder, 1);
        TestSupport.idle();
        // After idling, the photo tap opens the popup for the member now bound, m2.
        holder.itemView.findViewById(R.id.image).performClick();
        TestSupport.idle();
        View content = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Dr. Mona", text(content, R.id.memberName));
        ImageView memberImage = content.findViewById(R.id.member_image);
        // m1's red photo, which arrived after the rebind, must not appear in the popup.
        assertNull(shownPhoto(memberImage));

        // The same in the popup's own list of members.
        RecyclerView swipe = content.findViewById(R.id.members_Recycler_view);
        RecyclerView.ViewHolder swipeHolder = swipe.findViewHolderForAdapterPosition(0);
        // The same rebinding is done inside the popup's own list.
        swipe.getAdapter().bindViewHolder(swipeHolder, 0);
        swipe.getAdapter().bindViewHolder(swipeHolder, 1);
        TestSupport.idle();
        swipeHolder.itemView.performClick();
        TestSupport.idle();
        assertNull(shownPhoto(memberImage));
    }

    @Test
    public void aMemberDeletedAfterTheListLoadedOpensNothingAndBreaksNothing() {
        putMember("MembersGone", "m1", "Dr. Amr", photo(RED, RED));
        putMember("MembersGone", "m2", "Dr. Mona", photo(BLUE, BLUE));
        View page = openPage1("u1", "Sara Adel", "MembersGone");
        RecyclerView list = page.findViewById(R.id.members_Recycler_view);
        card(list, 0).findViewById(R.id.image).performClick();
        TestSupport.idle();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // m2 is removed after both lists have loaded, so each list still has an item for him.
        db("MembersGone/Members/m2").removeValue();
        card((RecyclerView) popup.getContentView().findViewById(R.id.members_Recycler_view), 1).performClick();
        TestSupport.idle();
        // Tapping his popup item leaves the shown member unchanged.
        assertEquals("Dr. Amr", text(popup.getContentView(), R.id.memberName));

        popup.dismiss();
        // A tap on the deleted member in the main list still opens a new popup, with an empty
        // name.
        card(list, 1).findViewById(R.id.image).performClick();
        TestSupport.idle();
        PopupWindow second = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(second != popup && second.isShowing());
        assertEquals("", text(second.getContentView(), R.id.memberName));
    }

    @Test
    public void theMovingHeartRunsOneLoopACardAndStopsWithTheScreen() {
        putMember("MembersHeart", "m1", "Dr. Amr", photo(RED, RED));
        View page = openPage1("u1", "Sara Adel", "MembersHeart");
        RecyclerView list = page.findViewById(R.id.members_Recycler_view);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        // Each bind of the card starts the heart animation loop.
        list.getAdapter().bindViewHolder(holder, 0);
        // 2050 ms in, the first loop is still running. The second bind must replace it rather than
        // start another loop beside it.
        TestSupport.idleFor(2050);
        list.getAdapter().bindViewHolder(holder, 0);
        TestSupport.idle();
        // Only the loop of the last bind is left, due in 4100 ms.
        assertEquals(SystemClock.uptimeMillis() + 4100, nextTask());

        // Destroying the activity must cancel the loop. 8200 ms is two 4100 ms loops, time enough
        // for any leftover task to reschedule itself.
        home.pause().stop().destroy();
        TestSupport.idleFor(8200);
        assertEquals("nothing is left to run once the screen is gone", 0, nextTask());
    }

    /** When the next task that the main looper holds is due; 0 when it holds none. */
    private static long nextTask() {
        // The value is compared against SystemClock.uptimeMillis(), so it is in the same uptime
        // milliseconds.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
    }

    @Test
    public void settingsShowAndSaveTheFixedValue() {
        View page = openPage1("u1", "Sara Adel", "Giza");
        // Written after the page opens but before the dialog, so the dialog must read the
        // preference when it opens; commit writes synchronously.
        HomeActivity.mySharedPreferences.edit().putString("fixed", "300").commit();

        page.findViewById(R.id.settingsButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText fixed = dialog.findViewById(R.id.fixed_spinner_sittingDialog);
        assertEquals("300", fixed.getText().toString());
        fixed.setText("450");
        // Saving must close the dialog and store the new value.
        dialog.findViewById(R.id.save_changes_sittingDialog).performClick();
        TestSupport.idle();
        assertFalse(dialog.isShowing());
        assertEquals("450", HomeActivity.mySharedPreferences.getString("fixed", ""));

        page.findViewById(R.id.settingsButton).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // Reopening builds a new dialog, which reads the saved 450.
        assertTrue(again != dialog && again.isShowing());
        assertEquals("450", ((EditText) again.findViewById(R.id.fixed_spinner_sittingDialog)).getText().toString());
    }

    @Test
    public void problemReportIsWrittenThenTheDialogCloses() {
        View page = openPage1("u7", "Omar Ali", "Giza");
        page.findViewById(R.id.reportButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SendProblemDialog);
        ((EditText) dialog.findViewById(R.id.problem_EditText_send_problem_dialog)).setText("Comments do not load");
        ((EditText) dialog.findViewById(R.id.advise_EditText_send_problem_dialog)).setText("Retry them once");
        // The report is read before any idling, so the click itself writes it.
        dialog.findViewById(R.id.problem_Button_send_problem_dialog).performClick();
        long tapped = SystemClock.uptimeMillis();

        @SuppressWarnings("unchecked")
        Map<String, Object> problems = (Map<String, Object>) TestSupport.read("System/Problems");
        assertEquals(1, problems.size());
        String key = problems.keySet().iterator().next();
        @SuppressWarnings("unchecked")
        Map<String, Object> report = (Map<String, Object>) problems.get(key);
        // The date depends on the day, so it is checked and removed. The remaining fields,
        // including the key repeated as id and state as "0", are compared as one string.
        assertEquals(TestSupport.today(), report.remove("date"));
        assertEquals("{advice=Retry them once, id=" + key + ", problem=Comments do not load, state=0,"
                + " user_id=u7, user_name=Omar Ali}", report.toString());

        // Worked: the dialog is still open 1900 ms after the tap and closed at 2000 ms.
        idleTo(tapped + 1900);
        assertTrue(dialog.isShowing());
        idleTo(tapped + 2000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void problemReportChecksNetworkThenProblemThenAdvice() {
        View page = openPage1("u7", "Omar Ali", "Giza");
        page.findViewById(R.id.reportButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText problem = dialog.findViewById(R.id.problem_EditText_send_problem_dialog);
        EditText advice = dialog.findViewById(R.id.advise_EditText_send_problem_dialog);
        View send = dialog.findViewById(R.id.problem_Button_send_problem_dialog);

        // No network first, with both fields empty.
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Offline with both fields empty, only the network check must fire.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send.performClick();
        long tapped = SystemClock.uptimeMillis();
        // Each check reports 1000 ms after the tap: nothing at 900 ms, the result at 1000 ms.
        idleTo(tapped + 900);
        assertNull(ShadowToast.getTextOfLatestToast());
        idleTo(tapped + 1000);
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        // No field error while offline, since the network is checked first.
        assertNull(problem.getError());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Then the problem, before the advice
        send.performClick();
        // Back online with both fields empty, only the problem field gets an error; the advice
        // field is left alone.
        tapped = SystemClock.uptimeMillis();
        idleTo(tapped + 900);
        assertNull(problem.getError());
        idleTo(tapped + 1000);
        assertEquals("Shouldn't be empty", String.valueOf(problem.getError()));
        assertNull(advice.getError());

        // Then the advice
        problem.setText("The list is empty");
        // The problem error is cleared by hand, so the later null check shows the third tap did
        // not set it again.
        problem.setError(null);
        send.performClick();
        tapped = SystemClock.uptimeMillis();
        idleTo(tapped + 900);
        assertNull(advice.getError());
        idleTo(tapped + 1000);
        assertEquals("Shouldn't be empty", String.valueOf(advice.getError()));
        assertNull(problem.getError());

        // After all delays no report exists, the dialog stays open, and the only toast shown was
        // the offline one.
        TestSupport.idleFor(3000);
        assertNull(TestSupport.read("System"));
        assertTrue(dialog.isShowing());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private View openPage1(String id, String name, String state) {
        home = TestSupport.startHome(id, name, state);
        activity = home.get();
        // viewPager is a static field; page 1 is selected and idled so the fragment's view exists.
        HomeActivity.viewPager.setCurrentItem(1);
        TestSupport.idle();
        // The fragment is found by its type; a page without one fails the test.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NavContentFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no NavContentFragment");
    }

    /** Puts a member the way the console would: his record, and his photo as a PNG. */
    private static void putMember(String state, String id, String name, Bitmap photo) {
        Map<String, Object> member = new HashMap<>();
        member.put("id", id);
        member.put("name", name);
        member.put("position", "Position of " + name);
        member.put("des", "About " + name);
        member.put("goals", "Goals of " + name);
        // The record goes under <state>/Members/<id>; its texts are built from the name, so the
        // popup's fields are predictable.
        db(state + "/Members/" + id).setValue(member);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The photo goes under <state>/MembersImages/<id>/1 as image/png; idling lets the upload
        // finish before the page opens.
        FirebaseStorage.getInstance().getReference().child(state + "/MembersImages/" + id + "/1")
                .putBytes(png.toByteArray(), new StorageMetadata.Builder().setContentType("image/png").build());
        TestSupport.idle();
    }

    /** A 50x50 photo, its left half of one colour and its right half of another. */
    private static Bitmap photo(int left, int right) {
        Bitmap photo = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 50; y++) {
                // x < 25 takes the left colour, so columns 0 to 24 are left and 25 to 49 are
                // right.
                photo.setPixel(x, y, x < 25 ? left : right);
            }
        }
        return photo;
    }

    private static DatabaseReference db(String path) {
        // The path may contain slashes, which child resolves as nested nodes.
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    private static View card(RecyclerView list, int position) {
        // Returns null's itemView, and so throws, when the position is not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Animations move Robolectric's clock on a frame at a time: delays count from a tap's end. */
    private static void idleTo(long uptime) {
        // Worked: after a tap at T that left the clock at T + 16, idleTo(T + 900) idles 884 ms. A
        // target already passed idles 0 ms.
        TestSupport.idleFor(Math.max(0, uptime - SystemClock.uptimeMillis()));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The photo that an image view shows, null for none. */
    private static Bitmap shownPhoto(ImageView image) {
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static int centre(View image) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        // Worked: for an unscaled 50 x 50 photo this reads (25, 25), the first column of the right
        // half, so photo(RED, BLUE) gives BLUE.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static PorterDuffColorFilter filter(int color) {
        // The asserts rely on PorterDuffColorFilter's equals, which compares both colour and mode.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
