package app.call;

/** End of a registered chain. */
public final class Terminal {
    public final int value;

    public Terminal(int value) {
        this.value = value;
    }
}
