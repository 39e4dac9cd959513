/*
 * doInBackground points a MediaMetadataRetriever at params[0] and builds an AudioInfo from it; a
 * RuntimeException is kept in error and turned into a null result. onPostExecute then passes
 * either the AudioInfo to handleAudioInfo or the saved exception to reportError.
 */
package net.calsazo.abdurrahmanalossi;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a remote file (by URL) or of a file on the device (by path). The result goes
 * to the AudioInfo.InfoCallback.
 */
public class StreamInfoTask extends InfoTask<String, AudioInfo>
{
    private final AudioInfo.InfoCallback callback;
    private Exception error;

    public StreamInfoTask(AudioInfo.InfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected AudioInfo doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            setDataSource(retriever, params[0]);
            return new AudioInfo(retriever);
        }
        catch (RuntimeException e)
        {
            error = e;
            return null;
        }
        finally
        {
            // Released on every path, after the AudioInfo has been built or the failure recorded.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioInfo audioInfo)
    {
        if (audioInfo != null)
            callback.handleAudioInfo(audioInfo);
        else
            callback.reportError(error);
    }
}
