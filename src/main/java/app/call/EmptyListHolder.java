package app.call;

/** Holds the one shared empty list. */
public final class EmptyListHolder {
    public static final ArrayImmutableList EMPTY = new ArrayImmutableList(new Object[0], 0);

    private EmptyListHolder() {
    }
}
