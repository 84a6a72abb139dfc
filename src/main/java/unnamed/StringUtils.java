/*
 * Text helpers that work on a CharSequence's string form.
 */
package unnamed;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(CharSequence text) {
        // True for an empty text or one made only of whitespace.
        return text.toString().isBlank();
    }

    public static boolean contains(CharSequence text, CharSequence other) {
        return text.toString().contains(other);
    }

    /** The part after the first delimiter, or the whole string when the delimiter is absent. */
    public static String substringAfter(String text, String delimiter) {
        int index = text.indexOf(delimiter);
        // For "a=b=c" and "=", index is 1 and the result is "b=c".
        return index < 0 ? text : text.substring(index + delimiter.length());
    }
}
