/*
 * Checks the helpers the screens rely on: the playback-time and byte-size formatting of
 * TimeFormat, the strict date parsing of DateParser, the repeating callbacks of BlinkTimer and the
 * distinct values from RequestCodes. Robolectric supplies the string resources and the main looper
 * that the timer posts to.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The formatting and date rules the screens rest on, and the blink and request-code helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest
{
    @Test
    public void playbackTimes()
    {
        // 999 ms gives "0:00", so milliseconds are truncated to whole seconds, not rounded.
        assertEquals("0:00", TimeFormat.formatMillis(999));
        assertEquals("1:05", TimeFormat.formatMillis(65000));
        assertEquals("59:59", TimeFormat.formatMillis(3599999));
        // The hour field appears only from 3600000 ms; below that, minutes are unpadded and
        // seconds have two digits.
        assertEquals("1:00:00", TimeFormat.formatMillis(3600000));
        // A negative time shows as zero.
        assertEquals("0:00", TimeFormat.formatMillis(-1));
        assertEquals("12:34", TimeFormat.formatSeconds(754));
        assertEquals("1:02:34", TimeFormat.formatSeconds(3754));
    }

    @Test
    public void downloadSizesAndProgress()
    {
        Context context = RuntimeEnvironment.getApplication();
        String of = context.getString(R.string.downloading_x_of_y_bytesize);
        // Sizes use 1000-based units, so 2000000 bytes is "2.00 MB" and 1500 bytes is "1.50 kB";
        // 512 bytes stays in plain bytes.
        assertEquals("Downloading 512 B of 2.00 MB", TimeFormat.formatByteProgress(context, 512, 2000000, of));
        assertEquals("Downloading 1.50 kB", TimeFormat.formatBytes(context, 1500, context.getString(R.string.downloading_x_bytesize)));
        // Progress and maximum keep their ratio past Integer.MAX_VALUE bytes.
        long total = 6L * 1024 * 1024 * 1024;
        // 6 GiB is 6442450944 bytes, above Integer.MAX_VALUE; halving before or after conversion
        // must give the same value, and 1023 bytes map to 0.
        assertEquals(TimeFormat.toProgressValue(total) / 2, TimeFormat.toProgressValue(total / 2));
        assertEquals(0, TimeFormat.toProgressValue(1023));
    }

    @Test
    public void feedDates()
    {
        // Every form below must parse to this instant. For example, 09:30 EST is UTC-5, which
        // gives 14:30 UTC, and 16:30+02:00 also gives 14:30 UTC.
        long expected = utc(2019, Calendar.MARCH, 5, 14, 30, 0);
        assertEquals(expected, DateParser.parse("Tue, 05 Mar 2019 14:30:00 GMT").getTime());
        // A day name that does not match the date, numeric and US zones, no seconds, two-digit year.
        assertEquals(expected, DateParser.parse("Fri, 5 Mar 2019 14:30:00 +0000").getTime());
        assertEquals(expected, DateParser.parse("5 Mar 2019 09:30:00 EST").getTime());
        // The two-digit year 19 is read as 2019, and a missing seconds field means zero seconds.
        assertEquals(expected, DateParser.parse("Tue, 05 Mar 19 14:30 UT").getTime());
        assertEquals(expected, DateParser.parse(" 2019-03-05T16:30:00+02:00 ").getTime());
        assertEquals(expected, DateParser.parse("2019-03-05T14:30:00.000Z").getTime());
        // Date-only and year-only forms carry no zone, so only the calendar fields are checked, in
        // the default zone.
        Calendar local = Calendar.getInstance();
        local.setTime(DateParser.parse("2019-03-05"));
        assertEquals(5, local.get(Calendar.DAY_OF_MONTH));
        local.setTime(DateParser.parse("2019"));
        assertEquals(2019, local.get(Calendar.YEAR));

        // Bad input gives null instead of an exception. 31 February is rejected rather than rolled
        // over, and trailing text fails the whole parse.
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse("next Tuesday"));
        assertNull(DateParser.parse("31 Feb 2019 10:00:00 GMT"));
        assertNull(DateParser.parse("2019-03-05 trailing"));
    }

    @Test
    public void blinkTimerRunsUntilStopped()
    {
        final int[] steps = { 0 };
        BlinkTimer timer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                steps[0]++;
            }
        });
        // The first step runs at the first idle, then one step runs per INTERVAL_MS: 1 + 3 = 4
        // steps.
        timer.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, steps[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.INTERVAL_MS));
        assertEquals(4, steps[0]);
        // After stop, no further steps run even as time advances.
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.INTERVAL_MS));
        assertEquals(4, steps[0]);
        // Two successive calls must give different codes.
        assertNotEquals(RequestCodes.next(), RequestCodes.next());
    }

    private static long utc(int year, int month, int day, int hour, int minute, int second)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        // clear() also zeroes the milliseconds, which would otherwise carry the current time's
        // milliseconds into the expected value.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return(calendar.getTimeInMillis());
    }
}
