/*
 * Pure formatting helpers. Playback times are built with Locale.US so their digits never depend on
 * the device. Byte texts put the device's Formatter output into a format string the caller
 * supplies.
 */
package net.calsazo.abdurrahmanalossi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times and download sizes.
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative times show as "0:00".
     */
    public static String formatMillis(int millis)
    {
        // Integer division drops the remainder: 1999 ms gives 1 s, which shows as "0:01".
        return(formatSeconds(millis / 1000));
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from one hour on. For example 754 gives "12:34" and 3754
     * gives "1:02:34".
     */
    public static String formatSeconds(int seconds)
    {
        if (seconds < 0)
            seconds = 0;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0)
            return(String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs));
        return(String.format(Locale.US, "%d:%02d", minutes, secs));
    }

    /**
     * A byte count in the device's short size format, put into format as its one argument.
     */
    public static String formatBytes(Context context, long bytes, String format)
    {
        // format must take one argument for the size text; String.format applies it with the
        // default locale.
        return(String.format(format, Formatter.formatFileSize(context, bytes)));
    }

    /**
     * The bytes done and the total, each in the device's size format, put into format as its two
     * arguments.
     */
    public static String formatByteProgress(Context context, long bytes, long totalBytes, String format)
    {
        return(String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes)));
    }

    /**
     * A byte count as a progress bar value: whole KiB, so that files up to 2 TiB fit in an int.
     * Progress and maximum must both go through this to keep their ratio.
     */
    public static int toProgressValue(long bytes)
    {
        // For example, 5,000,000 bytes give 4882; 2 TiB or more is clamped to Integer.MAX_VALUE,
        // and a negative count gives 0.
        return((int)Math.min(Integer.MAX_VALUE, Math.max(0, bytes / 1024)));
    }
}
