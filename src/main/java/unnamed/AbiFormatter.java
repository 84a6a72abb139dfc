/*
 * Appends an element's text to a builder; without a transform it uses String.valueOf, so a null
 * element appends "null".
 */
package unnamed;

import java.util.function.Function;

public final class AbiFormatter {
    private AbiFormatter() {
    }

    /** Appends the element, through the transform when one is given. */
    public static <T> void formatAbi(StringBuilder builder, T element, Function<? super T, ? extends CharSequence> transform) {
        builder.append(transform != null ? transform.apply(element) : String.valueOf(element));
    }
}
