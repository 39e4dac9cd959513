/*
 * Shared helpers for background tasks that read media info with a MediaMetadataRetriever.
 * setDataSource picks how the retriever reaches the source from the form of the uri, readTag turns
 * a missing tag into "", and release frees the retriever without letting a failure escape.
 * Progress is never published, so the middle type is Void.
 */
package net.calsazo.abdurrahmanalossi;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Base of the tasks that look up track info in the background: the Shoutcast status of a live
 * stream (RemoteInfoTask) and the tags of a file (AssetInfoTask, StreamInfoTask, TrackInfoTask).
 * The screens keep the running task as an InfoTask so they can cancel it whatever its kind. A
 * task reports to its callback on the main thread, and not at all once it has been cancelled.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Points the retriever at a file path or a URL. A URL (http or https) is read over the
     * network; a "file:" URI or a plain path is read from the device.
     */
    static void setDataSource(MediaMetadataRetriever retriever, String uri)
    {
        String lower = uri.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://"))
            retriever.setDataSource(uri, new HashMap<String, String>());
        else if (lower.startsWith("file:"))
            retriever.setDataSource(Uri.parse(uri).getPath());
        else
            retriever.setDataSource(uri);
    }

    /**
     * One tag of the retriever's file, or "" when the file has none.
     */
    static String readTag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }

    /**
     * Frees the retriever's native resources; a failure to do so changes no result.
     */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
