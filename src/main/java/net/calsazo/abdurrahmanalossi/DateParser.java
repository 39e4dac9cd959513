/*
 * Turns a feed's date text into a Date. It normalises the text, then tries a fixed list of strict
 * formats in turn and keeps the first one that uses up every character.
 */
package net.calsazo.abdurrahmanalossi;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates found in feeds: RFC 822 ("Tue, 05 Mar 2019 14:30:00 GMT", with or without
 * the day name or the seconds, two- or four-digit years, named or numeric zones), ISO 8601
 * ("2019-03-05T14:30:00Z", "2019-03-05") and a bare year. A text without a zone is read in the
 * device's zone.
 */
public final class DateParser
{
    /**
     * Tried in this order; the first one that takes the whole text wins. "yy" also reads four
     * digit years as they are.
     */
    private static final String[] PATTERNS =
    {
        "d MMM yy HH:mm:ss z",
        "d MMM yy HH:mm z",
        "d MMM yy HH:mm:ss",
        "d MMM yy",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mmXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy"
    };

    private DateParser()
    {
    }

    /**
     * @return the date, or null when text is null or in none of the known forms.
     */
    public static Date parse(String text)
    {
        if (text == null)
            return(null);
        // The day name is dropped: feeds often give one that does not match the date.
        String value = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
        // "UT" is RFC 822's name for GMT, which Java does not know.
        value = value.replaceFirst(" UT$", " GMT");
        // Example: "Tue, 05 Mar 2019 14:30:00 GMT" has its day name dropped above and becomes "05
        // Mar 2019 14:30:00 GMT", which the first pattern takes whole.
        for (String pattern : PATTERNS)
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as day 32 instead of rolling them
            // into the next month.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // Requiring the index to reach the end rejects partial matches. "2019-03-05 10:00"
            // stops after the date under "yyyy-MM-dd" and after the year under "yyyy", so the
            // whole text gives null rather than a date without its time.
            if ((date != null) && (position.getIndex() == value.length()))
                return(date);
        }
        return(null);
    }
}
