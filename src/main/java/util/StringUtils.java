/*
 * Null or zero-length checks; a string of spaces is not empty.
 */
package util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
