/*
 * Stand-in for the maker's utility package (utility.java.StringUtil), which no registry serves.
 */
package utility.java;

public class StringUtil {

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /** Trims white space and the NUL padding of DICOM values; null stays null. */
    public static String trim(String s) {
        if (s == null)
            return null;
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) <= ' '))
            end--;
        int start = 0;
        while (start < end && s.charAt(start) <= ' ')
            start++;
        return s.substring(start, end);
    }
}
