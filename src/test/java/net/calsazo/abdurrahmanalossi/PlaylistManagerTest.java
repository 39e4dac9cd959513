/*
 * Drives five IntentService playlist managers through the same scenarios, reaching each through a
 * Manager entry of method references for its action prefix, playlist slot and status queries. Each
 * manager is subclassed so getResources returns the shared TrackResources, where setUp writes
 * two-entry track arrays: an asset and a podcast feed on a local FeedServer. handleAll runs one
 * intent on a fresh service with Robolectric, then idles the main looper so the local broadcasts
 * reach the receiver, and returns them. The playlist slots are static and outlive the service
 * instances, so setUp and tearDown clear them.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Drives each of the five playlist managers with its own intents and reads back its broadcasts, its
 * stored status and its playlist slot. The managers here read their track arrays from resources the
 * test writes, so that a feed entry can name the test's server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * The extra keys share this one prefix for all five managers; only the actions differ, by each
     * manager's prefix.
     */
    private static final String EXTRA = "net.calsazo.abdurrahmanalossi.PlaylistManager.extra.";
    /**
     * Used both as the maximum age for loads and to backdate a saved timestamp by two days, so
     * that file is older than the limit.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    /**
     * Static because Robolectric creates the manager subclasses by reflection with no arguments,
     * so they cannot be handed it; setUp replaces it for each test.
     */
    static PlaylistTest.TrackResources resources;

    /**
     * Public static nested, so Robolectric can create it by reflection. It changes only where the
     * manager reads its track arrays.
     */
    public static class AudioManager extends Audio314651_PlaylistManager
    {
        @Override
        public Resources getResources()
        {
            return resources;
        }
    }

    public static class PodcastManager extends Podcast31791_PlaylistManager
    {
        @Override
        public Resources getResources()
        {
            return resources;
        }
    }

    public static class Manager1026 extends Audioplayer_1586511026_95f53f9386_PlaylistManager
    {
        @Override
        public Resources getResources()
        {
            return resources;
        }
    }

    public static class Manager1117 extends Audioplayer_1586511117_ea04d1384c_PlaylistManager
    {
        @Override
        public Resources getResources()
        {
            return resources;
        }
    }

    public static class Manager1137 extends Audioplayer_1586511137_6b93fdb0c4_PlaylistManager
    {
        @Override
        public Resources getResources()
        {
            return resources;
        }
    }

    /** How a test reaches one manager: its intents, its playlist slot and its status queries. */
    private static final class Manager
    {
        /**
         * The test subclass to start; its simple name also names the playlist file.
         */
        final Class<? extends IntentService> type;
        final String prefix;
        final Supplier<Playlist> playlist;
        final Consumer<Playlist> setPlaylist;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Predicate<ContextWrapper> loadingOrExpanding;
        final Predicate<ContextWrapper> expanding;
        final Predicate<ContextWrapper> savingOrExpanding;

        Manager(Class<? extends IntentService> type, String prefix, Supplier<Playlist> playlist, Consumer<Playlist> setPlaylist,
            Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loadingOrExpanding,
            Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> savingOrExpanding)
        {
            this.type = type;
            this.prefix = prefix;
            this.playlist = playlist;
            this.setPlaylist = setPlaylist;
            this.status = status;
            this.loadingOrExpanding = loadingOrExpanding;
            this.expanding = expanding;
            this.savingOrExpanding = savingOrExpanding;
        }

        /**
         * Gives each manager its own file, for example AudioManager_playlist.json, so saves from
         * one never feed another's load.
         */
        String fileName()
        {
            return type.getSimpleName() + "_playlist.json";
        }

        @Override
        public String toString()
        {
            return type.getSimpleName();
        }
    }

    /**
     * The five managers name their slot and status methods differently (getLoadedPlaylist,
     * getCurrentPlaylist, getSharedPlaylist; readStatus, getStatus, readStoredStatus); this table
     * lets every test loop over them alike.
     */
    private static final List<Manager> MANAGERS = Arrays.asList(
        new Manager(AudioManager.class, Audio314651_PlaylistManager.getActionPrefix(),
            Audio314651_PlaylistManager::getLoadedPlaylist, Audio314651_PlaylistManager::setLoadedPlaylist,
            Audio314651_PlaylistManager::readStatus, Audio314651_PlaylistManager::isLoadingOrExpanding,
            Audio314651_PlaylistManager::isExpanding, Audio314651_PlaylistManager::isSavingOrExpanding),
        new Manager(PodcastManager.class, Podcast31791_PlaylistManager.getActionPrefix(),
            Podcast31791_PlaylistManager::getCurrentPlaylist, Podcast31791_PlaylistManager::setCurrentPlaylist,
            Podcast31791_PlaylistManager::getStatus, Podcast31791_PlaylistManager::isLoadingOrExpanding,
            Podcast31791_PlaylistManager::isExpanding, Podcast31791_PlaylistManager::isSavingOrExpanding),
        new Manager(Manager1026.class, Audioplayer_1586511026_95f53f9386_PlaylistManager.getActionPrefix(),
            Audioplayer_1586511026_95f53f9386_PlaylistManager::getSharedPlaylist,
            Audioplayer_1586511026_95f53f9386_PlaylistManager::setSharedPlaylist,
            Audioplayer_1586511026_95f53f9386_PlaylistManager::readStatus,
            Audioplayer_1586511026_95f53f9386_PlaylistManager::isLoadingOrExpanding,
            Audioplayer_1586511026_95f53f9386_PlaylistManager::isExpanding,
            Audioplayer_1586511026_95f53f9386_PlaylistManager::isSavingOrExpanding),
        new Manager(Manager1117.class, Audioplayer_1586511117_ea04d1384c_PlaylistManager.getActionPrefix(),
            Audioplayer_1586511117_ea04d1384c_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1586511117_ea04d1384c_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1586511117_ea04d1384c_PlaylistManager::readStatus,
            Audioplayer_1586511117_ea04d1384c_PlaylistManager::isLoadingOrExpanding,
            Audioplayer_1586511117_ea04d1384c_PlaylistManager::isExpanding,
            Audioplayer_1586511117_ea04d1384c_PlaylistManager::isSavingOrExpanding),
        new Manager(Manager1137.class, Audioplayer_1586511137_6b93fdb0c4_PlaylistManager.getActionPrefix(),
            Audioplayer_1586511137_6b93fdb0c4_PlaylistManager::getSharedPlaylist,
            Audioplayer_1586511137_6b93fdb0c4_PlaylistManager::setSharedPlaylist,
            Audioplayer_1586511137_6b93fdb0c4_PlaylistManager::readStoredStatus,
            Audioplayer_1586511137_6b93fdb0c4_PlaylistManager::isLoadingOrExpanding,
            Audioplayer_1586511137_6b93fdb0c4_PlaylistManager::isExpanding,
            Audioplayer_1586511137_6b93fdb0c4_PlaylistManager::isSavingOrExpanding));

    private Application app;
    private PlaylistTest.FeedServer server;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Resource ids of the two-entry arrays written in setUp. Entry 0 of each is the asset
     * jingle.mp3, and entry 1 is the podcast feed at the local server.
     */
    private int files;
    private int titles;
    private int descriptions;
    private int types;

    @Before
    public void setUp() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        resources = new PlaylistTest.TrackResources(app.getResources());
        server = new PlaylistTest.FeedServer();
        // Serves PlaylistTest.FEED; the titles and URIs checked after expanding come from it.
        server.put("/feed.xml", PlaylistTest.FEED);
        files = resources.add("jingle.mp3", server.url("/feed.xml"));
        titles = resources.add("Jingle", "Talks");
        descriptions = resources.add("", "");
        types = resources.add("asset", "podcast");
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all appear in the filter, so adding the default category
        // also lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager manager : MANAGERS)
        {
            // Clears the static slot so a playlist left by an earlier test cannot change this
            // one's results.
            manager.setPlaylist.accept(null);
            // One receiver catches all five broadcasts of every manager, so the tests check the
            // full action, prefix included.
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(manager.prefix + "broadcast." + name);
        }
        // LocalBroadcastManager hands broadcasts over through the main looper, which is why
        // handleAll idles it before reading the list.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        // The slots are cleared again after the server closes, so a playlist from this test does
        // not reach the next.
        server.close();
        for (Manager manager : MANAGERS)
            manager.setPlaylist.accept(null);
    }

    @Test
    public void everyManagerLoadsExpandsSavesReloadsAndCancels()
    {
        for (Manager manager : MANAGERS)
        {
            String name = manager.toString();
            // No file has been saved yet, so the load answers PLAYLIST_NOT_LOADED with status
            // NOT_FOUND.
            Intent result = handle(manager, load(manager, ONE_DAY));
            assertEquals(name, manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
            assertEquals(name, "NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));

            // As a screen does: an empty playlist with its settings goes first into the slot.
            Playlist.PlaylistExpander screenExpander = new Playlist.PlaylistExpander(app);
            // A per-manager id lets the EXPANDED broadcast be matched to this manager's screen
            // playlist.
            screenExpander.playlistId = "Screen/playlist_" + name;
            manager.setPlaylist.accept(screenExpander.build());
            // With save on, one intent gives two broadcasts in order: EXPANDED carrying the
            // playlist id, then SAVED carrying the file name.
            List<Intent> results = handleAll(manager, expand(manager, true));
            assertEquals(name, 2, results.size());
            assertEquals(name, manager.prefix + "broadcast.PLAYLIST_EXPANDED", results.get(0).getAction());
            assertEquals(name, "Screen/playlist_" + name, results.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(name, manager.prefix + "broadcast.PLAYLIST_SAVED", results.get(1).getAction());
            assertEquals(name, manager.fileName(), results.get(1).getStringExtra(EXTRA + "FILENAME"));
            assertEquals(name, PlaylistStatus.SAVED, manager.status.apply(app));
            Playlist expanded = manager.playlist.get();
            // The asset track comes first, then the two entries read from the feed; expanding only
            // reads the feed and never fetches the episode URIs.
            assertEquals(name, 3, expanded.size());
            assertEquals(name, "Episode 2", expanded.getItem(1).title);
            assertEquals(name, "http://127.0.0.1:1/ep1.mp3", expanded.getItemUri(2));

            // With the slot emptied, the next load can only get its playlist from the file just
            // saved.
            manager.setPlaylist.accept(null);
            result = handle(manager, load(manager, ONE_DAY));
            assertEquals(name, manager.prefix + "broadcast.PLAYLIST_LOADED", result.getAction());
            // The file was written moments ago, well inside ONE_DAY, so the status is FRESH.
            assertEquals(name, PlaylistStatus.FRESH, manager.status.apply(app));
            assertTrue(name, manager.playlist.get().isSamePlaylist(expanded));
            assertTrue(name, manager.playlist.get().hasSameTracks(expanded));

            // CANCEL is taken at once on the main thread; the load queued behind it then stops.
            broadcasts.clear();
            // create without handleIntent holds the load intent unhandled, so CANCEL can be given
            // first.
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager.type, load(manager, ONE_DAY)).create();
            // CANCEL goes through onStartCommand, which runs on the main thread. The handleIntent
            // call after it then runs the held load, which stops with one ERROR broadcast carrying
            // CANCELLED_LOADING.
            controller.get().onStartCommand(action(manager, "CANCEL"), 0, 1);
            controller.handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, 1, broadcasts.size());
            result = broadcasts.get(0);
            assertEquals(name, manager.prefix + "broadcast.ERROR", result.getAction());
            assertEquals(name, "CANCELLED_LOADING", result.getStringExtra(EXTRA + "STATUS"));
            assertEquals(name, PlaylistStatus.CANCELLED_LOADING, manager.status.apply(app));

            // So does an expansion queued behind a CANCEL, with one error.
            broadcasts.clear();
            // Save is off, so the only broadcast expected is the one cancel error.
            controller = Robolectric.buildIntentService(manager.type, expand(manager, false)).create();
            controller.get().onStartCommand(action(manager, "CANCEL"), 0, 1);
            controller.handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, 1, broadcasts.size());
            assertEquals(name, "CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(name, PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
        }
    }

    @Test
    public void loadTellsStaleFromFreshAndCorruptFromMissing() throws Exception
    {
        for (Manager manager : MANAGERS)
        {
            String name = manager.toString();
            // One-track playlist saved to the manager's file, then given an older timestamp.
            Playlist playlist = new Playlist.PlaylistExpander("id", "title").addTracks(new String[]{"a.mp3"}, null, null, null).build();
            new Playlist.PlaylistLoader(playlist).save(app, manager.fileName());
            File file = new File(app.getFilesDir(), manager.fileName());
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            // Two days before now is older than the ONE_DAY limit, so the load answers STALE and
            // leaves the slot null.
            json.put("timestamp", System.currentTimeMillis() - 2 * ONE_DAY);
            write(file, json.toString());

            Intent result = handle(manager, load(manager, ONE_DAY));
            assertEquals(name, manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
            assertEquals(name, "STALE", result.getStringExtra(EXTRA + "STATUS"));
            assertNull(name, manager.playlist.get());
            // A maximum age of 0 takes a file of any age.
            result = handle(manager, load(manager, 0));
            assertEquals(name, manager.prefix + "broadcast.PLAYLIST_LOADED", result.getAction());
            assertEquals(name, "a.mp3", manager.playlist.get().getItemUri(0));
            // So does a load intent made by the manager itself.
            result = handle(manager, loadIntentOf(manager));
            assertEquals(name, manager.prefix + "broadcast.PLAYLIST_LOADED", result.getAction());

            // Truncated JSON gives ERROR_LOADING, which tells a corrupt file from a missing one
            // (NOT_FOUND).
            write(file, "{\"timestamp\": 1, \"playlist\": ");
            result = handle(manager, load(manager, 0));
            assertEquals(name, manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
            assertEquals(name, "ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandAndSaveFailuresEndInTheirErrorStatus()
    {
        for (Manager manager : MANAGERS)
        {
            String name = manager.toString();
            // Nothing to expand or save yet.
            Intent result = handle(manager, expand(manager, false));
            assertEquals(name, "ERROR_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
            // With nothing in the slot, saving fails with an ERROR broadcast and status
            // ERROR_SAVING.
            result = handle(manager, action(manager, "SAVE").putExtra(EXTRA + "FILENAME", manager.fileName()));
            assertEquals(name, manager.prefix + "broadcast.ERROR", result.getAction());
            assertEquals(name, "ERROR_SAVING", result.getStringExtra(EXTRA + "STATUS"));

            // A feed that is not there fails the expansion and leaves the slot as it was.
            Playlist before = new Playlist.PlaylistExpander("Screen/list", null).build();
            // A distinct object put in the slot, so the identity check below shows a failed
            // expansion leaves the slot as it was.
            manager.setPlaylist.accept(before);
            Intent expand = expand(manager, true);
            // New resource ids replace the setUp arrays in the intent; the feed path /gone.xml is
            // never served.
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", resources.add("asset", "podcast"));
            expand.putExtra(EXTRA + "FILES_RES_ID", resources.add("jingle.mp3", server.url("/gone.xml")));
            List<Intent> results = handleAll(manager, expand);
            // Only the error is broadcast; although save is on, no SAVED follows a failed
            // expansion.
            assertEquals(name, 1, results.size());
            assertEquals(name, manager.prefix + "broadcast.ERROR", results.get(0).getAction());
            assertEquals(name, "ERROR_EXPANDING", results.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(name, "Screen/list", results.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(name, PlaylistStatus.ERROR_EXPANDING, manager.status.apply(app));
            assertTrue(name, manager.playlist.get() == before);
            // No file was written, so the failed expansion saved nothing.
            assertFalse(name, new File(app.getFilesDir(), manager.fileName()).exists());
        }
    }

    @Test
    public void statusQueriesSeeTheWorkUnderWay()
    {
        for (Manager manager : MANAGERS)
        {
            String name = manager.toString();
            // Nothing has run in this test yet, so the status is UNKNOWN and neither query is
            // true.
            assertEquals(name, PlaylistStatus.UNKNOWN, manager.status.apply(app));
            assertFalse(name, manager.loadingOrExpanding.test(app) || manager.savingOrExpanding.test(app));
            // The feed server asks the manager's status while the manager waits for the feed.
            final boolean[] seen = new boolean[3];
            // Runs on the server's thread while the manager waits for the feed response, so the
            // three queries see the expansion still in progress.
            server.onRequest = () ->
            {
                seen[0] = manager.expanding.test(app);
                seen[1] = manager.loadingOrExpanding.test(app);
                seen[2] = manager.savingOrExpanding.test(app);
            };
            manager.setPlaylist.accept(new Playlist.PlaylistExpander("Screen/list", null).build());
            // Save is off, yet savingOrExpanding is expected true, because expanding alone makes
            // it true.
            handleAll(manager, expand(manager, false));
            // Cleared so no later request runs this manager's queries.
            server.onRequest = null;
            assertTrue(name, seen[0] && seen[1] && seen[2]);
            assertEquals(name, PlaylistStatus.EXPANDED, manager.status.apply(app));
            // Once the expansion ends, the stored status is EXPANDED and no busy query stays true.
            assertFalse(name, manager.expanding.test(app) || manager.loadingOrExpanding.test(app));
        }
    }

    private Intent action(Manager manager, String name)
    {
        // An explicit intent: the action is the manager's prefix plus action.NAME, with no data,
        // and the test subclass as the component.
        return new Intent(manager.prefix + "action." + name, null, app, manager.type);
    }

    private Intent load(Manager manager, long maxAgeMillis)
    {
        // LOAD carries the manager's file name and the maximum age in milliseconds; 0 accepts a
        // file of any age.
        return action(manager, "LOAD").putExtra(EXTRA + "FILENAME", manager.fileName())
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private Intent loadIntentOf(Manager manager)
    {
        Intent intent;
        if (manager.type == AudioManager.class)
            intent = Audio314651_PlaylistManager.createLoadIntent(app, manager.fileName());
        else if (manager.type == PodcastManager.class)
            intent = Podcast31791_PlaylistManager.createLoadIntent(app, manager.fileName());
        else if (manager.type == Manager1026.class)
            intent = Audioplayer_1586511026_95f53f9386_PlaylistManager.createLoadIntent(app, manager.fileName());
        else if (manager.type == Manager1117.class)
            intent = Audioplayer_1586511117_ea04d1384c_PlaylistManager.createLoadIntent(app, manager.fileName());
        else
            intent = Audioplayer_1586511137_6b93fdb0c4_PlaylistManager.createLoadIntent(app, manager.fileName());
        // The manager's factory targets its real class; setClass sends the intent to the test
        // subclass, which reads the test's resources.
        return intent.setClass(app, manager.type);
    }

    private Intent expand(Manager manager, boolean save)
    {
        // All four resource ids point to two-entry arrays; entry i of each describes the same
        // track.
        return action(manager, "EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", files)
            .putExtra(EXTRA + "TITLES_RES_ID", titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
            .putExtra(EXTRA + "FILENAME", manager.fileName())
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** Runs one intent on a new manager, as Android would, and gives the broadcasts it sent. */
    private List<Intent> handleAll(Manager manager, Intent intent)
    {
        // Cleared first, so the result holds only what this intent caused.
        broadcasts.clear();
        // A fresh service instance per call: create, handle the one intent, destroy, as a single
        // start would.
        Robolectric.buildIntentService(manager.type, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, because the next call clears the shared list.
        return new ArrayList<>(broadcasts);
    }

    private Intent handle(Manager manager, Intent intent)
    {
        List<Intent> results = handleAll(manager, intent);
        // Exactly one broadcast is required, and the list is put in the failure message to show
        // what came instead.
        assertEquals(manager + ": " + results, 1, results.size());
        return results.get(0);
    }

    private static void write(File file, String text) throws IOException
    {
        // FileOutputStream replaces the file's contents rather than appending.
        try (OutputStream out = new FileOutputStream(file))
        {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
