package unnamed;

/** The unit value: the one answer of the callbacks given to Core.invokeAction. */
public final class Tb0 {
    public static final Tb0 a = new Tb0();

    private Tb0() {
    }
}
