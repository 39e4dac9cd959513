/*
 * Activity that lists one playlist and shows a track's info on request. onCreate registers for the
 * playlist manager's local broadcasts and asks the manager service to load the saved file. A
 * PLAYLIST_NOT_LOADED broadcast leads to expandPlaylist, and the other two broadcasts hand the
 * manager's shared playlist to showPlaylist. Choosing "track info" from a row's menu stores the
 * item and shows the wait dialog, whose onPrepareDialog starts a lookup. The listener classes then
 * write the info* fields, set trackInfoShown and show the info dialog, whose onPrepareDialog
 * copies those fields into infoView; the fields and flags are the state shared between these
 * steps.
 */
package net.calsazo.abdurrahmanalossi;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activity for one audio playlist: it lists the tracks its playlist manager loads (or builds
 * from this screen's resource arrays) and shows a track's info from the row's context menu. The
 * info of a live stream is its server's status page; that of a file is its tags.
 */
public class Audioplayer_1586511137_6b93fdb0c4 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Id given to a playlist built by expandPlaylist; onItemClick sends playlist.id, not this
     * constant, to AudioService.
     */
    private static final String PLAYLIST_ID = "Audioplayer_1586511137_6b93fdb0c4/playlist_0";
    /**
     * One file name serves the load in onCreate, the save after expanding, and the load
     * PendingIntent handed to AudioService, so all three refer to the same saved playlist.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1586511137_6b93fdb0c4_playlist.json";
    /**
     * Managed dialog ids for showDialog and removeDialog; the two must differ because
     * onCreateDialog and onPrepareDialog branch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;
    /**
     * Used as the context menu group id; the item id carries the row position instead.
     */
    private static final int MENU_CONTEXT_TRACK_INFO = 1;

    /**
     * Set by the stream info listener when the status page could not be reached or read; null
     * while the running lookup has met no such error.
     */
    String streamErrorMessage;
    /**
     * The info* fields are written by showTrackInfo, TrackInfoListener and ShowTitleAndPath just
     * before the info dialog is shown, and read by onPrepareDialog; an empty value hides its
     * section.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * True from the moment the fields hold a track's info until the info dialog is closed;
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean trackInfoShown;

    /**
     * Set only by showPlaylist and null until the first non-null playlist arrives; the context
     * menu paths check for null before use.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Inflated the first time the info dialog is created, so it is null before then, which is why
     * onPrepareDialog and scrollTrackInfoToTop test it.
     */
    private View infoView;
    /** The item whose info the wait dialog looks up; null once the lookup has ended. */
    private AudioItem pendingInfoItem;
    /**
     * The running lookup, either a RemoteInfoTask or a TrackInfoTask; onDestroy and the wait
     * dialog's cancel listener cancel it, and clearInfoTask drops it when the lookup ends.
     */
    private InfoTask infoTask;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The whole prefixed action string is compared, so only this manager's NOT_LOADED
            // broadcast takes this branch; the filter admits just LOADED and EXPANDED otherwise.
            if ((Audioplayer_1586511137_6b93fdb0c4_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audioplayer_1586511137_6b93fdb0c4_PlaylistManager.getSharedPlaylist());
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1586511137_6b93fdb0c4_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void setContentView() {
        // The layout must hold R.id.recycler, because onCreate casts that view and calls
        // setLayoutManager on it at once.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1586511137_6b93fdb0c4_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // PLAYLIST_LOADED and PLAYLIST_EXPANDED both leave the new playlist in the manager.
        String prefix = Audioplayer_1586511137_6b93fdb0c4_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // An intent with no categories still matches a filter with categories, so adding DEFAULT
        // only widens what matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The saved playlist is loaded whatever its age; without one, it is built from the arrays.
        startService(Audioplayer_1586511137_6b93fdb0c4_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps late broadcasts from calling showPlaylist or expandPlaylist
        // while the activity is being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // A cancelled lookup calls no callback, so none reaches the destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Has the manager build the playlist from this screen's four track arrays and save it.
     */
    private void expandPlaylist() {
        // Builds an empty playlist carrying PLAYLIST_ID, which the manager fills from the arrays
        // below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_ID;
        // The manager expands the playlist it holds, so it must be set before startService().
        Audioplayer_1586511137_6b93fdb0c4_PlaylistManager.setSharedPlaylist(expander.build());
        Intent intent = new Intent(Audioplayer_1586511137_6b93fdb0c4_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audioplayer_1586511137_6b93fdb0c4_PlaylistManager.class);
        // These four extras are resource ids of string arrays, not their contents.
        intent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1586511137_6b93fdb0c4_track_files);
        intent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1586511137_6b93fdb0c4_track_titles);
        intent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586511137_6b93fdb0c4_track_descriptions);
        intent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1586511137_6b93fdb0c4_track_types);
        intent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // With this flag and the FILENAME above, the expanded playlist is saved under
        // PLAYLIST_FILE, the file onCreate's load intent names.
        intent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * A null playlist is ignored and the shown list is kept. The first non-null one creates the
     * adapter with this activity as context, click listener and context listener; later ones are
     * swapped into the same adapter.
     */
    private void showPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        playlist = newPlaylist;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio314651));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Has AudioService play the tapped track; a service that does not hold this playlist has this
     * screen's manager load it first.
     */
    @Override
    public void onItemClick(int index) {
        // The index is the adapter position; playlist must already be set, since it is read here
        // without a check.
        Intent intent = new Intent("net.calsazo.abdurrahmanalossi.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX", index);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1586511137_6b93fdb0c4_PlaylistManager.getActionPrefix());
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TITLE", playlist.getItem(index).title);
        Intent loadIntent = Audioplayer_1586511137_6b93fdb0c4_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        // The PendingIntent wraps the same load intent onCreate starts, letting AudioService
        // reload this playlist by itself. Each tap takes its request code from
        // RequestCodes.next(), and PendingIntents that differ in request code are kept apart.
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        startService(intent);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built before a playlist exists or for a position outside it.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        menu.setHeaderTitle(playlist.getItem(position).title);
        // The row position is the item id; onContextItemSelected() reads it back.
        menu.add(MENU_CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The index is checked again because showPlaylist may have swapped in another playlist
        // while the menu was open.
        if (item.getGroupId() == MENU_CONTEXT_TRACK_INFO && playlist != null && playlist.isValidIndex(item.getItemId())) {
            // The wait dialog's onPrepareDialog() starts the lookup.
            pendingInfoItem = playlist.getItem(item.getItemId());
            // For a managed dialog, showDialog calls onCreateDialog only the first time and
            // onPrepareDialog on every show.
            showDialog(DIALOG_TRACK_INFO_WAIT);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Built once and kept; onPrepareDialog() fills it each time it is shown.
                infoView = LayoutInflater.from(this).inflate(R.layout.audioplayer_track_info, null);
                // Both the OK button and a cancel clear trackInfoShown, so a later prepare of this
                // dialog copies no stale fields until new info is set.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShown = false;
                            }
                        })
                        .create();
            case DIALOG_TRACK_INFO_WAIT:
                // Cancelling it, for example with Back, stops the lookup and discards the dialog,
                // so the next showDialog builds a fresh one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancelled lookup calls none of its callbacks.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                        }
                        // Clearing pendingInfoItem means a later prepare of this dialog cannot
                        // restart the lookup that was just cancelled.
                        clearInfoTask();
                        clearPendingInfoItem();
                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO && trackInfoShown && infoView != null) {
            TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
            // A null or empty title shows the placeholder string instead.
            titleView.setText(!TextUtils.isEmpty(infoTitle) ? infoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_text, infoArtist);
            showSection(R.id.album_heading, R.id.album_text, infoAlbum);
            showSection(R.id.genre_heading, R.id.genre_text, infoGenre);
            showSection(R.id.comment_heading, R.id.comment_text, infoComment);
            showSection(R.id.path_heading, R.id.path_text, infoPath);
        } else if (id == DIALOG_TRACK_INFO_WAIT && pendingInfoItem != null) {
            startInfoLookup(pendingInfoItem);
        }
    }

    /**
     * Looks up the item's info: a live stream's status page, or the tags of its file (an asset, a
     * file on the device or a remote file).
     */
    private void startInfoLookup(AudioItem item) {
        // A live stream is looked up by its uri; any other track by its path.
        if (item.type.isLiveStream()) {
            // Reset so that an error recorded by an earlier stream lookup cannot turn this one
            // into a failure.
            streamErrorMessage = null;
            RemoteInfoTask task = new RemoteInfoTask(new StreamInfoListener(this, item));
            infoTask = task;
            task.execute(item.uri);
        } else {
            TrackInfoTask task = new TrackInfoTask(this, new TrackInfoListener(this, item));
            infoTask = task;
            task.execute(item.path);
        }
    }

    /**
     * Shows a live stream's status in the info dialog. Without status, a lookup that met an
     * unreachable server or a page that is no status page has failed; one that found no page has
     * just no info, and the dialog shows the title and address alone.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        // A result identical to StreamInfo.none() means no status was got; whether the listener
        // recorded an error decides between the toast and the title-and-address dialog.
        if (info == StreamInfo.none()) {
            clearInfoTask();
            clearPendingInfoItem();
            if (streamErrorMessage != null) {
                new ShowInfoError(this).run();
            } else {
                new ShowTitleAndPath(this, item).run();
            }
            return;
        }
        // On success the wait dialog is removed and the task and pending item are cleared before
        // any field is written.
        removeDialog(DIALOG_TRACK_INFO_WAIT);
        clearInfoTask();
        clearPendingInfoItem();
        String nl = "\n";
        // With item title "Radio One" and song title "Song A" the title becomes "Radio One", two
        // newlines, "Song A"; an empty song title leaves "Radio One" alone.
        infoTitle = (info.getSongTitle().length() > 0) ? item.title + nl + nl + info.getSongTitle() : item.title;
        // Artist, album and genre are emptied so their sections hide; the status lines go in the
        // comment section.
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        // A status of 0 reads offline and any other value online; four formatted lines follow, for
        // example current 12 and unique 10 filling the two arguments of the listeners line.
        infoComment = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
                + nl + getString(R.string.metadata_bitrate, info.bitrate);
        infoPath = item.path;
        scrollTrackInfoToTop();
        // Set before showDialog so that onPrepareDialog fills the views.
        trackInfoShown = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The lookup has ended, so cancelling the wait dialog has no task to stop.
     */
    void clearInfoTask() {
        infoTask = null;
    }

    /**
     * The lookup has ended, so showing the wait dialog again does not restart it.
     */
    void clearPendingInfoItem() {
        pendingInfoItem = null;
    }

    /**
     * The info dialog is kept between tracks; a new track's info starts at its top.
     */
    void scrollTrackInfoToTop() {
        if (infoView != null) {
            infoView.scrollTo(0, 0);
        }
    }

    /**
     * Shows a heading and its text, or hides both when the text is empty.
     */
    private void showSection(int headingId, int textId, String text) {
        // For null or "" both the heading and the text become GONE; otherwise both are VISIBLE.
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        infoView.findViewById(headingId).setVisibility(visibility);
        TextView textView = (TextView) infoView.findViewById(textId);
        textView.setVisibility(visibility);
        // The text is set even when hidden, so the view never keeps an earlier track's value.
        textView.setText(text);
    }

    /**
     * Carries the activity and the looked-up item into the stream lookup's callbacks.
     */
    static final class StreamInfoListener implements RemoteInfoTask.Listener {

        final Audioplayer_1586511137_6b93fdb0c4 owner;

        final AudioItem item;

        StreamInfoListener(Audioplayer_1586511137_6b93fdb0c4 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onError(String message, int code) {
            // Only an unreachable server and a page that is no status page record the message as
            // the owner's stream error; other status codes are ignored.
            if (code == RemoteInfoTask.ERROR_NOT_STATUS_PAGE || code == RemoteInfoTask.ERROR_UNREACHABLE) {
                owner.streamErrorMessage = message;
            }
        }

        @Override
        public final void onStreamInfo(StreamInfo streaminfo) {
            // Every result is forwarded, StreamInfo.none() included; showTrackInfo tells success
            // from failure.
            owner.showTrackInfo(item, streaminfo);
        }

    }

    /**
     * Carries the activity and the item into the file lookup's callback, which always ends in the
     * info dialog.
     */
    static final class TrackInfoListener implements TrackInfoCallback {

        final Audioplayer_1586511137_6b93fdb0c4 owner;

        final AudioItem item;

        TrackInfoListener(Audioplayer_1586511137_6b93fdb0c4 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The wait dialog is removed before the info dialog is shown.
            owner.removeDialog(DIALOG_TRACK_INFO_WAIT);
            owner.clearInfoTask();
            // The title always comes from the playlist item, never from the file's tags.
            owner.infoTitle = item.title;
            // Without track info the fields are cleared so values from an earlier track are not shown.
            // The comment is always cleared.
            if (info != null) {
                owner.infoArtist = info.artist;
                owner.infoAlbum = info.album;
                owner.infoGenre = info.genre;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            owner.infoComment = "";
            owner.infoPath = item.path;
            owner.scrollTrackInfoToTop();
            owner.trackInfoShown = true;
            // Clearing the pending item stops a later prepare of the wait dialog from starting
            // another lookup.
            owner.clearPendingInfoItem();
            owner.showDialog(DIALOG_TRACK_INFO);
        }

    }

    /**
     * Runs when a stream lookup found no status page and recorded no error.
     */
    static final class ShowTitleAndPath implements Runnable {

        final Audioplayer_1586511137_6b93fdb0c4 owner;

        final AudioItem item;

        ShowTitleAndPath(Audioplayer_1586511137_6b93fdb0c4 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Same result as a null TrackInfo in the track-info callback: title and path come from the
         * item, and every other field is empty.
         */
        @Override
        public final void run() {
            owner.removeDialog(DIALOG_TRACK_INFO_WAIT);
            owner.clearInfoTask();
            owner.clearPendingInfoItem();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoPath = item.path;
            owner.scrollTrackInfoToTop();
            owner.trackInfoShown = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }

    }

    /**
     * Runs when a stream lookup recorded an error; it leaves the info fields and trackInfoShown
     * unchanged and shows no info dialog.
     */
    static final class ShowInfoError implements Runnable {

        final Audioplayer_1586511137_6b93fdb0c4 owner;

        ShowInfoError(Audioplayer_1586511137_6b93fdb0c4 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Closes the wait dialog before the toast says the track info could not be fetched.
            owner.removeDialog(DIALOG_TRACK_INFO_WAIT);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
