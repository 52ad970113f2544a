/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README).
 */
package sk.quavania.library.utils;

public class UtilsString {

    /**
     * Appends a part to a comma-separated text: ("Hall", "Main 1") gives "Hall, Main 1".
     */
    public static String appendToString(String text, String part) {
        if (part == null || part.isEmpty()) {
            return text;
        }
        if (text == null || text.isEmpty()) {
            return part;
        }
        return text + ", " + part;
    }
}
