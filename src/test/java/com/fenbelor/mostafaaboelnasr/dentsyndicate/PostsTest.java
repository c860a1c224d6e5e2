/*
 * Robolectric tests of the home screen's news list for one state. Each test seeds Firebase
 * Database records under <state>/News, and pictures in Firebase Storage, through the post and
 * store helpers. It then starts HomeActivity as ME and checks the cards of posts_Recycler_view,
 * the popups they open, and posting and deleting by admins. The root reference is taken again
 * after the database is cleared before every test, so no posts or admins carry over. The tap,
 * store, stored and card helpers call TestSupport.idle, so asserts that follow them see the
 * results of the work those calls started.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.*;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.models.postModuel;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.popups.PhotoFullPopupWindow;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.popups.PostFullPopupWindow;
import com.google.firebase.database.*;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The posts of a state on the home screen (NewsFragment, posts_RecyclerAdapter). */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {
    /**
     * ME is the viewer that home() always starts with. STATE is the state whose posts he sees.
     * OTHER is a second state: its posts must stay out of his list unless an activity is started
     * with OTHER.
     */
    private static final String ME = "user7", NAME = "Sara Nabil", STATE = "Menoufia", OTHER = "Qalyubia";
    /**
     * The gallery permission the activity is expected to request; the tests grant exactly this
     * string.
     */
    private static final String PICK = "android.permission.READ_MEDIA_IMAGES";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp after clearing, so every helper writes under the same emptied root.
     */
    private DatabaseReference root;

    @Before
    public void setUp() {
        TestSupport.clearDatabase();
        root = FirebaseDatabase.getInstance().getReference();
    }

    @Test
    public void postsOfTheStateNewestFirstWithVoteBarsAndOwnVotesDimmed() {
        // Posts are pushed in this order, so their push keys run oldest to newest. This one has
        // three up votes (ME, u1, u3), one down vote (u2) and two comments.
        post(STATE, "Oldest news", "0", "+" + ME, "+u1", "+u3", "-u2", "#c1", "#c2");
        post(STATE, "Even news", "0", "+u1", "-u2");
        post(STATE, "Quiet news", "0");
        // The newest post carries ME's own down vote plus one from another user.
        post(STATE, "Newest news", "0", "-" + ME, "-u4");
        // Written to the other state, so the list must hold four cards, not five.
        post(OTHER, "Another state", "0");
        RecyclerView list = list(home());
        assertEquals(4, list.getAdapter().getItemCount());
        View a = card(list, 0), b = card(list, 1), c = card(list, 2), d = card(list, 3);
        // Adapter position 0 holds the oldest post but is drawn lowest; the last position, the
        // newest post, sits on top.
        assertTrue(d.getTop() < c.getTop() && c.getTop() < b.getTop() && b.getTop() < a.getTop());
        assertEquals("Newest news", text(d, R.id.postTextView));
        assertEquals("Dr Hany Adel", text(a, R.id.usernameTextView));
        assertEquals("hany_adel", text(a, R.id.username));
        assertEquals("2024/5/3 at 9:05", text(a, R.id.post_time));
        // Worked: the oldest post's upVote node holds ME, u1 and u3, giving 3; downVote holds u2,
        // giving 1; the total shown is 4.
        assertEquals("3", text(a, R.id.upvotes));
        assertEquals("1", text(a, R.id.downvotes));
        assertEquals("4", text(a, R.id.votes));
        assertEquals("2", text(a, R.id.comments));
        // the vote bar: the up share in whole percent; none or equal votes split it evenly
        assertWeights(a, 75, 25);
        // Worked: 3 up of 4 gives 3 * 100 / 4 = 75 for the up bar and 25 for the down bar. 1 up
        // and 1 down gives 50/50. With no votes the bar is still 50/50, so no share is taken of
        // zero. 0 up and 2 down gives 0 and 100.
        assertWeights(b, 50, 50);
        assertWeights(c, 50, 50);
        assertWeights(d, 0, 100);
        // his own vote is dimmed on the side he chose; posts he did not vote on stay undimmed
        assertAlphas(a, 0.4f, 1f);
        // Worked: ME up-voted the oldest post, so only card a's up arrow drops to 0.4. He
        // down-voted the newest post, so only card d's down arrow does.
        assertAlphas(b, 1f, 1f);
        assertAlphas(c, 1f, 1f);
        assertAlphas(d, 1f, 0.4f);
    }

    @Test
    public void pictureFlaggedOneIsLoadedAndCardOpensThePopups() {
        // An image flag of "1" marks a post whose picture is looked up at <state>/NewsImages/<post
        // key>/1; "0" marks a post without one.
        String with = post(STATE, "With picture", "1");
        post(STATE, "No picture", "0");
        // Stored before the activity starts, so the card's load finds it.
        store(STATE + "/NewsImages/" + with + "/1", png(40, 30));
        RecyclerView list = list(home());
        View card = card(list, 0);
        assertTrue(shown(card, R.id.postImageBorder));
        // The 40-pixel width shows that the stored PNG itself was decoded into the card.
        assertEquals(40, ((BitmapDrawable) ((ImageView) find(card, R.id.postImage)).getDrawable()).getBitmap().getWidth());
        assertFalse(shown(card(list, 1), R.id.postImageBorder));

        // the picture opens the photo popup, the text and the comment count the post popup
        tap(card, R.id.postImage);
        assertTrue(latestPopup() instanceof PhotoFullPopupWindow);
        // Each popup is dismissed before the next tap, so latestPopup returns the newly opened one
        // and its isShowing check means something.
        latestPopup().dismiss();
        tap(card, R.id.post_contentRelativeLayout);
        assertTrue(latestPopup() instanceof PostFullPopupWindow);
        latestPopup().dismiss();
        tap(card, R.id.showCommentsRelativeLayout);
        assertTrue(latestPopup() instanceof PostFullPopupWindow);
    }

    @Test
    public void aCardReusedBeforeItsPictureArrivesKeepsItsOwnPost() {
        // Only the first post's picture is stored. The second post is flagged "1" but has nothing
        // in Storage, so its own load can never fill the view.
        String with = post(STATE, "With picture", "1");
        post(STATE, "Picture lost", "1");
        store(STATE + "/NewsImages/" + with + "/1", png(40, 30));
        RecyclerView list = list(home());
        // The holder at position 1 shows the post without a stored picture, so its image view
        // starts empty.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        ImageView image = (ImageView) find(holder.itemView, R.id.postImage);
        assertNull(image.getDrawable());
        // Binding the same holder to post 0 starts that post's picture load. Binding back to 1
        // before idling leaves that load still in flight.
        list.getAdapter().bindViewHolder(holder, 0);
        list.getAdapter().bindViewHolder(holder, 1);
        TestSupport.idle();
        // Once the load has finished, post 0's picture must not land on the holder that now shows
        // post 1.
        assertNull(image.getDrawable());
    }

    @Test
    public void noPostsOrNoNetworkShowTheirViewAndATapSearchesAgain() {
        HomeActivity home = home();
        // With no posts in the state the empty view shows. The post added afterwards is only found
        // once that view is tapped.
        assertTrue(shown(home, R.id.no_items_visits_specific_day_dialog));
        post(STATE, "Arrived later", "0");
        tap(home, R.id.no_items_visits_specific_day_dialog);
        assertFalse(shown(home, R.id.no_items_visits_specific_day_dialog));
        assertEquals("Arrived later", postText(list(home), 0));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network stands for being offline; the previous info is kept so it can be
        // restored.
        shadowOf(cm).setActiveNetworkInfo(null);
        home = home();
        assertTrue(shown(home, R.id.no_internet_visits_specific_day_dialog));
        // While offline the list stays empty, even though the database holds a post.
        assertEquals(0, list(home).getAdapter().getItemCount());
        shadowOf(cm).setActiveNetworkInfo(online);
        // The network is restored before the tap, so the retry can load the post and hide the
        // offline view.
        tap(home, R.id.no_internet_visits_specific_day_dialog);
        assertFalse(shown(home, R.id.no_internet_visits_specific_day_dialog));
        assertEquals("Arrived later", postText(list(home), 0));
    }

    @Test
    public void adminPostsTextInHisOwnStateAndEmptyTextIsRefused() {
        // ME becomes an admin, and his state is STATE, so the add-post form must show.
        admin(ME);
        String earlier = post(STATE, "Earlier news", "0", "+u1", "-u2");
        HomeActivity home = home();
        assertTrue(shown(home, R.id.addPost_full_LinearLayout));
        EditText field = (EditText) find(home, R.id.post_editText);

        // Text of spaces only counts as empty: the field gets an error, and neither a new News
        // child nor lastNewsChild is written.
        field.setText("   ");
        tap(home, R.id.addPostImageButton);
        assertEquals("enquire !", String.valueOf(field.getError()));
        assertEquals(1, news().size());
        assertNull(TestSupport.read("lastNewsChild"));

        field.setText("Meeting on Friday");
        tap(home, R.id.addPostImageButton);
        Map<?, ?> news = news();
        // Removing the earlier key leaves only the new post, whose push key the test cannot know
        // in advance.
        news.remove(earlier);
        String key = (String) news.keySet().iterator().next();
        Map<?, ?> stored = (Map<?, ?>) news.get(key);
        // date and hour depend on the clock, so the expected map copies them from the stored
        // record. Map equality compares every entry, so the record must hold exactly these fields
        // and nothing more.
        assertEquals(map("postID", key, "image", "0", "userId", ME, "postName", NAME, "postUserName", "sara_nabil",
                "text", "Meeting on Friday", "date", stored.get("date"), "hour", stored.get("hour")), stored);
        // The same record is mirrored under lastNewsChild/<state>.
        assertEquals(stored, TestSupport.read("lastNewsChild/" + STATE));

        RecyclerView list = list(home);
        // The new post lands at position 1 and is drawn above the earlier post at 0.
        assertTrue(card(list, 1).getTop() < card(list, 0).getTop());
        assertEquals("Meeting on Friday", postText(list, 1));
        // redrawn, the earlier post he never voted on must not look voted
        assertAlphas(card(list, 0), 1f, 1f);
    }

    @Test
    public void postingAndDeletingAreHiddenFromNonAdminsAndAdminsOfAnotherState() {
        // An admin record exists, but for another user, so ME is a plain user here.
        admin("someone else");
        post(STATE, "Menoufia news", "0");
        post(OTHER, "Qalyubia news", "0");
        HomeActivity home = home();
        assertFalse(shown(home, R.id.addPost_full_LinearLayout));
        assertFalse(shown(card(list(home), 0), R.id.deleteNewsButton));

        // an admin of Menoufia (saved state) who views Qalyubia (the state he was started with)
        admin(ME);
        Intent intent = new Intent(app, HomeActivity.class).putExtra("id", ME).putExtra("name", NAME).putExtra("state", OTHER);
        // Built directly rather than through home(), so the state extra can differ from STATE.
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        TestSupport.idle();
        // An admin of STATE who views OTHER sees neither the form nor the delete button.
        assertFalse(shown(home, R.id.addPost_full_LinearLayout));
        assertEquals("Qalyubia news", postText(list(home), 0));
        assertFalse(shown(card(list(home), 0), R.id.deleteNewsButton));
    }

    @Test
    public void adminPostsAPictureFromTheGalleryOnceAllowed() {
        admin(ME);
        HomeActivity home = home();
        // not allowed yet: only the permission request (code 123) starts, no gallery
        assertFalse(Intent.ACTION_CHOOSER.equals(chooseFromLibrary(home).intent.getAction()));
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertEquals(123, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(PICK, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        // the user allows it: the gallery opens, and he picks a picture
        shadowOf(app).grantPermissions(PICK);
        // The grant is set on the shadow application before the callback, so the activity finds
        // the permission held when it reacts.
        home.onRequestPermissionsResult(123, new String[]{PICK}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult gallery = shadowOf(home).getNextStartedActivityForResult();
        // The chooser wraps the real pick intent in EXTRA_INTENT, and that inner intent asks for
        // any image type.
        assertEquals("image/*", ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://media/images/42");
        byte[] photo = png(1000, 1400);
        // The content resolver answers the picked URI with a generated 1000 x 1400 PNG.
        shadowOf(home.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo));
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // shown compressed: halved until it fits 612 x 816
        assertEquals(500, ((BitmapDrawable) ((ImageView) find(home, R.id.add_image_ImageView)).getDrawable()).getBitmap().getWidth());

        ((EditText) find(home, R.id.post_editText)).setText("New clinic photo");
        // Worked: 1000 x 1400 is halved once to 500 x 700, which fits within 612 x 816. So the
        // preview is 500 wide and the uploaded picture 700 high.
        tap(home, R.id.addPostImageButton);
        String key = (String) news().keySet().iterator().next();
        // Posting with a picture sets the flag to "1" and uploads the picture under the new post's
        // key.
        assertEquals("1", ((Map<?, ?>) news().get(key)).get("image"));
        byte[] uploaded = stored(STATE + "/NewsImages/" + key + "/1");
        assertEquals(700, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getHeight());
        // allowed now, the next pick opens the gallery at once
        assertEquals(Intent.ACTION_CHOOSER, chooseFromLibrary(home).intent.getAction());
    }

    @Test
    public void adminDeletesAPostAfterConfirmingAndCancelKeepsIt() {
        admin(ME);
        // The post to delete has a picture and ME's own down vote, and it sits at position 0.
        String gone = post(STATE, "To delete", "1", "-" + ME);
        post(STATE, "Nobody voted", "0");
        post(STATE, "Voted up", "0", "+" + ME);
        String picture = STATE + "/NewsImages/" + gone + "/1";
        // Three arbitrary bytes are enough: the test only checks that the file exists and later
        // that it is gone.
        store(picture, new byte[]{1, 2, 3});
        RecyclerView list = list(home());
        View card = card(list, 0);
        assertTrue(shown(card, R.id.deleteNewsButton));

        tap(card, R.id.deleteNewsButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel keeps all three posts and the picture.
        assertEquals(3, news().size());
        assertNotNull(stored(picture));

        tap(card, R.id.deleteNewsButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the Storage delete finish before stored() checks it.
        TestSupport.idle();
        assertFalse(news().containsKey(gone));
        assertNull(stored(picture));
        // Removing post 0 shifts the others down one position. The holder that showed the down
        // vote now shows a post nobody voted on.
        assertEquals("Nobody voted", postText(list, 0));
        assertEquals("Voted up", postText(list, 1));
        // each remaining card shows its own vote, none on the card that showed the deleted one
        assertAlphas(card(list, 0), 1f, 1f);
        assertAlphas(card(list, 1), 0.4f, 1f);
    }

    /** A post as the console would add it, with up votes "+id", down votes "-id", comments "#text". */
    private String post(String state, String text, String image, String... extras) {
        // push() gives each post a fresh time-ordered key, which is also stored as the record's
        // own id.
        DatabaseReference ref = root.child(state).child("News").push();
        ref.setValue(new postModuel(ref.getKey(), image, "admin1", "Dr Hany Adel", "hany_adel", text, "2024/5/3", "9:05"));
        for (String extra : extras) {
            // The first character picks the kind, and the rest is the voter id or the comment
            // text.
            String id = extra.substring(1);
            if (extra.startsWith("#")) {
                // Every comment is written by u9.
                ref.child("Comments").push().setValue(map("id", "u9", "text", id));
            } else {
                // Votes are keyed by voter id, so repeating a voter on the same side overwrites
                // his vote rather than adding one.
                ref.child(extra.startsWith("+") ? "upVote" : "downVote").child(id)
                        .setValue(map("user_id", id, "user_name", "Name " + id));
            }
        }
        // Returned so callers can build Storage paths or find the record again.
        return ref.getKey();
    }

    private void admin(String userId) {
        // Each call pushes a new admin record, so earlier admins remain.
        root.child("admins").push().child("user_id").setValue(userId);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments are read as key, value pairs. An odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static void store(String path, byte[] bytes) {
        // No metadata is passed; idling afterwards lets the upload finish before anything reads
        // it.
        FirebaseStorage.getInstance().getReference().child(path).putBytes(bytes, null);
        TestSupport.idle();
    }

    private static byte[] stored(String path) {
        // The one-slot array lets the lambda set the result. It stays null when the file is
        // missing, since only the success listener fills it.
        final byte[][] got = {null};
        // Long.MAX_VALUE puts no limit on the download size.
        FirebaseStorage.getInstance().getReference().child(path).getBytes(Long.MAX_VALUE)
                .addOnSuccessListener(bytes -> got[0] = bytes);
        TestSupport.idle();
        return got[0];
    }

    private Map<?, ?> news() {
        // A map from each post's push key to that post's fields.
        return (Map<?, ?>) TestSupport.read(STATE + "/News");
    }

    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so decoding gives back exactly width x height.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static ShadowActivity.IntentForResult chooseFromLibrary(HomeActivity home) {
        tap(home, R.id.add_image_ImageView);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Choose from Library"
        TestSupport.idle();
        // Returns and removes the next activity started for a result, or null when there is none.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    private PopupWindow latestPopup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Fails at once if the popup was never opened or has already been dismissed.
        assertTrue(popup.isShowing());
        return popup;
    }

    private static View find(Object in, int id) {
        // Anything that is not an Activity is cast to View, so any other type throws
        // ClassCastException.
        return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    private static boolean shown(Object in, int id) {
        return find(in, id).getVisibility() == View.VISIBLE;
    }

    private static void tap(Object in, int id) {
        find(in, id).performClick();
        // Idling after the click lets the asynchronous work its listeners started run to the end.
        TestSupport.idle();
    }

    private static HomeActivity home() {
        return TestSupport.startHome(ME, NAME, STATE).get();
    }

    private static RecyclerView list(Activity home) {
        return (RecyclerView) home.findViewById(R.id.posts_Recycler_view);
    }

    private static View card(RecyclerView list, int position) {
        // Idles first so pending loads and layout finish. A position that is not laid out has no
        // holder, and the call then fails with a NullPointerException.
        TestSupport.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String postText(RecyclerView list, int position) {
        return text(card(list, position), R.id.postTextView);
    }

    private static String text(Object in, int id) {
        return ((TextView) find(in, id)).getText().toString();
    }

    private static void assertWeights(View card, int up, int down) {
        // Weights are compared with a delta of 0, so 75 must be exactly 75.0.
        assertEquals(up, ((LinearLayout.LayoutParams) find(card, R.id.vote_up_rate).getLayoutParams()).weight, 0f);
        assertEquals(down, ((LinearLayout.LayoutParams) find(card, R.id.vote_down_rate).getLayoutParams()).weight, 0f);
    }

    private static void assertAlphas(View card, float up, float down) {
        // Alphas are floats, so a tolerance of 0.001 is allowed.
        assertEquals(up, find(card, R.id.upvote).getAlpha(), 0.001f);
        assertEquals(down, find(card, R.id.downvote).getAlpha(), 0.001f);
    }
}
