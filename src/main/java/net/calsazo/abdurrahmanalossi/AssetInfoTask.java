/*
 * Runs a MediaMetadataRetriever over the asset's byte range in doInBackground and turns the tags
 * into an AudioInfo. onPostExecute then passes either that AudioInfo or the caught error to the
 * callback. The retriever and the descriptor are released on every path.
 */
package net.calsazo.abdurrahmanalossi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as the AssetFileDescriptor the caller opened; the task closes
 * it when done. The result goes to the AudioInfo.InfoCallback.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, AudioInfo>
{
    private final AudioInfo.InfoCallback callback;
    /**
     * Set only when reading fails, and read by onPostExecute to report the failure.
     */
    private Exception error;

    public AssetInfoTask(AudioInfo.InfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected AudioInfo doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Offset and length are needed because the descriptor may cover a larger file that
            // holds the asset. Only this range is the asset itself.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new AudioInfo(retriever);
        }
        catch (RuntimeException e)
        {
            error = e;
            return null;
        }
        finally
        {
            // Releasing in finally frees the retriever whether reading worked or not.
            release(retriever);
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

    @Override
    protected void onPostExecute(AudioInfo audioInfo)
    {
        if (audioInfo != null)
            callback.handleAudioInfo(audioInfo);
        else
            callback.reportError(error);
    }
}
