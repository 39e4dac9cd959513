/*
 * A mutable track record with public fields, in three forms: built by the constructor, passed as a
 * Parcel (writeToParcel and the Parcel constructor use one field order), and stored as JSON
 * through toJson and fromJson. TrackType decides what the is-methods answer, and fromString reads
 * the configured type names. none() is one shared instance that isSameItem tests by identity.
 */
package net.calsazo.abdurrahmanalossi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. It travels between the screens and the player as a Parcelable, and is
 * saved with its playlist as JSON.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from. The names, in any case, are the values of a screen's track types
     * array; an empty value is taken from the form of the file entry.
     */
    public enum TrackType
    {
        /** A file in the app's assets, relative to the playlist's folder. */
        ASSET,
        /** A file on the device, by absolute path. */
        FILE,
        /** An audio file on a server, played by streaming or from the download cache. */
        REMOTE,
        /** A live stream (e.g. a Shoutcast server); it has no end and cannot be downloaded. */
        STREAM,
        /** An RSS 2.0 podcast feed; expanding the playlist replaces it with the feed's episodes. */
        PODCAST;

        public boolean isLiveStream()
        {
            return (this == STREAM);
        }

        /**
         * Reads a track type array entry. An unknown or empty name is taken from the file entry: a
         * URL is a remote file, an absolute path a device file, anything else an asset.
         */
        static TrackType fromString(String name, String file)
        {
            // Names are trimmed and matched ignoring case, so " remote " gives REMOTE.
            if ((name != null) && (name.trim().length() > 0))
            {
                for (TrackType type : values())
                {
                    if (type.name().equalsIgnoreCase(name.trim()))
                        return type;
                }
            }
            if (file != null)
            {
                String lower = file.trim().toLowerCase();
                if (lower.startsWith("http://") || lower.startsWith("https://"))
                    return REMOTE;
                if (lower.startsWith("/") || lower.startsWith("file:"))
                    return FILE;
            }
            return ASSET;
        }
    }

    /** Stands for no track: no item is the same as it. */
    private static final AudioItem NONE = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String description;
    /** Asset name, file path or URL, as the track type says. */
    public String uri;
    public TrackType type;
    public String artist;
    public String album;
    public String year;
    /** Publication date of a podcast episode, as the feed gives it (RFC 822). */
    public String pubDate;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    /** Where the track is shown to be: the asset path within the assets, else the uri. */
    public String path;

    public AudioItem(String title, String description, String uri, TrackType type)
    {
        this.title = title;
        this.description = description;
        this.uri = uri;
        // Defaulting a null type keeps type.name() in writeToParcel and toJson from failing.
        this.type = (type != null) ? type : TrackType.ASSET;
        // path starts out as the uri. Callers may set it to the asset path.
        this.path = uri;
    }

    protected AudioItem(Parcel in)
    {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        // Fields are read in exactly the order writeToParcel writes them, so any change must be
        // made in both. valueOf throws on a name that no longer exists.
        type = TrackType.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        pubDate = in.readString();
        duration = in.readInt();
        path = in.readString();
    }

    /**
     * Parcel looks up this field by name when it reads an AudioItem.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    public static AudioItem none()
    {
        return NONE;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        dest.writeString(path);
    }

    public boolean isAsset()
    {
        return (type == TrackType.ASSET);
    }

    public boolean isLocalFile()
    {
        return (type == TrackType.FILE);
    }

    /**
     * Remote items are fetched from a server: remote files, live streams and feed entries.
     */
    public boolean isRemote()
    {
        // A feed entry counts as remote, so hasShareableUri is also true for it.
        return (type == TrackType.REMOTE) || (type == TrackType.STREAM) || (type == TrackType.PODCAST);
    }

    /**
     * A feed entry that was not expanded is no track: it is kept out of playing and downloading.
     */
    public boolean isExcluded()
    {
        return (type == TrackType.PODCAST);
    }

    /**
     * Only a server address means something to whoever the text is shared with.
     */
    public boolean hasShareableUri()
    {
        return isRemote() && !TextUtils.isEmpty(uri);
    }

    /**
     * The same track: the same uri, title and type. No item is the same as none().
     */
    public boolean isSameItem(AudioItem other)
    {
        if ((other == null) || (other == NONE) || (this == NONE) || (uri == null))
            return false;
        // Only uri, title and type are compared, with title compared null-safely. The same uri and
        // title with REMOTE on one side and STREAM on the other is not the same item.
        return (other == this) || (uri.equals(other.uri) && TextUtils.equals(title, other.title) && (type == other.type));
    }

    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        // org.json leaves a null value out of the object, so every text field may be missing when
        // fromJson reads it back.
        json.put("title", title);
        json.put("description", description);
        json.put("uri", uri);
        json.put("type", type.name());
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        json.put("pubDate", pubDate);
        json.put("duration", duration);
        json.put("path", path);
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException
    {
        // uri and type are required: a missing one throws JSONException. An unknown type name
        // throws IllegalArgumentException from valueOf instead.
        AudioItem item = new AudioItem(Playlist.optString(json, "title"), Playlist.optString(json, "description"),
            json.getString("uri"), TrackType.valueOf(json.getString("type")));
        item.artist = Playlist.optString(json, "artist");
        item.album = Playlist.optString(json, "album");
        item.year = Playlist.optString(json, "year");
        item.pubDate = Playlist.optString(json, "pubDate");
        // A missing duration reads as 0, meaning unknown.
        item.duration = json.optInt("duration", 0);
        // The stored path replaces the uri that the constructor put there.
        item.path = Playlist.optString(json, "path");
        return item;
    }
}
