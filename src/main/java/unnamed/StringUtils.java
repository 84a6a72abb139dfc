package unnamed;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(CharSequence text) {
        return text.toString().isBlank();
    }

    public static boolean contains(CharSequence text, CharSequence other) {
        return text.toString().contains(other);
    }

    /** The part after the first delimiter, or the whole string when the delimiter is absent. */
    public static String substringAfter(String text, String delimiter) {
        int index = text.indexOf(delimiter);
        return index < 0 ? text : text.substring(index + delimiter.length());
    }

    /**
     * Index of the char from startIndex on, or -1. Bits of mask ask for defaults: 2 makes
     * startIndex 0, 4 makes ignoreCase false.
     */
    public static int indexOfChar(CharSequence text, char c, int startIndex, boolean ignoreCase, int mask) {
        if ((mask & 2) != 0) {
            startIndex = 0;
        }
        if ((mask & 4) != 0) {
            ignoreCase = false;
        }
        for (int i = Math.max(startIndex, 0); i < text.length(); i++) {
            char found = text.charAt(i);
            if (found == c || ignoreCase && Character.toLowerCase(found) == Character.toLowerCase(c)) {
                return i;
            }
        }
        return -1;
    }
}
