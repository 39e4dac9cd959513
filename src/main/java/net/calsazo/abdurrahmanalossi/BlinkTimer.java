/*
 * Calls the given step on the main looper every INTERVAL_MS until stop(). The tick reposts itself
 * after each step, so between start() and stop() there is always exactly one pending tick.
 */
package net.calsazo.abdurrahmanalossi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread at a fixed interval between start() and stop(), e.g. to
 * blink the time text while playback is paused.
 */
public class BlinkTimer
{
    /** Time between two blink steps. */
    public static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blinkStep;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            blinkStep.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable blinkStep)
    {
        this.blinkStep = blinkStep;
    }

    /**
     * Starts blinking; the first step runs at once. Starting again restarts the interval.
     */
    public void start()
    {
        // Removing any pending tick first keeps a second start() from running two chains, which
        // would blink twice as often.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
