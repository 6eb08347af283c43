/*
 * Stand-in for the maker's utility package (utility.java.DateHelper), which no registry serves.
 * getDate tries the date forms the project writes and reads, in order, and returns null when
 * none fits.
 */
package utility.java;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    private static final String[] FORMATS = {
        "MM/dd/yyyy", "MM/dd/yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd", "yyyyMMddHHmmss", "yyyyMMddHHmmss.S", "yyyyMMdd", "HHmmss", "HHmmss.S",
        "MM-dd-yyyy hh:mm:ss", "EEE MMM dd HH:mm:ss zzz yyyy"
    };

    public static String[] getDateFormats() {
        return FORMATS.clone();
    }

    public static Date getDate(String value) {
        if (value == null)
            return null;
        String s = value.trim();
        for (String f : FORMATS) {
            SimpleDateFormat df = new SimpleDateFormat(f, Locale.US);
            df.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = df.parse(s, pos);
            if (d != null && pos.getIndex() == s.length())
                return d;
        }
        return null;
    }

    public static String format(Date date, String pattern) {
        if (date == null)
            return null;
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Formats with the format at the given index of getDateFormats(). */
    public static String format(Date date, int formatIndex) {
        return format(date, FORMATS[formatIndex]);
    }

    /** True when date lies within begin and end, both included. */
    public static boolean inRange(Date begin, Date date, Date end) {
        if (date == null)
            return false;
        return (begin == null || !date.before(begin)) && (end == null || !date.after(end));
    }
}
