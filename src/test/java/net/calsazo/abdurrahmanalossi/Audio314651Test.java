/*
 * Runs the launcher-started screen under Robolectric against an AudioService instance that the
 * test creates itself and registers as the bound service, then checks the list, player controls,
 * menus, info dialogs and sound-setting flow. Setup gives every track a 2000 ms length, keys asset
 * metadata by the asset's start offset, and queues AsyncTask background work in a list instead of
 * running it. Robolectric only records startService calls, so deliverCommands pops them, calls
 * onStartCommand on the same service, and idles the main looper so the service's broadcasts reach
 * the screen. Tests must therefore call deliverCommands after a click that sends a command, and
 * finishBackgroundWork after opening track info, before they assert.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio314651 screen as the launcher starts it: its list from the resource arrays, the player
 * it binds (AudioService), the options and context menus, the track info dialogs and the
 * ringtone steps. Commands the screen sends to AudioService with startService are handed to the
 * bound service's onStartCommand, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio314651Test
{
    /**
     * Path of the first playlist asset; tagChime and the unreadable-asset test open it with openFd
     * so their metadata key comes from the same start offset the info task sees.
     */
    private static final String CHIME = "Audio314651/playlist_0/chime.ogg";
    /**
     * The share text must end with exactly this string, and serveStatusPage binds the same host
     * and port, so both must stay in step with the track array.
     */
    private static final String STREAM = "http://127.0.0.1:8001/stream";
    /**
     * The screen's managed dialog ids. Robolectric's ShadowActivity keeps managed dialogs in its own
     * map: removeDialog drops the dialog from it (getDialogById is then null) without dismissing it,
     * and they are not saved and restored with the activity.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * After the info task finishes, getDialogById for this id is expected to be null, meaning the
     * screen removed the wait dialog.
     */
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * One application per test; its shadow keeps queues of started services and activities that
     * the helpers below pop from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    /**
     * Replaced by every launch call, so after a relaunch or recreate it refers to the newest
     * screen.
     */
    private ActivityController<Audio314651> controller;
    /**
     * Set only by serveStatusPage and otherwise null, which tearDown checks.
     */
    private HttpServer server;
    /** Background work of the screen's AsyncTasks, run when a test says so. */
    private final List<Runnable> background = new ArrayList<>();

    /**
     * Runs before each test, before any screen exists, so the shadows are configured when the
     * screen first reads media or binds.
     */
    @Before
    public void bindPlayer()
    {
        // Every asset is told apart by where it starts in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // execute on a task adds its background runnable here instead of running it, so the wait
        // dialog can be seen before finishBackgroundWork lets the result arrive.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Each track lasts 2 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Only onCreate runs; the service is never started through the controller, and commands
        // reach it through deliverCommands alone.
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        // Maps AudioService's component to the binder from onBind, so the screen's bindService
        // connects to this same instance and the service field sees the screen's player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
    }

    @After
    public void tearDown()
    {
        // stop(0) closes at once without waiting for open exchanges, freeing the port for the next
        // test.
        if (server != null)
            server.stop(0);
        // Shadow state is static and would otherwise carry the transform, the registered metadata
        // and the executor override into later tests.
        DataSource.reset();
        ShadowPausedAsyncTask.reset();
    }

    /** Starts the screen with the launcher intent and lets the player connect. */
    private Audio314651 launch()
    {
        // Built as the launcher builds it, so the screen goes through its launcher start path and
        // takes its own playlist.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio314651.class.getName());
        // setup runs create, start, postCreate, resume and makes the window visible; the idle that
        // follows delivers the posted service connection.
        controller = Robolectric.buildActivity(Audio314651.class, launcher).setup();
        idle();
        return controller.get();
    }

    private static void idle()
    {
        // Runs only tasks already due; nothing time-delayed, such as the progress update or the
        // blink, runs unless the clock is moved with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the screen's AudioService commands to the service, then delivers its broadcasts. */
    private void deliverCommands()
    {
        Intent intent;
        // Ids restart at 1 on every call, so they increase only within one batch.
        int startId = 1;
        // Pops until the queue is empty; intents for other services are dropped here, so a test
        // that looks for SetRingtoneService must not call this first.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // Every started intent must name a component; one without would throw
            // NullPointerException here.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, startId++);
            // Idling after each command lets its broadcasts reach the screen before the next
            // command runs, keeping their order.
            idle();
        }
        idle();
    }

    private static String text(Audio314651 activity, int id)
    {
        // The view must be a TextView, or the cast throws ClassCastException.
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private static View row(Audio314651 activity, int position)
    {
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        // Returns a holder only for rows that are laid out; the three rows fit after setup, and a
        // missing holder would throw NullPointerException here.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Tags the info task reads from the chime asset. */
    private void tagChime() throws Exception
    {
        // The transform set in bindPlayer turns the descriptor into a string of its offset, so the
        // key still matches after this block closes the descriptor.
        try (AssetFileDescriptor afd = app.getAssets().openFd(CHIME))
        {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The trackInfo test expects the item's own title on screen, not this tag.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime tag");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Ensemble");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tiny Sounds");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        }
    }

    /** Serves the live stream's Shoutcast status page on the port the track array names. */
    private void serveStatusPage(String body) throws Exception
    {
        // Backlog 0 asks for the system default; create throws BindException if the port is still
        // held.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8001), 0);
        // Only this path is answered; any other path gets HttpServer's default 404.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Length is the UTF-8 byte count; an empty body would give 0, which HttpServer treats
            // as chunked rather than empty.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        // The server answers on its own threads, so a request made while the test thread runs
        // queued background work still gets a reply.
        server.start();
    }

    /** Opens the row's context menu and picks the entry with the title, as a long press does. */
    private void contextItem(Audio314651 activity, int position, int titleRes)
    {
        // Asserting that the long click was consumed fails here if the row stops handling long
        // presses.
        assertTrue(row(activity, position).performLongClick());
        idle();
        // Assumes the newest dialog is the list AlertDialog the long press opened.
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
        {
            // Matches on the adapter item's string form, which must equal the title exactly.
            if (title.equals(String.valueOf(menu.getListView().getAdapter().getItem(i))))
            {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context item " + title);
    }

    /** Runs the AsyncTasks' background work and delivers their results. */
    private void finishBackgroundWork()
    {
        // Re-checks emptiness each pass because running a task or delivering its result may queue
        // more work; taking index 0 keeps submission order.
        while (!background.isEmpty())
        {
            background.remove(0).run();
            idle();
        }
    }

    /**
     * Returns at the first SetRingtoneService intent, leaving later ones queued and discarding the
     * others it passes.
     */
    private boolean setRingtoneServiceStarted()
    {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
        {
            if (SetRingtoneService.class.getName().equals(started.getComponent().getClassName()))
                return true;
        }
        return false;
    }

    private SharedPreferences modes()
    {
        // The file the screen keeps its PLAYLIST_MODE and REPEAT_MODE keys in.
        return app.getSharedPreferences("net.calsazo.abdurrahmanalossi.AudioActivity", Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------------------------------
    // Jobs

    @Test
    public void opensWithItsStaticPlaylistListedAndNoTrack()
    {
        Audio314651 activity = launch();

        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        // Three rows from the resource arrays; row 1 is Low Tone and row 2 the live stream in
        // later tests.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Morning Chime", ((TextView)row(activity, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Local Radio", ((TextView)row(activity, 2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        // No current track means no duration, so seeking is off.
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        // The player took the screen's playlist; a static playlist has no refresh action.
        assertEquals("Audio314651/playlist_0", service.getPlaylist().id);
        // A menu item that is absent returns null from findItem.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowThePlayer()
    {
        Audio314651 activity = launch();
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);

        // The click only queues a command; the service is not Playing until deliverCommands hands
        // it over.
        row(activity, 1).performClick();
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Low Tone", service.getCurrentItem().title);
        assertEquals(service.getNowPlayingText(), text(activity, R.id.track_title));
        // 2000 ms from the media info set in bindPlayer, shown as 0:02.
        assertEquals("0:02", text(activity, R.id.time_total));
        assertTrue(seekBar.isEnabled());
        assertEquals(2000, seekBar.getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        // Moving the clock 1000 ms runs the screen's timed updates, so 1000 ms shows as 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(activity, R.id.time_current));

        // A drag of the seek bar seeks the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle();
        // The 100 ms tolerance allows the reported position to differ slightly from the requested
        // 1500.
        assertTrue(Math.abs(service.getPosition() - 1500) < 100);

        // Pause: the play button comes back and the time blinks.
        activity.findViewById(R.id.pause).performClick();
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // The blink phase at pause is not fixed, so the test compares before and after one
        // interval instead of asserting a value.
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertTrue(first != time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resuming play stops the blink with the time shown.
        assertEquals(View.VISIBLE, time.getVisibility());

        // From row 1, next goes to row 2 and prev comes back.
        activity.findViewById(R.id.next).performClick();
        deliverCommands();
        assertEquals("Local Radio", service.getCurrentItem().title);
        activity.findViewById(R.id.prev).performClick();
        deliverCommands();
        assertEquals("Low Tone", service.getCurrentItem().title);

        // Stop is reached only through the options menu here.
        shadowOf(activity).clickMenuItem(R.id.stop);
        deliverCommands();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Stopping resets the shown position to the start.
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSwitchShowTheirToastAndAreKeptForTheNextStart()
    {
        Audio314651 activity = launch();

        // No deliverCommands is used: the preference and the player's playlist are expected to
        // change on the click alone.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        // Repeat cycles off, current track, all tracks, then off, so three taps return to the
        // start.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The menu items switch the modes too.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_single));
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        // Off then on leaves shuffle on, showing these items set a mode rather than toggling it.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // Destroying unbinds the screen; the service instance stays and the next launch binds it
        // again.
        controller.pause().stop().destroy();

        // The next start reads them back: playlist, player and menu.
        Audio314651 next = launch();
        // The relaunched screen applies the saved modes to the player's playlist.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        // Rebuilding the menu makes its checked items reflect the modes read back.
        next.invalidateOptionsMenu();
        idle();
        assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(shadowOf(next).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingText()
    {
        Audio314651 activity = launch();

        // Context item of an asset: its title alone.
        contextItem(activity, 0, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Morning Chime", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Menu item while the stream plays: the player's text and the stream's address.
        row(activity, 2).performClick();
        // Row 2 is the stream; it must be playing for the menu share to use the player's text.
        deliverCommands();
        shadowOf(activity).clickMenuItem(R.id.share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to " + service.getNowPlayingText() + " " + STREAM, sent.getStringExtra(Intent.EXTRA_TEXT));

        // Once stopped, the playlist's current track, with its title and address.
        shadowOf(activity).clickMenuItem(R.id.stop);
        deliverCommands();
        shadowOf(activity).clickMenuItem(R.id.share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Local Radio " + STREAM, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAfterTheWaitDialog() throws Exception
    {
        // Metadata must be registered before the info task reads the asset.
        tagChime();
        Audio314651 activity = launch();

        contextItem(activity, 0, R.string.audio_context_menu_track_info);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        // The wait dialog is up while the task's background work sits in the queue.
        assertTrue(wait.isShowing());
        // Running the work delivers the result, which removes the wait dialog and shows the info
        // dialog.
        finishBackgroundWork();
        assertNull(shadowOf(activity).getDialogById(DIALOG_TRACK_INFO_WAIT));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The item's own title wins over the tag; the file gives the rest.
        assertEquals("Morning Chime", ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sample Ensemble", ((TextView)info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tiny Sounds", ((TextView)info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2019", ((TextView)info.findViewById(R.id.year_text)).getText().toString());
        // The description comes from the item's data, not from the file tags.
        assertEquals("A one-second chime.", ((TextView)info.findViewById(R.id.description_text)).getText().toString());
        // An asset has no stream status, so its heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsShoutcastStatus() throws Exception
    {
        // The expected texts below take 12 and 9 as listeners and unique, 40 as peak, 100 as max,
        // 128 as bitrate, and the last field after a blank line under the title.
        serveStatusPage("<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        Audio314651 activity = launch();

        // Position 2 is the stream whose address names the served port.
        contextItem(activity, 2, R.string.audio_context_menu_track_info);
        finishBackgroundWork();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The info text joins lines with the platform separator, so the expectation does too.
        String lineBreak = System.getProperty("line.separator");
        assertEquals("Local Radio" + lineBreak + lineBreak + "Band - Song",
                ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream is online" + lineBreak + "Listeners: 12 (9 unique)" + lineBreak + "Peak listeners: 40"
                + lineBreak + "Max listeners: 100" + lineBreak + "Bitrate: 128 kbps",
                ((TextView)info.findViewById(R.id.shoutcast_text)).getText().toString());
        // A stream shows no artist section.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void setAsRingtoneGoesThroughWriteSettingsAndStorageToSetRingtoneService() throws Exception
    {
        // Storage must report mounted, or the flow ends at the storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
        // Errored write-settings mode means the screen does not hold that grant, so it asks first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Storage is denied so the flow must request it after write settings.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio314651 activity = launch();

        // No write-settings grant yet: the screen explains and opens the system page.
        contextItem(activity, 0, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView)ask.findViewById(android.R.id.message)).getText().toString());
        // The positive button leads to the system settings page, started for a result.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The data URI names this app's package so the page opens on it.
        assertEquals("package:net.calsazo.abdurrahmanalossi", settings.getDataString());

        // Granted there: the storage permission is asked next, then granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        idle();
        // Request code 1 belongs to the ringtone path; the notification path below uses 2.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not deliver permission results, so the test calls the callback itself.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Skips AudioService intents queued earlier; the loop assumes a SetRingtoneService intent
        // exists and would throw on a null.
        Intent set = shadowOf(app).getNextStartedService();
        while (!SetRingtoneService.class.getName().equals(set.getComponent().getClassName()))
            set = shadowOf(app).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                set.getIntExtra("net.calsazo.abdurrahmanalossi.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Audio314651/playlist_0",
                set.getStringExtra("net.calsazo.abdurrahmanalossi.SetRingtoneService.AUDIO_FOLDER"));
        AudioItem item = set.getParcelableExtra("net.calsazo.abdurrahmanalossi.SetRingtoneService.AUDIO_ITEM");
        // The item carries the asset's file name relative to the folder extra above.
        assertEquals("chime.ogg", item.uri);
        List<Intent> results = new ArrayList<>();
        // The receiver is registered before the service runs so its broadcast is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    results.add(intent);
                }
            }, new IntentFilter("net.calsazo.abdurrahmanalossi.SetRingtoneService.RINGTONE_SET"));
        // handleIntent runs the work at once on the test thread.
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
        // Idling delivers the queued local broadcast to the receiver.
        idle();
        assertEquals(1, results.size());
        // The broadcast URI must equal the ringtone default the service set.
        assertEquals(results.get(0).getStringExtra("net.calsazo.abdurrahmanalossi.SetRingtoneService.URI"),
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void deniedGrantsEndTheSaveWithoutSettingASound() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio314651 activity = launch();

        // Write settings refused on the system page.
        contextItem(activity, 0, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result with the grant still missing ends the flow: no storage request
        // follows.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Write settings granted, storage refused after the rationale.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // With rationale on, the screen explains before asking for storage.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextItem(activity, 1, R.string.audio_context_menu_notification_sound);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request),
                ((TextView)rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The notification path uses request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        // With storage refused, no SetRingtoneService intent is queued.
        assertFalse(setRingtoneServiceStarted());
    }

    @Test
    public void gotoCurrentTrackToastsAndStateSurvivesRecreation() throws Exception
    {
        tagChime();
        Audio314651 activity = launch();
        // Before any play there is no current track, so only a toast shows.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        row(activity, 1).performClick();
        deliverCommands();
        String playing = text(activity, R.id.track_title);
        // Info is opened for row 0 while row 1 plays, so the restored dialog and the track title
        // differ.
        contextItem(activity, 0, R.string.audio_context_menu_track_info);
        finishBackgroundWork();

        // recreate saves state, destroys the screen and builds a new one, which binds the service
        // again.
        controller.recreate();
        idle();
        Audio314651 recreated = controller.get();
        assertTrue(recreated != activity);
        // The dialog's flag and fields come back from saved state.
        assertTrue(recreated.showingTrackInfo);
        assertEquals("Sample Ensemble", recreated.trackInfoArtist);
        // What the framework's managed-dialog restore does: create and prepare the dialog again.
        recreated.showDialog(DIALOG_TRACK_INFO);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The restored dialog is rebuilt from the saved fields, keeping the item's title.
        assertEquals("Morning Chime", ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        // The title comes back from the player after the new screen binds.
        assertEquals(playing, text(recreated, R.id.track_title));
    }

    // ---------------------------------------------------------------------------------------
    // Rules and error paths

    @Test
    public void unreadableAssetClosesTheWaitDialogAndAnOfflineStreamShowsNoStatus() throws Exception
    {
        try (AssetFileDescriptor afd = app.getAssets().openFd(CHIME))
        {
            // Reading this asset's metadata throws, which the info task must survive.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), new IllegalArgumentException("unreadable"));
        }
        Audio314651 activity = launch();
        contextItem(activity, 0, R.string.audio_context_menu_track_info);
        Dialog wait = ShadowDialog.getLatestDialog();
        finishBackgroundWork();
        assertNull(shadowOf(activity).getDialogById(DIALOG_TRACK_INFO_WAIT));
        // No new dialog follows the failure: the newest dialog is still the wait dialog.
        assertTrue(ShadowDialog.getLatestDialog() == wait);
        // The failed read leaves no info dialog marked as showing.
        assertFalse(activity.showingTrackInfo);

        // No server on the stream's port: the dialog shows the item alone.
        contextItem(activity, 2, R.string.audio_context_menu_track_info);
        finishBackgroundWork();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Local Radio", ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        // With no status read, the status text is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aLiveStreamOrMissingStorageCannotBecomeASound()
    {
        // Both grants are given so only storage and stream checks decide the outcome.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        Audio314651 activity = launch();
        contextItem(activity, 2, R.string.audio_context_menu_ringtone);
        // Storage is not set mounted yet, and this message is expected even for the stream, so
        // storage is checked first.
        assertEquals("Unable to set ringtone: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(activity, 2, R.string.audio_context_menu_alarm_sound);
        // Once storage is mounted, the stream itself is refused.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Neither refusal queues a SetRingtoneService intent.
        assertFalse(setRingtoneServiceStarted());
    }
}
