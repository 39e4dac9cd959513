/*
 * Tests SetRingtoneService by building the request intent the screens send, running it through
 * Robolectric's IntentService controller and collecting the local broadcasts it sends back. setUp
 * registers the collecting receiver before each test. setAsSound then idles the main looper so the
 * queued broadcasts reach the broadcasts list before the assertions read it. The success test
 * checks the broadcast, the system default-sound setting, the MediaStore row and the file on disk.
 * The failure test checks that each error path broadcasts ERROR and leaves the settings and the
 * MediaStore empty.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * "Set as ringtone / notification / alarm": the service copies the track into the sounds folder
 * through the MediaStore (Robolectric's fake media provider), makes it the default sound and tells
 * the screens how it went.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Every action and extra key is built from this prefix, so these keys must match the ones
     * SetRingtoneService reads and sends; a mismatch shows up as a missing broadcast or extra, not
     * as a compile error.
     */
    private static final String PREFIX = "net.calsazo.abdurrahmanalossi.SetRingtoneService.";
    /**
     * Sent as AUDIO_FOLDER and also used by the success test to open the asset itself, so the
     * expected bytes come from FOLDER + "/" + asset name.
     */
    private static final String FOLDER = "Audio314651/playlist_0";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Results in arrival order; tests read index 0 for the first request and index 1 for the
     * second.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp()
    {
        // Storage is mounted by default; the failure test switches it to unmounted afterwards to
        // reach the no-storage path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered as the screens register their SetRingtoneReceiver.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent only matches if the filter holds all of its categories, so this keeps
        // broadcasts carrying the default category deliverable.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    broadcasts.add(intent);
                }
            }, filter);
    }

    /** Runs the service on a request as the screens send it, and delivers its broadcasts. */
    private void setAsSound(String assetName, int type)
    {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Tone", "A test tone", assetName, AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() then handleIntent() runs the service's work synchronously on the test thread,
        // so its effects are complete when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through a main-looper handler, so without this idle the
        // broadcasts list would still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the stream in 4096-byte chunks until read reports no more data, then closes it; 10000
     * bytes arrive as 4096, 4096 and 1808.
     */
    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0)
            out.write(buffer, 0, count);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void anAssetBecomesTheDefaultAlarmSound() throws Exception
    {
        setAsSound("tone.ogg", RingtoneManager.TYPE_ALARM);

        assertEquals(1, broadcasts.size());
        Intent result = broadcasts.get(0);
        assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, result.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
        // The expected URI is read back from the system default for the alarm type, and the
        // broadcast's URI extra must equal it.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        assertNotNull(uri);
        assertEquals(uri.toString(), result.getStringExtra(PREFIX + "URI"));
        assertEquals(uri.toString(), Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
        // Only the requested type changes; the ringtone default stays unset.
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));

        // The MediaStore holds a copy of the asset as an alarm in the Alarms folder.
        byte[] asset = readAll(context.getAssets().open(FOLDER + "/tone.ogg"));
        assertArrayEquals(asset, readAll(context.getContentResolver().openInputStream(uri)));
        Cursor entry = context.getContentResolver().query(uri, null, null, null, null);
        assertTrue(entry.moveToFirst());
        assertEquals("tone.ogg", text(entry, MediaStore.MediaColumns.DISPLAY_NAME));
        // The relative path and the alarm flag follow from TYPE_ALARM; the flags are read back as
        // the text "1" or "0".
        assertEquals("Alarms/", text(entry, MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Tone", text(entry, MediaStore.MediaColumns.TITLE));
        assertEquals("1", text(entry, MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals("0", text(entry, MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("0", text(entry, MediaStore.Audio.AudioColumns.IS_MUSIC));
        // DATA holds the on-disk path; its parent folder must be the standard alarms directory,
        // and its bytes must equal the asset.
        File file = new File(text(entry, MediaStore.MediaColumns.DATA));
        entry.close();
        assertEquals(Environment.DIRECTORY_ALARMS, file.getParentFile().getName());
        assertArrayEquals(asset, Files.readAllBytes(file.toPath()));

        // Setting it again replaces its entry, instead of adding "tone (1).ogg".
        setAsSound("tone.ogg", RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(1).getAction());
        // A second run on the same file name must reuse the existing row, so the table still holds
        // exactly one sound.
        assertEquals(1, countSounds());
    }

    private int countSounds()
    {
        // Counts every row in the external audio table, not just this track.
        Cursor entries = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int count = entries.getCount();
        entries.close();
        return count;
    }

    private static String text(Cursor cursor, String column)
    {
        // getColumnIndexOrThrow fails the test on an absent column instead of reading index -1.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    @Test
    public void aFailureBroadcastsErrorAndSetsNothing()
    {
        // No such asset.
        setAsSound("missing.ogg", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        assertNotNull(broadcasts.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE"));
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        // A failed copy leaves no partial row behind.
        assertEquals(0, countSounds());

        // No external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        setAsSound("tone.ogg", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(2, broadcasts.size());
        assertEquals(PREFIX + "ERROR", broadcasts.get(1).getAction());
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertEquals(0, countSounds());
    }
}
