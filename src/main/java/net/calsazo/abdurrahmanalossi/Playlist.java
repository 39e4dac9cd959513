/*
 * Keeps an ordered list of AudioItems with one current index, and moves that index by the repeat,
 * shuffle and advance rules. In shuffle mode a cached permutation gives the play order, and it is
 * rebuilt whenever it no longer fits the list. The playlist round-trips through JSON, which
 * PlaylistLoader writes to and reads from an app file together with a timestamp. PlaylistExpander
 * collects entry arrays and settings; build() copies them into a new Playlist and turns each RSS
 * feed entry into one track per audio enclosure. Both helpers use the LoaderState values, and a
 * cancel wins over any later state.
 */
package net.calsazo.abdurrahmanalossi;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, and the modes that say which track comes next. One
 * instance is shared by a screen and AudioService, on the main thread. Playlists are made by a
 * PlaylistExpander (from a screen's resource arrays, fetching podcast feeds) and saved and loaded by
 * a PlaylistLoader.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Whether the player goes on to the next track by itself when one ends.
     */
    public enum AdvanceMode
    {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Why next() is called: by the user, or because a track ended. Repeating one track only holds
     * the automatic advance.
     */
    public enum AdvanceReason
    {
        MANUAL,
        AUTOMATIC
    }

    /** Milliseconds allowed to connect to a feed server and between reads. */
    static final int FEED_TIMEOUT_MILLIS = 15000;

    private static final Random random = new Random();

    /** The playlist's name, e.g. "Audio314651/playlist_0"; also the asset folder of its tracks. */
    public String id;
    public String title;
    /** Asset tracks are opened as folder + "/" + uri. */
    public String folder;
    /** Class name of the screen that shows this playlist's tracks. */
    public String ownerClassName;
    /** The screen name the id starts with, e.g. "Podcast31791": screens whose name holds it may show the playlist. */
    public String ownerTag;
    public String author;
    public String album;
    public String genre;
    public String artwork;
    public String description;
    public String category;
    /** Feed and file entries that are not absolute URLs are taken relative to this. */
    public String baseUri;
    public String archiveUrlTpl;
    public String archiveFilename;
    public String datePattern;
    public String timePattern;
    /** The entries the playlist was built from, in the four arrays' form, so it can be expanded again. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    /** The player's state on this playlist, as a screen last saw it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Items are only added, by fromJson and build. Shuffling reorders the separate order array and
     * never this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** -1 when no track is current. */
    private int currentIndex = -1;
    /** Play order in SHUFFLE mode: a permutation of the item indices. */
    private int[] order;

    Playlist()
    {
    }

    /**
     * Tells a playlist to be expanded (one of its entries is a podcast feed) from a static one.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++)
        {
            // A missing type entry is passed as null together with the file. One podcast entry
            // among the files is enough.
            if (AudioItem.TrackType.fromString(entry(types, i), files[i]) == AudioItem.TrackType.PODCAST)
                return true;
        }
        return false;
    }

    /**
     * Playlists are shared by the screens and AudioService without locks: they may be touched only
     * on the main thread.
     */
    public static void checkConsistency()
    {
        // Compares the calling thread's looper with the main one. A worker thread without a looper
        // gets null and fails too.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Playlists are used on the main thread only");
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index that names no track makes no track current.
     */
    public void setCurrentIndex(int index)
    {
        // Example: with 3 tracks, 5 or -2 both give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        // The -1 test stops "no current track" from ever matching an index.
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Matching uses isSameItem, so the item need not be the same object. When tracks
            // repeat, the first match wins.
            if (items.get(i).isSameItem(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        if (uri != null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                // Exact, case-sensitive uri match; a null uri finds nothing.
                if (uri.equals(items.get(i).uri))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track that comes next in the play order (the list order, or the shuffled order
     * in SHUFFLE mode). A track that ended is played again when one track repeats. After the last
     * track the order starts again when all tracks repeat or the user asked (a shuffled one in a
     * new order that starts with another track); otherwise no track is current any more.
     */
    public void next(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            currentIndex = -1;
            return;
        }
        // Holding applies only while a track is current. With none, an automatic advance moves on
        // like any other.
        if ((reason == AdvanceReason.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
            return;
        int[] playOrder = getOrder();
        // With no current track, positionOf gives -1, so position + 1 is 0 and the first track of
        // the play order becomes current.
        int position = positionOf(playOrder, currentIndex);
        // Example: 4 tracks in sequence with current 2 gives position 2, so track 3 follows. From
        // track 3 the order is used up, and the repeat rule decides.
        if (position + 1 < playOrder.length)
            currentIndex = playOrder[position + 1];
        else if ((repeatMode == RepeatMode.ALL_TRACKS) || (reason == AdvanceReason.MANUAL))
        {
            // A new round of a shuffled playlist gets a new order, made with no current track,
            // that does not start with the track that just ended.
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                int ended = currentIndex;
                currentIndex = -1;
                // Clearing currentIndex first makes shuffle() permute every track instead of
                // pinning the ended one to the front. The loop retries until another track leads,
                // and with a single track it stops at once.
                do
                    shuffle();
                while ((order.length > 1) && (order[0] == ended));
                playOrder = order;
            }
            // In sequence this is track 0; in shuffle mode it is the first track of the new order.
            currentIndex = playOrder[0];
        }
        else
            currentIndex = -1;
    }

    /**
     * Moves to the track before the current one in the play order; from the first track, or with
     * no current track, to the last.
     */
    public void previous()
    {
        if (items.isEmpty())
        {
            currentIndex = -1;
            return;
        }
        int[] playOrder = getOrder();
        int position = positionOf(playOrder, currentIndex);
        // Example: with order [2,0,1] and current 0, position 1 gives 2. With current 2, position
        // 0 wraps to 1, the last. Current -1 gives position -1 and also wraps to the last.
        currentIndex = (position > 0) ? playOrder[position - 1] : playOrder[playOrder.length - 1];
    }

    /**
     * Makes a new random play order that starts with the current track, so that every other track
     * follows it once.
     */
    public void shuffle()
    {
        // With no current track, or an out-of-range one, every index goes in and is shuffled.
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            if (i != currentIndex)
                indices.add(i);
        }
        Collections.shuffle(indices, random);
        // Example: 4 tracks with current 2. The others, shuffled to say [3,0,1], follow it to give
        // [2,3,0,1].
        if (isValidIndex(currentIndex))
            indices.add(0, currentIndex);
        int[] newOrder = new int[indices.size()];
        for (int i = 0; i < newOrder.length; i++)
            newOrder[i] = indices.get(i);
        order = newOrder;
    }

    /**
     * The same playlist (by id), whatever its tracks or state.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        // Two playlists without ids are the same only when they are one object.
        return (other != null) && ((other == this) || ((id != null) && id.equals(other.id)));
    }

    /**
     * The same tracks in the same list order.
     */
    public boolean hasSameTracks(Playlist other)
    {
        if (other == null)
            return false;
        if (other == this)
            return true;
        if (other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameItem(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * The same playlist with the same tracks and the same current track.
     */
    public boolean isEqualTo(Playlist other)
    {
        // Modes, playerState and the shuffle order are not compared.
        return isSamePlaylist(other) && hasSameTracks(other) && (currentIndex == other.currentIndex);
    }

    private int[] getOrder()
    {
        // In list order a new [0, 1, ..., n-1] is made on every call; nothing is cached.
        if (shuffleMode != ShuffleMode.SHUFFLE)
        {
            int[] sequence = new int[items.size()];
            for (int i = 0; i < sequence.length; i++)
                sequence[i] = i;
            return sequence;
        }
        // The cached permutation is rebuilt when it is missing or its length no longer matches the
        // list, so it always names every track exactly once.
        if ((order == null) || (order.length != items.size()))
            shuffle();
        return order;
    }

    private static int positionOf(int[] playOrder, int index)
    {
        for (int i = 0; i < playOrder.length; i++)
        {
            if (playOrder[i] == index)
                return i;
        }
        // Gives -1 when the index is not in the order, which includes -1 for no current track.
        return -1;
    }

    private static String entry(String[] array, int index)
    {
        // Gives null when the array is missing or shorter than the index, so parallel arrays may
        // differ in length.
        return ((array != null) && (index < array.length)) ? array[index] : null;
    }

    /**
     * The screen name an id begins with ("Podcast31791/podcast_playlist_4" gives "Podcast31791").
     * Without an id, the owner's class name stands for it.
     */
    private static String tagOf(String id, String ownerClassName)
    {
        if ((id != null) && (id.length() > 0))
        {
            int slash = id.indexOf('/');
            // With a leading slash (slash 0) or no slash, the whole id is kept: "/x" and
            // "Podcast31791" are returned as they are.
            return (slash > 0) ? id.substring(0, slash) : id;
        }
        // With neither an id nor an owner, the Playlist class name becomes the tag.
        return (ownerClassName != null) ? ownerClassName : Playlist.class.getName();
    }

    static String optString(JSONObject json, String key)
    {
        // isNull is true both for a missing key and for a JSON null, so either reads as Java null.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    private static JSONArray toJsonArray(String[] array)
    {
        if (array == null)
            return null;
        JSONArray json = new JSONArray();
        for (String value : array)
            json.put((value != null) ? value : JSONObject.NULL);
        return json;
    }

    private static String[] fromJsonArray(JSONArray json) throws JSONException
    {
        if (json == null)
            return null;
        String[] array = new String[json.length()];
        for (int i = 0; i < array.length; i++)
            array[i] = json.isNull(i) ? null : json.getString(i);
        return array;
    }

    /**
     * ownerTag, playerState and the shuffle order are not written. fromJson derives the tag from
     * id and owner, playerState starts again as Stopped, and the order is rebuilt on first use.
     */
    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("folder", folder);
        json.put("ownerClassName", ownerClassName);
        json.put("author", author);
        json.put("album", album);
        json.put("genre", genre);
        json.put("artwork", artwork);
        json.put("description", description);
        json.put("category", category);
        json.put("baseUri", baseUri);
        json.put("archiveUrlTpl", archiveUrlTpl);
        json.put("archiveFilename", archiveFilename);
        json.put("datePattern", datePattern);
        json.put("timePattern", timePattern);
        json.put("files", toJsonArray(files));
        json.put("titles", toJsonArray(titles));
        json.put("descriptions", toJsonArray(descriptions));
        json.put("trackTypes", toJsonArray(trackTypes));
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("advanceMode", advanceMode.name());
        // Saved as it is, so -1 round-trips as no current track.
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
            tracks.put(item.toJson());
        json.put("items", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist playlist = new Playlist();
        playlist.id = optString(json, "id");
        playlist.title = optString(json, "title");
        playlist.folder = optString(json, "folder");
        playlist.ownerClassName = optString(json, "ownerClassName");
        playlist.ownerTag = tagOf(playlist.id, playlist.ownerClassName);
        playlist.author = optString(json, "author");
        playlist.album = optString(json, "album");
        playlist.genre = optString(json, "genre");
        playlist.artwork = optString(json, "artwork");
        playlist.description = optString(json, "description");
        playlist.category = optString(json, "category");
        playlist.baseUri = optString(json, "baseUri");
        playlist.archiveUrlTpl = optString(json, "archiveUrlTpl");
        playlist.archiveFilename = optString(json, "archiveFilename");
        playlist.datePattern = optString(json, "datePattern");
        playlist.timePattern = optString(json, "timePattern");
        playlist.files = fromJsonArray(json.optJSONArray("files"));
        playlist.titles = fromJsonArray(json.optJSONArray("titles"));
        playlist.descriptions = fromJsonArray(json.optJSONArray("descriptions"));
        playlist.trackTypes = fromJsonArray(json.optJSONArray("trackTypes"));
        // The three modes are required. A missing key throws JSONException and an unknown name
        // throws IllegalArgumentException; load reports either as no saved playlist.
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
        // The items are required too. They are added before the current index is set, so
        // setCurrentIndex checks the index against the loaded list and turns a stale one into -1.
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++)
            playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's files, with the time it was
     * saved. One loader does one job; a playlist manager cancels it by setting its state.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING,
            RUNNING,
            FINISHED,
            ERROR,
            CANCELLED
        }

        /**
         * Public so a manager can set CANCELLED directly; volatile so the loader's checks see that
         * write from another thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, or this loader last saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return (state == LoaderState.PENDING);
        }

        public boolean isRunning()
        {
            return (state == LoaderState.RUNNING);
        }

        public boolean isCancelled()
        {
            return (state == LoaderState.CANCELLED);
        }

        public boolean hasError()
        {
            return (state == LoaderState.ERROR);
        }

        /** A cancel wins over any later state. */
        private synchronized void moveTo(LoaderState newState)
        {
            // Only CANCELLED is sticky; every other state may replace any non-cancelled one.
            if (state != LoaderState.CANCELLED)
                state = newState;
        }

        /**
         * Reads the file and its save time; getPlaylist then hands over the playlist.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or is no saved playlist
         */
        public void load(Context context, String fileName) throws IOException
        {
            // The check right after this catches a cancel that came before load began, because
            // moveTo leaves CANCELLED in place.
            moveTo(LoaderState.RUNNING);
            if (isCancelled())
                return;
            try
            {
                String text = readText(new FileInputStream(new File(context.getFilesDir(), fileName)));
                // A cancel during the read drops the text: nothing is parsed, and the state stays
                // CANCELLED.
                if (isCancelled())
                    return;
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            }
            catch (JSONException | RuntimeException e)
            {
                // Missing keys, bad mode names and other parse faults all become a single
                // IOException with the cause attached.
                moveTo(LoaderState.ERROR);
                throw new IOException("Not a saved playlist: " + fileName, e);
            }
            catch (IOException e)
            {
                moveTo(LoaderState.ERROR);
                throw e;
            }
        }

        /**
         * The playlist read by load, or null when none was read.
         */
        public Playlist getPlaylist(Context context)
        {
            // For a load, this is the only place FINISHED is set, and like every move it never
            // replaces CANCELLED.
            moveTo(LoaderState.FINISHED);
            return playlist;
        }

        /**
         * Writes the playlist with the present time. The file is written whole under another name
         * first, so a failed save leaves the last good file.
         */
        public void save(Context context, String fileName) throws IOException
        {
            moveTo(LoaderState.RUNNING);
            try
            {
                if (playlist == null)
                    throw new IOException("No playlist to save");
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", playlist.toJson());
                File file = new File(context.getFilesDir(), fileName);
                // The temp file sits beside the target in the same folder, so the rename stays
                // within one directory.
                File temp = new File(file.getPath() + ".tmp");
                FileOutputStream out = new FileOutputStream(temp);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                    // sync() forces the bytes to the device before the rename makes them the saved
                    // file.
                    out.getFD().sync();
                }
                finally
                {
                    out.close();
                }
                if (!temp.renameTo(file))
                {
                    // The temp file is removed so no stray .tmp stays behind after a failed save.
                    temp.delete();
                    throw new IOException("Can't write " + file);
                }
                moveTo(LoaderState.FINISHED);
            }
            catch (JSONException e)
            {
                moveTo(LoaderState.ERROR);
                // Reached only after the null check, so playlist.id can be read here.
                throw new IOException("Can't save playlist " + playlist.id, e);
            }
            catch (IOException e)
            {
                moveTo(LoaderState.ERROR);
                throw e;
            }
        }

        private static String readText(InputStream in) throws IOException
        {
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);
                // The whole file is gathered as bytes and decoded once, so a UTF-8 character split
                // across two reads stays intact.
                return bytes.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
        }
    }

    /**
     * Builds a playlist from track entries (file, title, description, track type). An entry whose
     * type is a podcast feed is expanded: the feed is fetched and each of its episodes with an audio
     * enclosure becomes a track. The settings below go to the playlist.
     */
    public static class PlaylistExpander
    {
        public String playlistId;
        public String title;
        public String ownerClassName;
        public String author;
        public String album;
        public String genre;
        public String artwork;
        public String description;
        public String category;
        public String baseUri;
        public String archiveUrlTpl;
        public String archiveFilename;
        public String datePattern;
        public String timePattern;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;

        /**
         * Read and written by the building thread and by cancel(), which may run on other threads.
         * Changes that must not override a cancel are made under this object's lock.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The feed connection in use, so cancel() can disconnect it from another thread and
         * unblock a read.
         */
        private volatile HttpURLConnection connection;

        /**
         * For a screen's playlist: the screen owns it unless told otherwise.
         */
        public PlaylistExpander(Context context)
        {
            // playlistId stays null unless set later, so the tag falls back to this owner class
            // name.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String playlistId, String title)
        {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Adds the entries of four parallel string arrays resources (files, titles, descriptions,
         * track types).
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds entries after those already set. Titles, descriptions and types may be shorter
         * than files; the missing ones are empty.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Example: 2 old entries and 3 new ones give 5, and i = 3 maps to new index j = 1.
            int oldCount = (this.files != null) ? this.files.length : 0;
            int count = oldCount + ((files != null) ? files.length : 0);
            String[] newFiles = new String[count];
            String[] newTitles = new String[count];
            String[] newDescriptions = new String[count];
            String[] newTypes = new String[count];
            for (int i = 0; i < count; i++)
            {
                boolean old = (i < oldCount);
                int j = old ? i : (i - oldCount);
                // Files set the count, so only the other three arrays need the length check in
                // entry().
                newFiles[i] = old ? this.files[j] : files[j];
                newTitles[i] = entry(old ? this.titles : titles, j);
                newDescriptions[i] = entry(old ? this.descriptions : descriptions, j);
                newTypes[i] = entry(old ? this.trackTypes : trackTypes, j);
            }
            this.files = newFiles;
            this.titles = newTitles;
            this.descriptions = newDescriptions;
            this.trackTypes = newTypes;
            return this;
        }

        public boolean isPending()
        {
            return (state == PlaylistLoader.LoaderState.PENDING);
        }

        public boolean isRunning()
        {
            return (state == PlaylistLoader.LoaderState.RUNNING);
        }

        public boolean isCancelled()
        {
            return (state == PlaylistLoader.LoaderState.CANCELLED);
        }

        /**
         * Stops the build, also a feed download under way; build then gives null.
         */
        public void cancel()
        {
            // The state is set under the lock, so build() cannot overwrite it with RUNNING,
            // FINISHED or ERROR after its own check. The disconnect happens outside the lock.
            synchronized (this)
            {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            // Read once into a local because readFeed may clear the field at any moment.
            HttpURLConnection current = connection;
            if (current != null)
                current.disconnect();
        }

        /**
         * Makes the playlist, fetching the feeds among the entries: call it off the main thread
         * when there are any. Gives null when a feed can't be fetched or read, or when cancelled.
         */
        public Playlist build()
        {
            synchronized (this)
            {
                // A cancelled expander gives null without starting. After FINISHED or ERROR, build
                // runs again.
                if (isCancelled())
                    return null;
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.folder = playlistId;
            playlist.ownerClassName = ownerClassName;
            playlist.ownerTag = tagOf(playlistId, ownerClassName);
            playlist.author = author;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.category = category;
            playlist.baseUri = baseUri;
            playlist.archiveUrlTpl = archiveUrlTpl;
            playlist.archiveFilename = archiveFilename;
            playlist.datePattern = datePattern;
            playlist.timePattern = timePattern;
            // The entry arrays are shared with the playlist, not copied. A later addTracks makes
            // new arrays and leaves these untouched.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            playlist.advanceMode = (advanceMode != null) ? advanceMode : AdvanceMode.AUTOMATIC;
            int count = (files != null) ? files.length : 0;
            try
            {
                for (int i = 0; i < count; i++)
                {
                    // Cancel is checked between entries; a feed in progress is stopped instead by
                    // cancel's disconnect.
                    if (isCancelled())
                        return null;
                    String file = files[i];
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(entry(trackTypes, i), file);
                    // A feed entry adds all its episodes, in feed order, in place of one track, so
                    // track indices stop matching entry indices after it.
                    if (type == AudioItem.TrackType.PODCAST)
                        playlist.items.addAll(readFeed(resolve(file), entry(titles, i)));
                    else
                    {
                        // Asset and file entries keep their plain names; every other kind is
                        // resolved against baseUri.
                        if ((type != AudioItem.TrackType.ASSET) && (type != AudioItem.TrackType.FILE))
                            file = resolve(file);
                        AudioItem item = new AudioItem(entry(titles, i), entry(descriptions, i), file, type);
                        // Example: with folder "Audio314651/playlist_0", an asset entry "a.mp3"
                        // gets the path "Audio314651/playlist_0/a.mp3".
                        if ((type == AudioItem.TrackType.ASSET) && (playlist.folder != null) && (playlist.folder.length() > 0))
                            item.path = playlist.folder + "/" + file;
                        playlist.items.add(item);
                    }
                }
            }
            catch (IOException | XmlPullParserException | RuntimeException e)
            {
                e.printStackTrace();
                // Any failure, even in one feed, fails the whole build and returns no partial
                // playlist. ERROR is set unless a cancel came first.
                synchronized (this)
                {
                    if (!isCancelled())
                        state = PlaylistLoader.LoaderState.ERROR;
                }
                return null;
            }
            synchronized (this)
            {
                if (isCancelled())
                    return null;
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            // No track is current yet, so shuffle() permutes the whole list.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        /**
         * An entry that is no absolute URL is taken relative to baseUri, when there is one.
         */
        private String resolve(String file) throws IOException
        {
            if ((baseUri == null) || (baseUri.length() == 0) || (file == null) || file.contains("://"))
                return file;
            // A malformed baseUri throws MalformedURLException, an IOException, which fails the
            // build.
            return new URL(new URL(baseUri), file).toString();
        }

        private List<AudioItem> readFeed(String feedUrl, String entryTitle) throws IOException, XmlPullParserException
        {
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Stored before any network access, so cancel() can reach the connection from the
            // moment it exists.
            connection = feedConnection;
            try
            {
                // Checked after the field is set, so a cancel that ran before the field was set is
                // still noticed.
                if (isCancelled())
                    throw new IOException("Cancelled");
                feedConnection.setConnectTimeout(FEED_TIMEOUT_MILLIS);
                feedConnection.setReadTimeout(FEED_TIMEOUT_MILLIS);
                int code = feedConnection.getResponseCode();
                // Any code other than 200 fails the feed, and with it the build.
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for feed " + feedUrl);
                InputStream in = feedConnection.getInputStream();
                try
                {
                    return parseFeed(in, entryTitle);
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                // Clearing the field before disconnecting keeps cancel() from acting on a
                // connection that has already finished.
                connection = null;
                feedConnection.disconnect();
            }
        }

        /**
         * Reads an RSS 2.0 feed: each item with an audio enclosure becomes a remote track. The
         * channel's title is the tracks' album (else the entry's title), its author their artist
         * when an item names none.
         */
        List<AudioItem> parseFeed(InputStream in, String entryTitle) throws IOException, XmlPullParserException
        {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed names such as "itunes:author" arrive as one plain
            // string, which the checks below compare against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(in, null);
            int event = parser.nextTag();
            // nextTag moves past the prolog to the root element; any root other than <rss> fails
            // the feed.
            if (!"rss".equals(parser.getName()))
                throw new IOException("Not an RSS feed: <" + parser.getName() + ">");
            List<AudioItem> episodes = new ArrayList<>();
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem episode = null;
            String enclosureUrl = null;
            boolean audioEnclosure = false;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT)
            {
                if (isCancelled())
                    throw new IOException("Cancelled");
                String name = parser.getName();
                // Outside an item, only direct children of <channel> (depth 3 under <rss>) are
                // read, so an <image><title> at depth 4 is not taken for the channel title. A
                // later channel title replaces an earlier one, while the first channel author is
                // kept.
                if (event == XmlPullParser.START_TAG)
                {
                    if ("item".equals(name))
                    {
                        // Each item starts a new episode and resets the enclosure state, so
                        // nothing carries over from the item before.
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        enclosureUrl = null;
                        audioEnclosure = false;
                    }
                    else if (episode == null)
                    {
                        // Channel elements; those of its image and other parts lie deeper.
                        if ((parser.getDepth() == 3) && "title".equals(name))
                            channelTitle = parser.nextText().trim();
                        else if ((parser.getDepth() == 3) && ("itunes:author".equals(name) || "managingEditor".equals(name)) && (channelAuthor == null))
                            channelAuthor = parser.nextText().trim();
                    }
                    else if ("title".equals(name))
                        episode.title = parser.nextText().trim();
                    else if ("description".equals(name))
                        episode.description = parser.nextText().trim();
                    else if ("itunes:summary".equals(name) && (episode.description == null))
                        episode.description = parser.nextText().trim();
                    else if ("pubDate".equals(name))
                        episode.pubDate = parser.nextText().trim();
                    else if ("itunes:duration".equals(name))
                        episode.duration = parseDuration(parser.nextText());
                    else if ("itunes:author".equals(name) || "author".equals(name) || "dc:creator".equals(name))
                    {
                        // Every author tag is read so the parser moves past its text, but only the
                        // first one is kept. An itunes:summary is used only when no description
                        // came before it, and a later description still replaces it.
                        String itemAuthor = parser.nextText().trim();
                        if (episode.artist == null)
                            episode.artist = itemAuthor;
                    }
                    else if ("enclosure".equals(name) && (enclosureUrl == null))
                    {
                        // Only the first enclosure of an item counts; a missing or empty type is
                        // taken as audio.
                        String type = parser.getAttributeValue(null, "type");
                        enclosureUrl = parser.getAttributeValue(null, "url");
                        audioEnclosure = (type == null) || (type.length() == 0) || type.trim().toLowerCase().startsWith("audio/");
                    }
                }
                else if ((event == XmlPullParser.END_TAG) && "item".equals(name) && (episode != null))
                {
                    // Only items with a non-blank audio enclosure become tracks; uri and path both
                    // hold the trimmed URL.
                    if (audioEnclosure && (enclosureUrl != null) && (enclosureUrl.trim().length() > 0))
                    {
                        episode.uri = enclosureUrl.trim();
                        episode.path = episode.uri;
                        episodes.add(episode);
                    }
                    episode = null;
                }
            }
            // Channel details are applied after the loop because the channel's title and author
            // may come after its items in the file.
            String album = ((channelTitle != null) && (channelTitle.length() > 0)) ? channelTitle : entryTitle;
            for (AudioItem item : episodes)
            {
                item.album = album;
                if (item.artist == null)
                    item.artist = channelAuthor;
                // An untitled episode shows its URL as its title.
                if (item.title == null)
                    item.title = item.uri;
            }
            return episodes;
        }

        /**
         * "1:02:03", "02:03" or "3723" seconds; 0 when it is none of these.
         */
        static int parseDuration(String text)
        {
            if (text == null)
                return 0;
            int seconds = 0;
            // Each colon part multiplies the total so far by 60 before adding: "1:02:03" is
            // (1*60+2)*60+3 = 3723.
            for (String part : text.trim().split(":"))
            {
                try
                {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
                catch (NumberFormatException e)
                {
                    // Any non-numeric part, such as in "1:2x" or "1::2", gives 0 rather than a
                    // partial sum.
                    return 0;
                }
            }
            return seconds;
        }
    }
}
