/*
 * Single-method listener that TrackInfoTask calls from onPostExecute.
 */
package net.calsazo.abdurrahmanalossi;

/**
 * Receives the result of a TrackInfoTask on the main thread: the track's tags, or null when its
 * file could not be read.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo info);
}
