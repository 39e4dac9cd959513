/*
 * Fourteen states a playlist manager moves through while loading, expanding and saving; each of
 * these has its own error constant, and loading and expanding also have a cancelled one.
 */
package net.calsazo.abdurrahmanalossi;

/**
 * Status of a playlist manager. The names are stored in its preferences and sent in its broadcasts,
 * and read back with valueOf, so they must not change.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
