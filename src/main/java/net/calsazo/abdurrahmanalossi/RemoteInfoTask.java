/*
 * Fetches and parses a Shoutcast server's plain status page for a stream URL. doInBackground
 * builds the status URL from the stream's protocol, host and port, reads a capped amount of the
 * body and hands it to parseStatus. Any failure is recorded by fail in errorMessage and errorCode
 * and becomes a null result. onPostExecute reports a null result as onError followed by
 * onStreamInfo(StreamInfo.none()), and a parsed result through onStreamInfo alone. parseStatus is
 * static and takes only the page text, so it works without a connection.
 */
package net.calsazo.abdurrahmanalossi;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream from its Shoutcast server. The status page is /7.html on the
 * stream's own host and port; its body holds seven comma-separated fields (see StreamInfo). The
 * Listener gets the StreamInfo, or on a failure an error and then StreamInfo.none().
 */
public class RemoteInfoTask extends InfoTask<String, StreamInfo>
{
    /**
     * Receives the result on the main thread. onStreamInfo always comes last, with
     * StreamInfo.none() after an error, so a listener that only shows "no info" on a failure
     * needs no onError.
     */
    public interface Listener
    {
        void onStreamInfo(StreamInfo info);

        /**
         * Tells why there is no info: a message and one of the ERROR_ codes.
         */
        default void onError(String message, int code)
        {
        }
    }

    /** The server could not be reached or the connection failed. */
    public static final int ERROR_UNREACHABLE = -1;
    /** The server answered with an HTTP error, e.g. it has no status page. */
    public static final int ERROR_HTTP = -2;
    /** The answer was not a Shoutcast status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MS = 10000;
    // A status page is short; a server that answers with the stream itself is cut off here.
    private static final int MAX_PAGE_CHARS = 8192;

    private final Listener listener;
    /**
     * Set by fail during doInBackground and read by onPostExecute; they hold nothing until a
     * failure occurs.
     */
    private String errorMessage;
    private int errorCode;

    public RemoteInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params)
    {
        HttpURLConnection connection = null;
        try
        {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers send the page only to a browser; to others they send the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                return fail("The server answered " + responseCode + " " + connection.getResponseMessage(), ERROR_HTTP);
            String page = readPage(connection.getInputStream());
            // A cancelled task returns null without recording an error, so errorMessage and
            // errorCode stay unset.
            if (isCancelled())
                return null;
            StreamInfo info = parseStatus(page);
            if (info == null)
                return fail("The server sent no stream status", ERROR_NOT_STATUS_PAGE);
            return info;
        }
        catch (IOException e)
        {
            return fail("Unable to reach the stream's server: " + e.getMessage(), ERROR_UNREACHABLE);
        }
        finally
        {
            // Runs on every exit, including the early returns for an HTTP error, a cancel or an
            // unparsable page.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        if (info == null)
        {
            listener.onError(errorMessage, errorCode);
            info = StreamInfo.none();
        }
        listener.onStreamInfo(info);
    }

    /**
     * Returns null so that each failure path can end with return fail(...).
     */
    private StreamInfo fail(String message, int code)
    {
        errorMessage = message;
        errorCode = code;
        return null;
    }

    private static String readPage(InputStream in) throws IOException
    {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try
        {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            // The size is checked before each read, so the page can pass MAX_PAGE_CHARS by up to
            // one buffer less a character: 8191 characters followed by a full read give 9215.
            while ((page.length() < MAX_PAGE_CHARS) && ((count = reader.read(buffer)) > 0))
                page.append(buffer, 0, count);
            return page.toString();
        }
        finally
        {
            reader.close();
        }
    }

    /**
     * Reads the seven fields from the page's text (the markup and entities removed). The song
     * title is the rest of the text after the sixth comma, so it may hold commas itself. Returns
     * null when the text is not of that form.
     */
    static StreamInfo parseStatus(String page)
    {
        String text = Html.fromHtml(page).toString().trim();
        // A limit of 7 leaves every comma after the sixth in the title: "5,1,10,100,4,128,Song,
        // Part 2" gives the title "Song, Part 2".
        String[] fields = text.split(",", 7);
        if (fields.length < 7)
            return null;
        int[] numbers = new int[6];
        try
        {
            // Each of the first six fields must be a whole number; a single non-numeric field,
            // such as stream bytes decoded as text, rejects the whole page.
            for (int i = 0; i < numbers.length; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }
}
