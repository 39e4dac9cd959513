/*
 * Two constants whose names must keep matching the values already stored in the preference.
 */
package net.calsazo.abdurrahmanalossi;

/**
 * How an episode is played: streamed, or downloaded first and played from the cache. The names are
 * the entry values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode
{
    STREAM,
    DOWNLOAD
}
