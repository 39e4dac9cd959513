/*
 * doInBackground opens the path either as an asset file descriptor or through setDataSource and
 * builds a TrackInfo from the retriever. It logs any IOException or RuntimeException and turns it
 * into a null result. onPostExecute hands the result, null or not, to the callback.
 */
package net.calsazo.abdurrahmanalossi;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and genre of a track's file for the Audioplayer screens. The path is a URL,
 * a path on the device (absolute or "file://"), or else an asset path inside the assets, e.g.
 * "folder/a.ogg". The TrackInfoCallback gets null when the file can't be read.
 */
public class TrackInfoTask extends InfoTask<String, TrackInfo>
{
    private final Context context;
    private final TrackInfoCallback callback;

    public TrackInfoTask(Context context, TrackInfoCallback callback)
    {
        // Keeps the application context, so a running task does not hold on to the screen that
        // started it.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        String path = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        AssetFileDescriptor afd = null;
        try
        {
            if (AudioItem.TrackType.fromString(null, path) == AudioItem.TrackType.ASSET)
            {
                // An asset is read through its file descriptor with offset and length, since it
                // sits inside the app package; openFd throws for a compressed asset, which ends as
                // a null result.
                afd = context.getAssets().openFd(path);
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            else
                setDataSource(retriever, path);
            return new TrackInfo(retriever);
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            release(retriever);
            // The descriptor is closed after the retriever is released; a failure to close it is
            // only logged.
            if (afd != null)
            {
                try
                {
                    afd.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
