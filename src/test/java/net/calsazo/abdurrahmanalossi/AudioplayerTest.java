/*
 * Drives each Audioplayer screen the way a user would. It finds the screen among the package's
 * launcher activities, builds it with Robolectric, then drains the services it starts.
 * AudioService runs in one controller kept for the whole test, and every other service runs as an
 * IntentService handled in place. Tests then read the list rows, or long-press a row for track
 * info and wait on the real clock until a dialog or a toast appears, since the lookup may go over
 * a local HTTP server bound to the screen's port. The helpers share the server, the list of
 * started actions and the player controller, all released in stopServer.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The two Audioplayer screens, each opened from its launcher entry: the playlist its manager
 * builds from the screen's arrays, and track info from a row's context menu (a live stream's
 * status page served on the stream's port, an asset's tags, a server that is down).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTest
{
    /**
     * Each row gives a screen's activity name, the port its stream is served on, and an asset file
     * in that screen's playlist_0 folder; the name pattern titles each run by the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {
            {"Audioplayer_1586511117_ea04d1384c", 8003, "bell.ogg"},
            {"Audioplayer_1586511137_6b93fdb0c4", 8004, "beep.ogg"},
        });
    }

    /**
     * List positions: row 2 is the live stream and row 0 an asset; the tap test also takes every
     * row below STREAM_ROW to be an asset.
     */
    private static final int STREAM_ROW = 2;
    private static final int ASSET_ROW = 0;

    private final String screen;
    private final int port;
    private final String assetPath;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that call serveStatusPage; in the others it stays null and nothing is
     * started on the port.
     */
    private HttpServer server;
    /** Actions of the services the screens started, in the order they ran. */
    private final List<String> started = new ArrayList<>();
    /** The AudioService that the screen's PLAY intents reach, created by the first of them. */
    private ServiceController<AudioService> player;

    /**
     * assetPath is relative to the APK's assets, the form openFd takes and the asset test expects
     * as the dialog's path.
     */
    public AudioplayerTest(String screen, int port, String asset)
    {
        this.screen = screen;
        this.port = port;
        this.assetPath = screen + "/playlist_0/" + asset;
    }

    @Before
    public void keyAssetsByOffset()
    {
        // An asset is told apart by where it starts in the APK, the same for each openFd of it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
    }

    /**
     * Runs after every test, failed ones too: it frees the port for the next run, destroys the
     * single AudioService and resets DataSource, dropping the offset transform set before the
     * test.
     */
    @After
    public void stopServer()
    {
        if (server != null)
            server.stop(0);
        if (player != null)
            player.destroy();
        DataSource.reset();
    }

    /** Serves the stream's status page on the port the screen's arrays name. */
    private void serveStatusPage(final int code, final String body) throws Exception
    {
        // A backlog of 0 leaves the queue size to the system; binding throws if the port is still
        // taken, which is why stopServer must free it after each test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Only this path is served; any other request gets the server's own 404.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 body, not its character count, so a
            // non-ASCII body still arrives whole.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        server.start();
    }

    /**
     * Launches the screen through its MAIN/LAUNCHER entry and runs the services it starts (the
     * playlist manager) until none is left.
     */
    private Activity open() throws Exception
    {
        // setPackage limits the query to this app; matching then goes by the fully qualified class
        // name, so the test fails at the assert if the screen has no MAIN/LAUNCHER entry in the
        // manifest.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageName() + "." + screen;
        ResolveInfo entry = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0))
            if (info.activityInfo.name.equals(name))
                entry = info;
        assertNotNull("launcher entry of " + screen, entry);
        // setup() takes the activity through create, start and resume and makes it visible; the
        // launcher intent, addressed to the class, is what the activity gets as its intent.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
            new Intent(launcher).setClassName(app, name)).setup().get();
        // Robolectric only records started services, so without this the playlist manager the
        // screen starts would never run.
        runStartedServices();
        return activity;
    }

    private void runStartedServices() throws Exception
    {
        // Idles first so anything the activity posted has run before the started services are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so a service started during
        // the loop is picked up on a later turn and none is handled twice.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            started.add(intent.getAction());
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
            {
                // One AudioService lives across every PLAY intent so its state carries from one
                // tap to the next; started.size() serves as the start id, which rises with each
                // service run.
                player = (player != null) ? player : Robolectric.buildService(AudioService.class, intent).create();
                player.withIntent(intent).startCommand(0, started.size());
            }
            else
            {
                // Any other service must be an IntentService, or asSubclass throws
                // ClassCastException; handleIntent runs its work synchronously on this thread.
                Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
                Robolectric.buildIntentService(service, intent).create().handleIntent();
            }
            // Lets broadcasts and posts from that service land before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String[] titles()
    {
        // The array is looked up by name at run time; if the screen has no such array,
        // getIdentifier returns 0 and getStringArray throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
    }

    private List<String> rowTexts(Activity activity)
    {
        // Only children attached to the RecyclerView are read, so rows not laid out are missing
        // from the result.
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++)
            collectTexts(recycler.getChildAt(i), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts)
    {
        // Depth-first, in child order; a TextView adds its text and, not being a ViewGroup, ends
        // the descent there.
        if (view instanceof TextView)
            texts.add(((TextView)view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                collectTexts(((ViewGroup)view).getChildAt(i), texts);
    }

    /** Long-presses the row and picks "Track info" from its context menu. */
    private void chooseTrackInfo(Activity activity, int position)
    {
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        // findViewByPosition returns null for a row that is not laid out, which then fails with a
        // NullPointerException on the long click.
        View row = recycler.getLayoutManager().findViewByPosition(position);
        assertTrue(row.performLongClick());
        // The context menu must be the latest dialog shown, an AlertDialog whose first list item
        // is Track info.
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        // Idles so the click handler runs and the lookup it starts is under way before the wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the lookup has ended. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // Uses the real clock because the lookup can run off the main thread: each pass sleeps 10
        // ms, then idles the main looper so results posted to it are delivered, with a 10 second
        // cap.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("the track info lookup did not end");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The track info dialog on screen, or null. */
    private static Dialog infoDialog()
    {
        // A dialog counts only while it is still showing and has a path_text view.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && (dialog.findViewById(R.id.path_text) != null))
                return dialog;
        return null;
    }

    /** The text of a section of the info dialog, or null when the section is hidden. */
    private static String section(Dialog dialog, int textId)
    {
        TextView view = (TextView)dialog.findViewById(textId);
        // Both INVISIBLE and GONE count as hidden; a dialog without that id throws a
        // NullPointerException here.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    private Dialog trackInfo(Activity activity, int position) throws InterruptedException
    {
        chooseTrackInfo(activity, position);
        // Either outcome ends the wait; when only a toast came, this returns null, as the
        // server-down test expects.
        waitFor(() -> (infoDialog() != null) || (ShadowToast.getLatestToast() != null));
        return infoDialog();
    }

    @Test
    public void opensFromItsLauncherEntryWithItsPlaylistListed() throws Exception
    {
        Activity activity = open();

        List<String> texts = rowTexts(activity);
        // Each title must equal the whole text of some TextView in the laid-out rows.
        for (String title : titles())
            assertTrue(title + " in " + texts, texts.contains(title));
        // Opening the screen must leave the playlist saved in the app's files directory under the
        // screen's name.
        assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").exists());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusLines() throws Exception
    {
        // Traced by the assertions below: field 1 (5) gives Listeners, field 5 (4) the unique
        // count, field 3 (20) Peak, field 4 (50) Max, field 6 (96) the bitrate in kbps, and field
        // 7 the title.
        serveStatusPage(200, "<html><body>5,1,20,50,4,96,Evening Song</body></html>");
        Activity activity = open();

        Dialog dialog = trackInfo(activity, STREAM_ROW);

        assertNotNull(dialog);
        // endsWith leaves room for text the dialog puts before the title.
        assertTrue(section(dialog, R.id.title_text).endsWith("Evening Song"));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 20\nMax listeners: 50\nBitrate: 96 kbps",
            section(dialog, R.id.comment_text));
        // The path is the stream's own address on the same port, not the status page's.
        assertEquals("http://127.0.0.1:" + port + "/stream", section(dialog, R.id.path_text));
        // A stream shows no artist, so that section is hidden and section returns null.
        assertNull(section(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception
    {
        // Metadata is registered under the DataSource of the same asset the screen will open; with
        // the offset transform both openFd calls map to the same key.
        AssetFileDescriptor afd = app.getAssets().openFd(assetPath);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sine Waves");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        // Closing the descriptor leaves the registered key in place, since the key is built from
        // the asset's offset.
        afd.close();
        Activity activity = open();

        Dialog dialog = trackInfo(activity, ASSET_ROW);

        assertNotNull(dialog);
        assertEquals("Test Tones", section(dialog, R.id.artist_text));
        assertEquals("Sine Waves", section(dialog, R.id.album_text));
        assertEquals("Ambient", section(dialog, R.id.genre_text));
        // For an asset, the path section shows the path inside the assets and the comment section
        // stays hidden.
        assertEquals(assetPath, section(dialog, R.id.path_text));
        assertNull(section(dialog, R.id.comment_text));
    }

    @Test
    public void aStreamServerThatIsDownShowsTheToastAndNoDialog() throws Exception
    {
        // No status page is served in this test, so the lookup gets no answer on the screen's
        // port.
        Activity activity = open();

        Dialog dialog = trackInfo(activity, STREAM_ROW);

        assertNull(dialog);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The wait dialog was shown for the lookup and removed after it (Robolectric's removeDialog
        // forgets a dialog without closing it).
        assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
        // The last shown id still records the dialog, while getDialogById returns null once it has
        // been removed.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void aServerWithNoStatusPageShowsTheTitleAndAddressAlone() throws Exception
    {
        // The server answers, but with 404; that still yields an info dialog and no toast.
        serveStatusPage(404, "no such page");
        Activity activity = open();

        Dialog dialog = trackInfo(activity, STREAM_ROW);

        assertNotNull(dialog);
        assertNull(ShadowToast.getLatestToast());
        assertEquals("http://127.0.0.1:" + port + "/stream", section(dialog, R.id.path_text));
        // Only the comment section, which holds the status lines, is hidden when there is no
        // status page.
        assertNull(section(dialog, R.id.comment_text));
    }

    @Test
    public void theSavedPlaylistIsLoadedAgainRatherThanRebuilt() throws Exception
    {
        // The first open builds and saves the playlist; the second finds the saved file in the
        // same files directory.
        open().finish();
        // Cleared so only the services of the second open are counted.
        started.clear();

        Activity again = open();

        // Exactly one service ran, with an action ending in action.LOAD, so the saved playlist was
        // read instead of built again.
        assertEquals(1, started.size());
        assertTrue(started.get(0).endsWith("action.LOAD"));
        assertTrue(rowTexts(again).contains(titles()[0]));
    }

    /**
     * A tapped row has AudioService play its track (the service has the screen's manager load the
     * playlist); a tap on another row switches to it, one on the unserved stream ends in an error.
     */
    @Test
    public void aTappedTrackPlaysAndAnotherTapSwitchesToIt() throws Exception
    {
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
        String[] files = app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName()));
        // Rows 0 and 1 are assets; each gets MediaInfo of 3000 ms duration and 10 ms preparation
        // delay under its DataSource so ShadowMediaPlayer can prepare it, while the stream row
        // gets none.
        for (int i = 0; i < STREAM_ROW; i++)
        {
            AssetFileDescriptor afd = app.getAssets().openFd(screen + "/playlist_0/" + files[i]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new ShadowMediaPlayer.MediaInfo(3000, 10));
            afd.close();
        }
        Activity activity = open();
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);

        // Taps row 1 and then row 0, so the second tap switches the running player to another
        // track.
        for (int row = 1; row >= 0; row--)
        {
            assertTrue(recycler.getLayoutManager().findViewByPosition(row).performClick());
            // A tap starts services instead of playing directly, so they are run here.
            runStartedServices();
            // 50 ms of looper time outlasts the 10 ms preparation delay, so preparation completes
            // and playback starts before the state is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertEquals(AudioService.PlaybackState.Playing, player.get().getState());
            assertEquals(titles()[row], player.get().getNowPlayingText());
        }
        assertTrue(errors.isEmpty());

        // The stream row has no media info and no server, so playing it fails: the player ends
        // stopped and the first error message names the stream's entry from the track_files array.
        assertTrue(recycler.getLayoutManager().findViewByPosition(STREAM_ROW).performClick());
        runStartedServices();
        assertTrue(player.get().isStopped());
        assertEquals(app.getString(R.string.player_error_unable_to_play, files[STREAM_ROW]), errors.get(0));
    }
}
