/*
 * An immutable value built on a worker thread from a retriever that has already been pointed at a
 * file. The tags are copied into strings at construction, so the retriever can be released right
 * after. Consumers get it through InfoCallback on the main thread.
 */
package net.calsazo.abdurrahmanalossi;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file (an asset, a file on the device or a remote file), as AssetInfoTask
 * and StreamInfoTask read them. A tag the file does not have is "".
 */
public class AudioInfo
{
    /**
     * Receives the result of an AssetInfoTask or StreamInfoTask, on the main thread: the tags, or
     * the error that kept the file from being read.
     */
    public interface InfoCallback
    {
        void handleAudioInfo(AudioInfo audioInfo);

        void reportError(Exception e);
    }

    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    /**
     * Reads the tags of the file the retriever has been pointed at.
     */
    AudioInfo(MediaMetadataRetriever retriever)
    {
        title = InfoTask.readTag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = InfoTask.readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = InfoTask.readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = InfoTask.readTag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    public String getTitle()
    {
        return title;
    }

    public String getArtist()
    {
        return artist;
    }

    public String getAlbum()
    {
        return album;
    }

    public String getYear()
    {
        return year;
    }
}
