package app.call;

public abstract class CachedFlags {
    /**
     * Starts null until assigned. It is a plain static field with no locking.
     */
    public static Boolean cachedFlag;
}
