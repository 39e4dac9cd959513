package net.calsazo.abdurrahmanalossi;

import android.content.ContentProvider;

/**
 * The base class used for SQLite backed content providers.
 */
public abstract class SQLiteContentProvider extends ContentProvider
{
    /**
     * Per-thread transaction flag.
     */
    private final ThreadLocal<Boolean> inTransaction;

    public SQLiteContentProvider()
    {
        // Each thread sees its own flag, and a thread that never set it reads null.
        inTransaction = new ThreadLocal<>();
    }
}
