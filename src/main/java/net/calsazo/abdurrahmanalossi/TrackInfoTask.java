package net.calsazo.abdurrahmanalossi;

import android.media.MediaMetadataRetriever;

/**
 * Reads artist, album and genre of a track's file (a URL or a path on the device) for the
 * Audioplayer screens. The TrackInfoCallback gets null when the file can't be read.
 */
public class TrackInfoTask extends InfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    public TrackInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            setDataSource(retriever, params[0]);
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
