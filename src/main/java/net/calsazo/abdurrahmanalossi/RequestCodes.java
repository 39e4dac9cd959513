/*
 * A process-wide atomic counter gives every call a distinct code, even across threads; the first
 * call returns 1.
 */
package net.calsazo.abdurrahmanalossi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a fresh one on every call, so that intents that
 * differ only in their extras do not replace each other.
 */
public final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes()
    {
    }

    public static int next()
    {
        // After Integer.MAX_VALUE calls the counter wraps around to negative values.
        return(lastCode.incrementAndGet());
    }
}
