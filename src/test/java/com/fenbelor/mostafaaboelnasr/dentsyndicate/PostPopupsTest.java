/*
 * Seeds posts, votes and comments directly under one state's News node, starts HomeActivity as
 * user u1, and taps a post card to open its post, photo or comments screens. Each test then checks
 * what those screens show and what they write back. The static lists in posts_RecyclerAdapter map
 * a post key to its card position and hold the per-post counters that the popups must keep in step
 * with. Popups are found as Robolectric's latest popup window, and dialogs through ShadowDialog.
 * Stored values are read back with a single-value listener followed by an idle pass.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.HomeActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.adapters.posts_RecyclerAdapter;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.dialogs.*;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments.NewsFragment;
import com.google.firebase.database.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

import static com.fenbelor.mostafaaboelnasr.dentsyndicate.TestSupport.idle;
import static com.fenbelor.mostafaaboelnasr.dentsyndicate.TestSupport.idleFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A post's popups, votes and comments, opened by tapping a card in HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class PostPopupsTest {
    /**
     * Posts live under STATE/News and home() signs in as ME, so only votes and comments by ME
     * count as the current user's.
     */
    private static final String STATE = "Menoufia", ME = "u1";

    @Before
    public void setUp() {
        TestSupport.clearDatabase();
    }

    @Test
    public void postPopupShowsPostCountsVoteBarAndCommentsOldestFirst() {
        // Image flag "0" makes a text post; tapping its content area opens the post popup.
        String key = post("Free check-ups", "0");
        vote(key, "upVote", "u2");
        vote(key, "upVote", "u3");
        vote(key, "downVote", "u4");
        comment(key, "u2", "first");
        comment(key, "u3", "second");
        comment(key, "u4", "third");
        home();

        View popup = open(key, R.id.post_contentRelativeLayout);
        View fullScreen = popup.findViewById(R.id.fullScreen);
        assertEquals(View.INVISIBLE, fullScreen.getVisibility());
        // The full-screen layer is hidden when the popup opens and becomes visible within 800 ms.
        idleFor(800);
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        // Two up votes, one down vote and three comments appear as 2 1 3 after the poster name,
        // the text and the time.
        assertEquals("Syndicate Free check-ups 2024/3/5,2:7 2 1 3", text(popup, R.id.usernameTextView,
                R.id.postTextView, R.id.post_time, R.id.upvotes, R.id.downvotes, R.id.comments));
        // With 2 up votes and 1 down vote, the expected bar weights are 66 and 34, whole numbers
        // that sum to 100.
        assertEquals("66.0 34.0", weight(popup, R.id.vote_up_rate) + " " + weight(popup, R.id.vote_down_rate));

        RecyclerView list = popup.findViewById(R.id.comments_dialog_Recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        // Rows follow push order, so the first comment written sits at position 0.
        assertEquals("Member u2 2024/3/6 at 3:8 first", text(row(list, 0), R.id.user_name_TextViewCard,
                R.id.dateComment_TextViewCard, R.id.textComment_TextViewCard));
        assertEquals("second third", commentText(list, 1) + " " + commentText(list, 2));
    }

    @Test
    public void postPopupVotesKeepOneVotePerUserAndCountsFollow() {
        String key = post("New fees", "0");
        // ME starts with a down vote, so the first up-vote click must move that vote rather than
        // add a second one.
        vote(key, "downVote", ME);
        vote(key, "upVote", "u2");
        // With a second post, the popup's post need not sit at card index 0, so counters are
        // looked up by key.
        post("Other", "0");
        home();
        View popup = open(key, R.id.showCommentsRelativeLayout);

        popup.findViewById(R.id.upvote).performClick();
        idleFor(1000);
        assertMyVote(key, "upVote", "downVote");
        assertCounts(popup, key, 2, 0);
        assertEquals(1f, popup.findViewById(R.id.upvote).getAlpha(), 0);

        // A second click on the same button leaves two up votes: ME's vote is neither removed nor
        // added again.
        popup.findViewById(R.id.upvote).performClick();
        idleFor(1000);
        assertEquals(2, ((Map<?, ?>) stored(votes(key, "upVote"))).size());
        assertCounts(popup, key, 2, 0);

        // Switching to down moves ME's vote, giving 1 up and 1 down on the popup, on the card and
        // in the counters.
        popup.findViewById(R.id.downvote).performClick();
        idleFor(1000);
        assertMyVote(key, "downVote", "upVote");
        assertCounts(popup, key, 1, 1);
        assertEquals(1f, popup.findViewById(R.id.downvote).getAlpha(), 0);
    }

    @Test
    public void verifiedUserAddsACommentShownAtTheEndOfTheList() {
        // The flag is stored at Users/u1/verified; Yes lets a comment through without the
        // verification dialog.
        verified("Yes");
        String key = post("The congress", "0");
        comment(key, "u2", "one");
        comment(key, "u3", "two");
        comment(key, "u4", "three");
        post("Other", "0"); // fewer posts than comments: the post list's index is too small
        home();
        View popup = open(key, R.id.post_contentRelativeLayout);

        send(popup, "See you there");
        idleFor(500);
        // Four comments now exist, and ME's newest one carries today's date.
        assertEquals(TestSupport.today(), lastComment(key, 4, "See you there").get("date"));

        RecyclerView list = popup.findViewById(R.id.comments_dialog_Recycler_view);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so a
        // holder at position 3 shows that the list scrolled to the new comment.
        RecyclerView.ViewHolder last = list.findViewHolderForAdapterPosition(3);
        assertNotNull("the new comment is scrolled into view", last);
        assertEquals("See you there", text(last.itemView, R.id.textComment_TextViewCard));
        assertEquals("", text(popup, R.id.comment_dialog_editText));
        assertEquals("4", text(popup, R.id.comments));
        // The counter list is indexed by the post's position in postIDS, not by its key.
        assertEquals(4, (int) posts_RecyclerAdapter.commentsCounter.get(posts_RecyclerAdapter.postIDS.indexOf(key)));
    }

    @Test
    public void postPopupCommentNeedsAVerifiedUserAndSomeText() {
        verified("No");
        String key = post("Members only", "0");
        comment(key, "u2", "only");
        HomeActivity home = home();
        View popup = open(key, R.id.post_contentRelativeLayout);

        // Not verified: sending opens DialogNeedVerification instead of writing a comment.
        send(popup, "Let me in");
        Dialog needVerification = ShadowDialog.getLatestDialog();
        assertTrue(needVerification instanceof DialogNeedVerification);
        // OK only closes the dialog.
        needVerification.findViewById(R.id.btn_ok).performClick();
        assertFalse(needVerification.isShowing());

        send(popup, "Let me in");
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof DialogNeedVerification);
        // Verify switches the home pager to page 1 and shows the profile layout; neither attempt
        // wrote a comment.
        again.findViewById(R.id.btn_verify).performClick();
        idle();
        assertEquals(1, HomeActivity.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, home.findViewById(R.id.profileLayout).getVisibility());
        assertEquals(1, commentCount(key));

        verified("Yes");
        // Even when verified, empty text writes nothing and opens no new dialog, so the latest
        // dialog is still the earlier one.
        send(popup, "");
        idleFor(1000);
        assertSame(again, ShadowDialog.getLatestDialog());
        assertEquals(1, commentCount(key));
        assertEquals("1", text(popup, R.id.comments));
    }

    @Test
    public void aUserWithNoVerifiedFlagIsAskedToVerifyInBothCommentScreens() {
        // No verified value is seeded for ME at all, and a missing flag gets the same prompt as No
        // on both screens.
        String key = post("No flag yet", "1");
        home();
        View popup = open(key, R.id.post_contentRelativeLayout);
        send(popup, "Hello");
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogNeedVerification);
        ShadowDialog.getLatestDialog().dismiss();
        // Both the dialog and the popup are dismissed before the photo popup is opened from the
        // image.
        latestPopup().dismiss();

        open(key, R.id.postImage).findViewById(R.id.showCommentsRelativeLayout).performClick();
        idle();
        // The comments dialog's views sit under its fullScreen root, so send works on it the same
        // way as on a popup.
        send(ShadowDialog.getLatestDialog().findViewById(R.id.fullScreen), "Hello");
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogNeedVerification);
        assertNull(stored(news().child(key).child("Comments")));
    }

    @Test
    public void closedPopupsNoLongerFollowTheVotes() {
        // The photo popup and the post popup are each opened and dismissed before any vote or
        // comment exists.
        String key = post("Closed early", "1");
        home();
        View photo = open(key, R.id.postImage);
        latestPopup().dismiss();
        View post = open(key, R.id.post_contentRelativeLayout);
        latestPopup().dismiss();
        // Writes made after dismissal must reach neither the closed views nor the static counters,
        // so all of them stay at zero.
        vote(key, "upVote", "u2");
        vote(key, "downVote", "u3");
        comment(key, "u4", "After closing");
        idle();
        assertEquals("0 0 0", counts(photo));
        assertEquals("0 0 0", counts(post));
        // Only one post exists, so its counters are at index 0.
        assertEquals(0, (int) posts_RecyclerAdapter.upVotesCounter.get(0));
        assertEquals(0, (int) posts_RecyclerAdapter.commentsCounter.get(0));
    }

    @Test
    public void photoPopupShowsPostVotesTogglesShadeOpensComments() {
        // Image flag "1" lets the card's image be tapped to open the photo popup.
        String key = post("Our new clinic", "1");
        vote(key, "upVote", "u2");
        vote(key, "downVote", ME);
        comment(key, "u2", "Nice");
        comment(key, "u3", "Congrats");
        home();

        View popup = open(key, R.id.postImage);
        assertEquals("Our new clinic", text(popup, R.id.description));
        // One up vote by u2, one down vote by ME and two comments give 1 1 2.
        assertEquals("1 1 2", counts(popup));

        // Moving ME's down vote to up gives 2 up and 0 down, with comments unchanged.
        popup.findViewById(R.id.upvote).performClick();
        idleFor(2000);
        assertMyVote(key, "upVote", "downVote");
        assertEquals("2 0 2", counts(popup));
        popup.findViewById(R.id.downvote).performClick();
        idleFor(2000);
        assertMyVote(key, "downVote", "upVote");

        ColorDrawable shade = (ColorDrawable) popup.findViewById(R.id.fullScreen).getBackground();
        int on = popup.getResources().getColor(R.color.shadowOn);
        int off = popup.getResources().getColor(R.color.shadowOff);
        // The first tap on the description turns the shade on at 500 ms (still off at 499 ms); a
        // second tap turns it off again after 500 ms.
        popup.findViewById(R.id.description).performClick();
        idleFor(499);
        assertEquals(off, shade.getColor());
        idleFor(1);
        assertEquals(on, shade.getColor());
        popup.findViewById(R.id.description).performClick();
        idleFor(500);
        assertEquals(off, shade.getColor());

        // The comments entry opens a CommentsDialog on top of the photo popup.
        popup.findViewById(R.id.showCommentsRelativeLayout).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommentsDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void commentsDialogListsAddsBehindTheGateAndVotes() {
        verified("No");
        String key = post("Board questions", "1");
        comment(key, "u2", "first");
        comment(key, "u3", "second");
        vote(key, "downVote", ME);
        home();
        open(key, R.id.postImage).findViewById(R.id.showCommentsRelativeLayout).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.findViewById(R.id.fullScreen);
        RecyclerView list = dialog.findViewById(R.id.comments_dialog_Recycler_view);
        assertEquals("first second", commentText(list, 0) + " " + commentText(list, 1));
        // The dialog has its own count view, separate from the popup's comment count.
        assertEquals("2", text(root, R.id.comments_TextView_CommentsDialog));

        send(root, "Why?");
        Dialog needVerification = ShadowDialog.getLatestDialog();
        assertTrue(needVerification instanceof DialogNeedVerification);
        needVerification.findViewById(R.id.btn_ok).performClick();
        // The verification gate leaves the two seeded comments as the only ones.
        assertEquals(2, commentCount(key));

        verified("Yes");
        send(root, "Why?");
        idleFor(1000);
        // Once ME is verified, the same text is stored as the third comment and appended at list
        // position 2.
        lastComment(key, 3, "Why?");
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Why?", commentText(list, 2));
        assertEquals("3", text(root, R.id.comments_TextView_CommentsDialog));
        send(root, "And?");
        idleFor(1000);
        assertEquals("a second comment keeps the first", 4, commentCount(key));
        assertEquals("4", text(root, R.id.comments_TextView_CommentsDialog));

        // The dialog has its own vote buttons, and they move ME's vote between upVote and downVote
        // as the popups do.
        dialog.findViewById(R.id.upvote).performClick();
        idleFor(2000);
        assertMyVote(key, "upVote", "downVote");
        dialog.findViewById(R.id.downvote).performClick();
        idleFor(2000);
        assertMyVote(key, "downVote", "upVote");
    }

    @Test
    public void deleteShowsOnOwnCommentsOnlyAndRemovesTheComment() {
        String key = post("Say something", "0");
        // The comment keys are kept so the test can check that deletion removes only ME's comment.
        String theirs = comment(key, "u2", "Theirs"), mine = comment(key, ME, "Mine");
        home();
        View popup = open(key, R.id.post_contentRelativeLayout);
        RecyclerView list = popup.findViewById(R.id.comments_dialog_Recycler_view);
        // The delete button is hidden on u2's comment and shown on ME's.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.deleteCommentButton).getVisibility());
        View delete = row(list, 1).findViewById(R.id.deleteCommentButton);
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms; the dialog closes and the comment is removed from the
        // database.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(500);
        assertFalse(confirm.isShowing());
        assertNull(stored(news().child(key).child("Comments").child(mine)));
        assertNotNull(stored(news().child(key).child("Comments").child(theirs)));
        assertEquals("1", text(popup, R.id.comments));
        // Every laid-out row now shows the other comment, so ME's row is gone from the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals("Theirs", text(list.getChildAt(i), R.id.textComment_TextViewCard));
        }
    }

    private static HomeActivity home() {
        // lastComment expects the display name passed here on each new comment.
        return TestSupport.startHome(ME, "Mona Ali", STATE).get();
    }

    /** Taps a view of the post's card; returns the opened popup's content. */
    private static View open(String key, int tapped) {
        // The card is found by the key's index in postIDS, and row scrolls it into view before the
        // tap.
        row(NewsFragment.recyclerView, posts_RecyclerAdapter.postIDS.indexOf(key)).findViewById(tapped).performClick();
        idle();
        // The newest popup window is taken as the one just opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void send(View screen, String comment) {
        ((TextView) screen.findViewById(R.id.comment_dialog_editText)).setText(comment);
        // Text and button are both looked up under screen, so this works on the post popup and on
        // the comments dialog alike; idle lets the write or the dialog happen.
        screen.findViewById(R.id.add_comment_Dialog_ImageView).performClick();
        idle();
    }

    private static View row(RecyclerView list, int position) {
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is laid out", holder);
        return holder.itemView;
    }

    private static String commentText(RecyclerView list, int position) {
        return text(row(list, position), R.id.textComment_TextViewCard);
    }

    private static String text(View root, int... ids) {
        StringBuilder texts = new StringBuilder();
        // Each text is prefixed with a space and the first space is then cut, giving
        // space-separated texts; at least one id is needed, because substring(1) of an empty
        // builder throws.
        for (int id : ids) texts.append(" ").append(((TextView) root.findViewById(id)).getText());
        return texts.substring(1);
    }

    private static float weight(View root, int id) {
        // The layout weight sets each part's share of the vote bar.
        return ((LinearLayout.LayoutParams) root.findViewById(id).getLayoutParams()).weight;
    }

    private static String counts(View root) {
        return text(root, R.id.upvotes, R.id.downvotes, R.id.comments);
    }

    /** The counts on the popup, on the card and in the list's counters. */
    private static void assertCounts(View popup, String key, int up, int down) {
        int position = posts_RecyclerAdapter.postIDS.indexOf(key);
        // The comment count is expected to be 0, so this check only fits posts without comments.
        assertEquals(up + " " + down + " 0", counts(popup));
        assertEquals(up + " " + down + " 0", counts(row(NewsFragment.recyclerView, position)));
        assertEquals(up, (int) posts_RecyclerAdapter.upVotesCounter.get(position));
        assertEquals(down, (int) posts_RecyclerAdapter.downVotesCounter.get(position));
    }

    private static DatabaseReference news() {
        return FirebaseDatabase.getInstance().getReference().child(STATE).child("News");
    }

    private static DatabaseReference votes(String key, String kind) {
        return news().child(key).child(kind);
    }

    private static void verified(String value) {
        FirebaseDatabase.getInstance().getReference().child("Users").child(ME).child("verified").setValue(value);
    }

    private static String post(String text, String image) {
        // push creates a new key that orders by creation time, and the record stores that key as
        // postID too.
        DatabaseReference ref = news().push();
        ref.setValue(record("postID", ref.getKey(), "image", image, "userId", "admin1", "postName", "Syndicate",
                "postUserName", "syndicate", "text", text, "date", "2024/3/5", "hour", "2:7"));
        return ref.getKey();
    }

    private static String comment(String key, String userId, String text) {
        DatabaseReference ref = news().child(key).child("Comments").push();
        ref.setValue(record("comment_id", ref.getKey(), "user_id", userId, "user_name", "Member " + userId,
                "text", text, "date", "2024/3/6", "hour", "3:8"));
        return ref.getKey();
    }

    private static void vote(String key, String kind, String userId) {
        votes(key, kind).child(userId).setValue(record("user_id", userId, "user_name", "Member " + userId,
                "date", "2024/3/6", "hour", "3:8"));
    }

    private static Map<String, Object> record(String... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static int commentCount(String key) {
        // Needs at least one stored comment: with none, stored returns null and size throws.
        return ((Map<?, ?>) stored(news().child(key).child("Comments"))).size();
    }

    private static void assertMyVote(String key, String kind, String other) {
        // ME's vote under kind must carry ME's id and today's date, and nothing of ME's may remain
        // under the other kind.
        assertEquals(ME, stored(votes(key, kind).child(ME).child("user_id")));
        assertEquals(TestSupport.today(), stored(votes(key, kind).child(ME).child("date")));
        assertNull(stored(votes(key, other).child(ME)));
    }

    /** The newest stored comment: this user's, with the text, under its key. */
    private static Map<?, ?> lastComment(String key, int count, String text) {
        // A TreeMap sorts the comment keys, and push keys sort by creation time, so the last entry
        // is the newest comment.
        TreeMap<?, ?> comments = new TreeMap<>((Map<?, ?>) stored(news().child(key).child("Comments")));
        assertEquals(count, comments.size());
        Map<?, ?> last = (Map<?, ?>) comments.lastEntry().getValue();
        // The record's comment_id must match its own key.
        assertEquals(comments.lastKey(), last.get("comment_id"));
        assertEquals(ME + " Mona Ali " + text, last.get("user_id") + " " + last.get("user_name") + " " + last.get("text"));
        return last;
    }

    private static Object stored(DatabaseReference ref) {
        // Same one-element-array pattern as read; the result is null when the path holds nothing
        // or the read did not finish during the idle pass.
        final Object[] value = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) { }
        });
        idle();
        return value[0];
    }
}
