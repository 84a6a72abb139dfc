package unnamed;

/** A pair of two values, as pJ.F takes them: the key first, then its value. */
public final class FR {
    public final Object first;
    public final Object second;

    public FR(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
