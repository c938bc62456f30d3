/*
 * Checks BatteryStripView's pixels and blink timing. draw() lays the strip out at 200 × 10 px and
 * renders it into a bitmap, and the tests advance Robolectric's paused main looper to step the
 * blink timer.
 */
package sk.lorvovel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Native graphics mode makes the bitmap hold really drawn pixels, which the colour asserts need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryStripViewTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with a fresh strip.
     */
    private final BatteryStripView strip = new BatteryStripView(RuntimeEnvironment.getApplication());

    @Test
    public void redCoversTheDrainedShareFromTheRight() {
        strip.setBatteryLevel(75);
        Bitmap drawn = draw();
        // At 75 % the drained quarter is 50 of 200 px, so column 149 is the last uncovered one and
        // column 150 the first red one.
        assertEquals(Color.BLACK, drawn.getPixel(149, 5));
        // 25 % drained: the gradient's red at that share, over the right 50 of 200 px.
        assertEquals(Color.rgb(0xD5 + 10, 0, 12), drawn.getPixel(150, 5));
        assertEquals(Color.rgb(0xD5 + 10, 0, 12), drawn.getPixel(199, 5));
    }

    @Test
    public void blinksEvery500msBelow20PercentAndStopsAt20() {
        strip.setBatteryLevel(10);
        shadowOf(Looper.getMainLooper()).idle();
        // Below 20 % the phase shown right after idle leaves the right edge black; the phase flips
        // at exactly 500 ms, not at 499.
        assertEquals(Color.BLACK, draw().getPixel(199, 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(Color.BLACK, draw().getPixel(199, 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Color.RED, draw().getPixel(199, 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Color.BLACK, draw().getPixel(199, 5));

        strip.setBatteryLevel(20);
        int red = draw().getPixel(199, 5);
        // At 20 % there is no blinking: the colour read once must stay the same over 2 s of looper
        // time.
        assertEquals(Color.rgb(0xD5 + 33, 0, 40), red);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(red, draw().getPixel(199, 5));
    }

    @Test
    public void blinkingStartsAgainWhenTheStripIsAttachedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(strip);
        strip.setBatteryLevel(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLACK, draw().getPixel(199, 5));

        // Replacing the content view detaches the strip and setting it again re-attaches it. After
        // that the right edge must be red, then black 500 ms later.
        activity.setContentView(new View(activity));
        activity.setContentView(strip);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, draw().getPixel(199, 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Color.BLACK, draw().getPixel(199, 5));
    }

    private Bitmap draw() {
        strip.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 200, 10);
        Bitmap bitmap = Bitmap.createBitmap(200, 10, Bitmap.Config.ARGB_8888);
        strip.draw(new Canvas(bitmap));
        return bitmap;
    }
}
