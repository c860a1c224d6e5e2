package com.fenbelor.mostafaaboelnasr.dentsyndicate;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.ApiNews.StartFragment;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.MainActivity;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.fragments.WelcomeFragment;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import newsapi.NewsApiServer;

import static com.fenbelor.mostafaaboelnasr.dentsyndicate.TestSupport.idle;
import static com.fenbelor.mostafaaboelnasr.dentsyndicate.TestSupport.idleFor;
import static com.fenbelor.mostafaaboelnasr.dentsyndicate.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The start page of dental news (StartFragment in MainActivity) against the news API stand-in on
 * 127.0.0.1. The sample holds 12 dental articles, newest first as below: page 1 is the first 6.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

    /**
     * Index i is adapter position i: page 1 is indices 0 to 5 and page 2 is 6 to 11.
     */
    private static final String[] TITLES = {
            "Dental students train on new practice models",
            "Flossing tips for beginners",
            "School brushing programme reaches forty classes",
            "Town dental clinic adds evening hours",
            "Mobile dental unit visits three villages",
            "Fluoride varnish for young children",
            "What to do about a chipped tooth",
            "How often to replace a toothbrush",
            "Quieter drills ease nervous patients",
            "Sugar-free gum and tooth decay",
            "Syndicate opens registration for spring courses",
            "Gum health and heart health"};
    /** null: the article has no author. */
    private static final String[] AUTHORS = {"Mona Adel", "Youssef Samir", null, "Nadia Fouad",
            "Sara Mahmoud", "Tarek Ali", "Ahmed Reda", "Hany Kamal", "Dina Hamed", "Omar Saleh",
            "Rania Zaki", "Karim Nabil"};
    /** The one article without an image. */
    private static final int NO_IMAGE = 4;

    private NewsApiServer server;
    private MainActivity activity;
    private RecyclerView list;
    private SwipeRefreshLayout swipe;

    /**
     * newsApiUrl is static and outlives a test, so each test sets it against its own server before
     * start().
     */
    @Before
    public void setUp() throws Exception {
        server = NewsApiServer.start();
        StartFragment.newsApiUrl = server.url();
        // Robolectric creates no provider from the manifest, and Picasso.get() needs this one.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Runs after a failed test too, so no server outlives its test.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    // ------------------------------------------------------------------ jobs

    /** The list: page 1 as six cards; the null author and the missing image are hidden. */
    @Test
    @Config(qualifiers = "h2400dp") // all six cards on screen at once, none reused
    public void showsPageOneAsCards() throws Exception {
        start();

        // One page is six articles.
        assertEquals(6, list.getAdapter().getItemCount());
        for (int i = 0; i < 6; i++) {
            View card = card(i);
            assertEquals(TITLES[i], text(card, R.id.title));
            assertFalse(text(card, R.id.description).isEmpty());
            // The date is shown as the API gives it, for example in the form yyyy-MM-ddTHH:mm:ssZ,
            // not reformatted.
            assertTrue(text(card, R.id.publish_at),
                    text(card, R.id.publish_at).matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z"));
            checkAuthorAndImage(card, i);
        }
        assertEquals("The faculty replaced its old training jaws with realistic models.",
                text(card(0), R.id.description));
        // Every card is on screen, yet nothing more is asked before the user drags.
        assertEquals(1, StartFragment.page);
        assertEquals(View.GONE, StartFragment.progress_barLoadMore.getVisibility());
    }

    /** Load more: a drag to the last card shows the small spinner and appends page 2. */
    @Test
    public void dragToLastCardAppendsPageTwo() throws Exception {
        start();

        dragUp();
        // Checked before any idle: the spinner must show during the drag itself, not once the
        // answer arrives.
        assertEquals(View.VISIBLE, StartFragment.progress_barLoadMore.getVisibility());
        waitForLoadMore();

        // 6 from page 1 plus 6 from page 2.
        assertEquals(12, list.getAdapter().getItemCount());
        // Positions 5 and 6 sit on both sides of the page boundary, so the append keeps the order.
        assertEquals(TITLES[5], text(card(5), R.id.title));
        assertEquals(TITLES[6], text(card(6), R.id.title));
        assertEquals(View.GONE, StartFragment.progress_bar.getVisibility());
    }

    /** Pull to refresh after page 2 was loaded: the list is rebuilt from page 1 (page set back). */
    @Test
    public void pullToRefreshRebuildsFromPageOne() throws Exception {
        start();
        // Counted after the first load. A new queue made by load more or refresh would raise the
        // count at the end.
        long volleyThreads = volleyThreads();
        dragUp();
        waitForLoadMore();
        assertEquals(12, list.getAdapter().getItemCount());
        // The pull only starts a refresh when the list is at its top.
        list.scrollToPosition(0);
        idle();

        pullToRefresh();
        waitForNews();

        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(TITLES[0], text(card(0), R.id.title));
        assertEquals(1, StartFragment.page);
        assertFalse(swipe.isRefreshing());
        assertEquals("one request queue serves every load", volleyThreads, volleyThreads());
    }

    /** Error: with the API unreachable the error shows and the spinners stop; try again loads. */
    @Test
    public void unreachableApiShowsErrorAndTryAgainLoads() throws Exception {
        // Starts and stops a server to get a local URL with nothing listening, so requests fail at
        // once instead of timing out.
        NewsApiServer closed = NewsApiServer.start();
        StartFragment.newsApiUrl = closed.url();
        closed.stop();
        start();
        View loadError = activity.findViewById(R.id.load_error);

        assertEquals(View.VISIBLE, loadError.getVisibility());
        assertEquals(View.GONE, StartFragment.progress_bar.getVisibility());
        assertEquals(View.GONE, StartFragment.progress_barLoadMore.getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());

        // A pull while the API is still away: the refresh spinner stops too.
        pullToRefresh();
        waitForNews();
        assertFalse(swipe.isRefreshing());
        assertEquals(View.VISIBLE, loadError.getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());

        // The URL is read again for each request, so switching it back makes try again reach the
        // live server.
        StartFragment.newsApiUrl = server.url();
        activity.findViewById(R.id.tryAgain).performClick();
        waitForNews();
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(TITLES[0], text(card(0), R.id.title));
        assertEquals(View.GONE, loadError.getVisibility());
    }

    /** A card's picture: the stand-in's placeholder for the article, a solid 320x180 green. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels
    public void cardShowsTheServedPicture() throws Exception {
        start();
        ImageView img = (ImageView) card(0).findViewById(R.id.img);
        // Picasso hands the picture on through a delayed message, so the clock is moved on too.
        idleUntil(() -> {
            // Each round moves the clock 300 ms, until Picasso's delayed delivery has run.
            idleFor(300);
            return img.getDrawable() != null;
        });

        Bitmap picture = ((BitmapDrawable) img.getDrawable()).getBitmap();
        assertEquals(320, picture.getWidth());
        // (160, 90) is the centre of the 320x180 picture.
        assertEquals(Color.rgb(0x43, 0xA0, 0x47), picture.getPixel(160, 90));
    }

    /** The round button opens WelcomeFragment in viewpagerMain. */
    @Test
    public void roundButtonOpensWelcome() throws Exception {
        start();

        activity.findViewById(R.id.fab).performClick();
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.viewpagerMain)
                instanceof WelcomeFragment);
        assertTrue(activity.findViewById(R.id.welcomeSignIn).isShown());
        // One entry: opening the welcome page is added to the back stack, so back returns to the
        // list.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    // ------------------------------------------------------------------ rules

    /**
     * The page count: no load from layout or a scroll without a touch; one page per drag, however
     * long the drag goes on at the end.
     */
    @Test
    public void loadsOnePagePerDragOnly() throws Exception {
        start();

        // scrollBy sends no touch events, so reaching the end must not count as a drag.
        list.scrollBy(0, 5000); // to the last card without a touch, as a fling or code would
        idle();
        assertEquals(1, StartFragment.page);
        assertEquals(View.GONE, StartFragment.progress_barLoadMore.getVisibility());
        list.scrollToPosition(0);
        idle();

        dragUp(); // reaches the last card, then keeps going to the bottom
        // The page number rises as soon as the drag reaches the end, before the answer arrives.
        assertEquals(2, StartFragment.page);
        waitForLoadMore();
        assertEquals(12, list.getAdapter().getItemCount());

        // Page 3 asks for items 13 to 18, which do not exist; the empty answer must still hide the
        // spinner.
        dragUp(); // page 3: the sample holds only 12, nothing is appended and the spinner stops
        assertEquals(3, StartFragment.page);
        waitForLoadMore();
        assertEquals(12, list.getAdapter().getItemCount());
    }

    /**
     * Author and image hiding follows each article while cards are reused on scrolling: a card
     * that hid a null author or a missing image shows them again for the next article.
     */
    @Test
    public void hidingFollowsEachArticleWhenCardsAreReused() throws Exception {
        start();
        dragUp();
        waitForLoadMore();
        list.scrollToPosition(0);
        idle();

        int seen = 0;
        // 15 steps down by 400 px, then 15 back up, so cards are reused in both directions.
        for (int step = 0; step < 30; step++) {
            for (int c = 0; c < list.getChildCount(); c++) {
                View card = list.getChildAt(c);
                int position = list.getChildAdapterPosition(card);
                assertEquals(TITLES[position], text(card, R.id.title));
                checkAuthorAndImage(card, position);
                // One bit per adapter position, 0 to 11.
                seen |= 1 << position;
            }
            list.scrollBy(0, step < 15 ? 400 : -400);
            idle();
        }
        // (1 << 12) - 1 = 4095: bits 0 to 11 set, so every position was checked at least once.
        assertEquals("every card was seen", (1 << 12) - 1, seen);
    }

    // ------------------------------------------------------------------ helpers

    /** The dispatcher threads of all Volley request queues started so far. */
    private static long volleyThreads() {
        // Volley's cache and network dispatchers are Thread subclasses in that package, so each
        // live queue adds its own threads to this count.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith("com.android.volley.")).count();
    }

    private void start() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.posts_Recycler_view);
        swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh);
        waitForNews();
    }

    /** Idles while Volley's answer comes, then lays the list out. */
    private static void waitForNews() throws InterruptedException {
        idleUntil(() -> StartFragment.progress_bar.getVisibility() != View.VISIBLE);
        idle();
    }

    private static void waitForLoadMore() throws InterruptedException {
        idleUntil(() -> StartFragment.progress_barLoadMore.getVisibility() != View.VISIBLE);
        idle();
    }

    /** One slow finger drag upwards over the list, far enough to reach the bottom. */
    private void dragUp() {
        // Starts 20 px above the bottom of the list and moves 3000 px up, well past its top, in
        // 100 steps of 50 ms.
        drag(swipe.getHeight() - 20, -3000, 100);
    }

    /**
     * A finger pulling the list down from its top, far enough to refresh, then the refresh
     * listener, as the end of the spinner's animation calls it (Robolectric does not end view
     * animations through View.onAnimationEnd, which SwipeRefreshLayout waits for).
     */
    private void pullToRefresh() throws Exception {
        // From 20 px below the top to 20 px above the bottom, in 20 steps, which is past the
        // refresh trigger distance.
        drag(20, swipe.getHeight() - 20, 20);
        assertTrue("the pull started a refresh", swipe.isRefreshing());
        // Reads a private field of the support library by name; if that field is renamed, this
        // throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Touch events through the SwipeRefreshLayout; the finger rests before it lifts (no fling). */
    private void drag(float fromY, float toY, int steps) {
        long t = SystemClock.uptimeMillis();
        // A quarter of the width, clear of the centre where the round button can sit.
        float x = swipe.getWidth() / 4f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= steps; i++) {
            // Moves are 50 ms apart, so 100 steps span 5 seconds, slow enough to count as a drag
            // rather than a fling.
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * i / steps, 0));
        }
        // The finger lifts at the last position 1000 ms after the last move, so the measured
        // velocity is near zero. With 100 steps, it lifts at t + 6000.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 50 + 1000,
                MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** The card at the position, scrolled into view: pictures arriving change the cards' heights. */
    private View card(int position) {
        // Without the scroll, findViewHolderForAdapterPosition returns null for a position that is
        // not laid out.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static void checkAuthorAndImage(View card, int position) {
        String title = TITLES[position];
        // An author's text and its divider are hidden together.
        int author = AUTHORS[position] == null ? View.GONE : View.VISIBLE;
        assertEquals(title, author, card.findViewById(R.id.author).getVisibility());
        assertEquals(title, author, card.findViewById(R.id.author_divider).getVisibility());
        if (AUTHORS[position] != null) {
            assertEquals(AUTHORS[position], text(card, R.id.author));
        }
        // The image and its background are hidden together, only for the article without an image.
        int image = position == NO_IMAGE ? View.GONE : View.VISIBLE;
        assertEquals(title, image, card.findViewById(R.id.img).getVisibility());
        assertEquals(title, image, card.findViewById(R.id.bk_img).getVisibility());
    }
}
