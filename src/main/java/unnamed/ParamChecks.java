/*
 * Null-check and equality helpers: checkParam throws a NullPointerException that names the
 * parameter, and areEqual treats two nulls as equal.
 */
package unnamed;

import java.util.Objects;

public final class ParamChecks {
    private ParamChecks() {
    }

    public static void checkParam(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
