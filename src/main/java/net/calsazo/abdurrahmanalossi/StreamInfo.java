/*
 * Immutable holder of the seven status fields, filled by parseStatus in the same package and read
 * by the screens. The constructor is package-private, so code outside the package gets instances
 * only through none() or from the task.
 */
package net.calsazo.abdurrahmanalossi;

/**
 * The status of a live stream as its Shoutcast server reports it on its status page (/7.html):
 * seven comma-separated fields, "current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate, song title". none() stands for "no info" and is compared by reference.
 */
public class StreamInfo
{
    /**
     * All zeros and an empty title; a parsed page with the same values is a different object, so
     * only a reference check (info == StreamInfo.none()) tells the two apart.
     */
    private static final StreamInfo NONE = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the server has a source (online), 0 otherwise. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes "", so getSongTitle never returns null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /**
     * The "no info" value: delivered when the status page can't be read, and used by the screens
     * when they show a stream's info without fetching it.
     */
    public static StreamInfo none()
    {
        return NONE;
    }

    /**
     * The title of the song now playing, "" when the server gives none.
     */
    public String getSongTitle()
    {
        return songTitle;
    }
}
