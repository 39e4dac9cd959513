/*
 * Immutable tag triple, filled once by its package-private constructor from a
 * MediaMetadataRetriever that already has a data source. The tags are read through
 * InfoTask.readTag, and releasing the retriever is left to the caller, as TrackInfoTask does.
 */
package net.calsazo.abdurrahmanalossi;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and genre of a track, as TrackInfoTask reads them from its file for the
 * Audioplayer screens' track info dialog. A tag the file does not have is "".
 */
public class TrackInfo
{
    public final String artist;
    public final String album;
    public final String genre;

    /**
     * Reads the tags of the file the retriever has been pointed at.
     */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        artist = InfoTask.readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = InfoTask.readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        genre = InfoTask.readTag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
