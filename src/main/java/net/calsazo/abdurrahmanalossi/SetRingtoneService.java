package net.calsazo.abdurrahmanalossi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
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
 * asset in the playlist's folder, or a file on the device) is copied to the shared folder for
 * that kind of sound on external storage, added to the MediaStore as that kind of sound, and made
 * the default for its type. The result is broadcast locally: RINGTONE_SET, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService
{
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
        if (intent == null)
            return;
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try
        {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            if ((item == null) || (item.uri == null) || (item.uri.length() == 0))
                throw new IOException("No track to set");
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                throw new IOException("External storage is not mounted");
            File folder = Environment.getExternalStoragePublicDirectory(folderFor(type));
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new IOException("Unable to create " + folder);
            File file = new File(folder, fileNameOf(item.uri));
            copy(openAudio(item, intent.getStringExtra(AUDIO_FOLDER)), file);
            Uri uri = addToMediaStore(file, item, type);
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
     * screens open it for track info), otherwise the file on the device.
     */
    private InputStream openAudio(AudioItem item, String folderName) throws IOException
    {
        if (item.isAsset())
        {
            String fileName = item.uri;
            if ((folderName != null) && !"".equals(folderName))
                fileName = folderName + "/" + fileName;
            return getAssets().open(fileName);
        }
        if (item.isLocalFile())
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        throw new IOException("Only a track on the device can be set as a sound: " + item.uri);
    }

    private static void copy(InputStream in, File file) throws IOException
    {
        try
        {
            OutputStream out = new FileOutputStream(file);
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
        finally
        {
            in.close();
        }
    }

    /**
     * Adds the file to the MediaStore as a sound of the type, replacing an entry that an earlier
     * request made for the same file, and returns its content URI.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException
    {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null)
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null)
            throw new IOException("The MediaStore did not add " + path);
        return uri;
    }
}
