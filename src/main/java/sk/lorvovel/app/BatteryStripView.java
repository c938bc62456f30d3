package sk.lorvovel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class BatteryStripView extends View {

    private static final int COLOR_VIVID_RED = Color.parseColor("#FF0033");
    private static final int COLOR_CRIMSON_START = Color.parseColor("#D50000");

    private int batteryLevel = 100;
    private boolean isBlinkVisible = true;
    /**
     * The main looper keeps toggling and invalidate on the UI thread.
     */
    private final Handler blinkHandler = new Handler(Looper.getMainLooper());
    private boolean isBlinkingActive = false;

    private final Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick re-reads the level, so the chain ends itself once the level reaches 20.
            if (batteryLevel < 20) {
                // Toggle visibility of the bar (Red <-> Black) while critical
                isBlinkVisible = !isBlinkVisible;
                invalidate();
                blinkHandler.postDelayed(this, 500); // 500ms blink speed
            } else {
                // Stop blinking if battery charged
                isBlinkingActive = false;
                isBlinkVisible = true; // Ensure red is visible when exiting critical state
                invalidate();
            }
        }
    };

    public BatteryStripView(Context context) {
        super(context);
        init();
    }

    public BatteryStripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BatteryStripView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.FILL);

        redPaint.setColor(COLOR_VIVID_RED);
        redPaint.setStyle(Paint.Style.FILL);
    }

    public void setBatteryLevel(int level) {
        int clamped = Math.max(0, Math.min(100, level));
        // A repeated level changes nothing and does not redraw.
        if (this.batteryLevel != clamped) {
            this.batteryLevel = clamped;

            if (this.batteryLevel < 20) {
                if (!isBlinkingActive) {
                    isBlinkingActive = true;
                    // Removing first keeps a single blink chain posted, so toggles stay 500 ms
                    // apart.
                    blinkHandler.removeCallbacks(blinkRunnable);
                    blinkHandler.post(blinkRunnable);
                }
            } else {
                if (isBlinkingActive) {
                    isBlinkingActive = false;
                    blinkHandler.removeCallbacks(blinkRunnable);
                    isBlinkVisible = true;
                }
            }

            invalidate();
        }
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        if (w <= 0 || h <= 0) return;

        float dischargedFraction = (100 - batteryLevel) / 100f;
        // Red covers the drained share from the right edge, so a 200 px strip at level 75 gets 50
        // px of red. Truncation shows no red until a whole pixel is drained.
        int redWidth = (int) (w * dischargedFraction);

        // 1. Draw Black Background (Full Strip - The "Power Space")
        canvas.drawRect(0, 0, w, h, blackPaint);

        // 2. Calculate and Set Gradient Color for the Red Part
        // Interpolate from dark red (D50000) to vivid red (FF0033) as it increases
        int r = 0xD5 + (int) ((0xFF - 0xD5) * dischargedFraction);
        int g = 0x00;
        int b = (int) (0x33 * dischargedFraction);
        // Math.min only caps; r already peaks at 0xD5 + 0x2A = 255 when the fraction is 1. At
        // level 60 the fraction is 0.4, giving r = 213 + 16 = 229 and b = 20.
        redPaint.setColor(Color.rgb(Math.min(255, r), g, b));

        // 3. Draw Red Progress (Eating from Right to Left)
        if (redWidth > 0) {
            int redLeft = w - redWidth;

            if (batteryLevel < 20) {
                // Blink logic for the RED portion
                if (isBlinkVisible) {
                    // This overrides the gradient only for this frame, because every draw sets the
                    // color again before using it.
                    redPaint.setColor(Color.RED); // Full burst red for alert
                    canvas.drawRect(redLeft, 0, w, h, redPaint);
                }
            } else {
                canvas.drawRect(redLeft, 0, w, h, redPaint);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the chain that detaching stopped while the level is still critical.
        if (batteryLevel < 20 && !isBlinkingActive) {
            isBlinkingActive = true;
            blinkHandler.post(blinkRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the self-reposting chain once the view leaves the window; attaching starts it again.
        blinkHandler.removeCallbacks(blinkRunnable);
        isBlinkingActive = false;
    }
}
