/*
 * Runs each request on the IntentService worker thread. onHandleIntent checks the item and
 * external storage, opens the audio with openAudio and passes the stream to addSound. addSound
 * picks the folder with folderFor, clears earlier entries with deleteEntries and writes the audio
 * with copy, under the name fileNameOf gives. The returned MediaStore URI is set as the default
 * for the type and read back to confirm it. Any IOException or RuntimeException along the way ends
 * in one ERROR broadcast with its message; only full success sends RINGTONE_SET.
 */
package net.calsazo.abdurrahmanalossi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a playlist item as the ringtone, notification sound or alarm sound. The item's audio (an
 * asset in the playlist's folder, a file on the device, or a downloaded remote track) is copied into the shared folder for
 * that kind of sound on external storage (Ringtones, Notifications or Alarms) as a MediaStore
 * entry of that kind of sound, and made the default for its type. The result is broadcast locally: RINGTONE_SET, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefixing every extra and action with the class name keeps them apart from other local
     * broadcasts.
     */
    private static final String PREFIX = "net.calsazo.abdurrahmanalossi.SetRingtoneService.";
    // Extras of the request: the AudioItem, the playlist's asset folder (may be null) and the
    // RingtoneManager.TYPE_ of the sound.
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    // Broadcasts; both carry RINGTONE_TYPE, RINGTONE_SET the MediaStore URI of the sound, ERROR
    // the message.
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";
    private static final String URI = PREFIX + "URI";
    private static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent returns without any broadcast, so listeners hear nothing about it.
        if (intent == null)
            return;
        // Read before the try so that both broadcasts can carry the type; without the extra the
        // request is treated as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try
        {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            if ((item == null) || (item.uri == null) || (item.uri.length() == 0))
                throw new IOException("No track to set");
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                throw new IOException("External storage is not mounted");
            // Opened outside the inner try: if openAudio throws there is no stream to close, and
            // once it is open the finally closes it even when addSound fails.
            InputStream in = openAudio(item, intent.getStringExtra(AUDIO_FOLDER));
            Uri uri;
            try
            {
                uri = addSound(in, fileNameOf(item.uri), item, type);
            }
            finally
            {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The system ignores a sound it can't play without a word, so the setting is read back.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
                throw new IOException("The system did not take " + uri + " as the default sound");
            Intent result = new Intent(RINGTONE_SET);
            result.putExtra(RINGTONE_TYPE, type);
            result.putExtra(URI, uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            Intent result = new Intent(ERROR);
            result.putExtra(RINGTONE_TYPE, type);
            result.putExtra(ERROR_MESSAGE, e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    private static String folderFor(int type)
    {
        // Any type other than notification or alarm, including an unknown value, goes to the
        // Ringtones folder.
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The last segment of the item's uri, without a query, e.g. "a.ogg" for "tracks/a.ogg".
     */
    private static String fileNameOf(String uri)
    {
        String name = uri;
        int end = name.indexOf('?');
        if (end >= 0)
            name = name.substring(0, end);
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * Opens the item's audio: an asset as "folder/file" when the playlist has a folder (as the
     * screens open it for track info), a file on the device, or a remote track's downloaded file.
     */
    private InputStream openAudio(AudioItem item, String folderName) throws IOException
    {
        if (item.isAsset())
        {
            String fileName = item.uri;
            // An empty folder name counts as no folder, so the item's uri is opened from the
            // assets root.
            if ((folderName != null) && !"".equals(folderName))
                fileName = folderName + "/" + fileName;
            return getAssets().open(fileName);
        }
        if (item.isLocalFile())
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        // A remote track must have been downloaded: the cache keeps a uri's file at the same path
        // in every map, so any map (here the empty one) names it.
        return new FileInputStream(AudioCacheMap.EMPTY_MAP.tempPathOf(item.uri));
    }

    /**
     * Closes only out, and in every case; the caller owns and closes in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Puts the audio into the folder for the type's sounds on external storage, as a MediaStore
     * entry of that kind of sound, and returns the entry's content URI. An entry that an earlier
     * request made for the same file is removed first. From Android 10 on the MediaStore makes
     * the file and the audio is written through it; before, the file is written and then added.
     */
    private Uri addSound(InputStream in, String fileName, AudioItem item, int type) throws IOException
    {
        String folderName = folderFor(type);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        ContentValues values = new ContentValues();
        // An empty or missing title falls back to the file name, so the entry always has a title.
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        if (item.artist != null)
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of the three flags is true for the three known types; any other type leaves
        // all three false, though its file still goes to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Marked as not music, so the copy does not show up where only music is listed.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            String relativePath = folderName + "/";
            // Entries left by an earlier request for the same folder and file name are deleted
            // first, so repeated requests do not pile up entries.
            deleteEntries(contentUri, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, fileName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            // The MediaStore creates the file here; the audio is then written into it through the
            // returned URI.
            uri = resolver.insert(contentUri, values);
            if (uri == null)
                throw new IOException("The MediaStore did not add " + relativePath + fileName);
            try
            {
                OutputStream out = resolver.openOutputStream(uri);
                // openOutputStream can return null, and that is turned into an IOException here.
                if (out == null)
                    throw new IOException("Unable to write " + uri);
                copy(in, out);
            }
            catch (IOException e)
            {
                // No entry is left without its audio.
                resolver.delete(uri, null, null);
                throw e;
            }
        }
        else
        {
            File folder = Environment.getExternalStoragePublicDirectory(folderName);
            // mkdirs is tried only when the folder is missing; if it fails, the request stops
            // before any file is written.
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new IOException("Unable to create " + folder);
            File file = new File(folder, fileName);
            // Written before the entry is added so that file.length() below is the copied size; an
            // existing file of the same name is overwritten.
            copy(in, new FileOutputStream(file));
            String path = file.getAbsolutePath();
            // Removes every entry already pointing at this path, so the new insert is the only one
            // for the file.
            deleteEntries(contentUri, MediaStore.MediaColumns.DATA + "=?", path);
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            uri = resolver.insert(contentUri, values);
            if (uri == null)
                throw new IOException("The MediaStore did not add " + path);
        }
        return uri;
    }

    private void deleteEntries(Uri contentUri, String selection, String... selectionArgs)
    {
        ContentResolver resolver = getContentResolver();
        // Only _ID is fetched, since each matching row is deleted through its own content URI; a
        // null cursor means there is nothing to delete.
        Cursor cursor = resolver.query(contentUri, new String[]{BaseColumns._ID}, selection, selectionArgs, null);
        if (cursor == null)
            return;
        try
        {
            while (cursor.moveToNext())
                resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
        }
        finally
        {
            cursor.close();
        }
    }
}
