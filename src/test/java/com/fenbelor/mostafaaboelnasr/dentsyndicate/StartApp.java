package com.fenbelor.mostafaaboelnasr.dentsyndicate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbelor.mostafaaboelnasr.dentsyndicate.ApiNews.StartFragment;
import com.fenbelor.mostafaaboelnasr.dentsyndicate.activities.MainActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import newsapi.NewsApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app's launcher in Robolectric, its host, against the news API stand-in. Run with
 * mvn -B -ntp test -Dtest=StartApp (the default test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Points the app at a freshly started API server, waits for the first page and its pictures,
     * then prints every visible text and writes the screen to target/screen.png.
     */
    @Test
    public void start() throws Exception {
        NewsApiServer server = NewsApiServer.start();
        StartFragment.newsApiUrl = server.url();
        // Robolectric creates no provider from the manifest, and Picasso.get() needs this one.
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // One 30-second budget covers both waits below. When it runs out, the screen is drawn as
        // it stands and the test does not fail.
        long deadline = System.currentTimeMillis() + 30000;
        while (StartFragment.progress_bar.getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
            // Runs the Volley answer posted to the main looper; the sleep gives the network
            // threads real time to deliver it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more pass after the spinner hides, so the new cards are laid out before their
        // pictures are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Picasso hands each picture on through a delayed message, so the clock is moved on too.
        while (!picturesArrived() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // Picasso's fade-in

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // The decor view was laid out by setup(); createBitmap throws on a zero width or height.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if target/
        // does not exist.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture of the screen: target/screen.png");
        server.stop();
    }

    /** Every card on screen that shows an image holds its picture. */
    private static boolean picturesArrived() {
        for (int i = 0; i < StartFragment.recyclerView.getChildCount(); i++) {
            // Assumes every child of the list is a card holding R.id.img; a child without one
            // would throw here.
            ImageView img = (ImageView) StartFragment.recyclerView.getChildAt(i).findViewById(R.id.img);
            // A hidden image, as on an article without one, counts as arrived, so the wait can
            // end.
            if (img.getVisibility() == View.VISIBLE && img.getDrawable() == null) {
                return false;
            }
        }
        // An empty list counts as done.
        return true;
    }

    private static void printTexts(View view) {
        // Hidden subtrees are skipped, so a text hidden with its parent is not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
