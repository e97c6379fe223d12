// Stand-in for Guava's Preconditions (also named c3.b_2 and C2.C_2 in the tree).
package base;

public final class Conditions {
    private Conditions() {
    }

    /** c3.b_2.g(boolean): IllegalArgumentException when false. */
    public static void requireArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /** c3.b_2.s(boolean): IllegalStateException when false. */
    public static void requireState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    /** C2.C_2.g(Object): NullPointerException for null. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /** C2.C_2.e(String, Object): IllegalArgumentException with errorMessage for a null or empty string. */
    public static String checkNotEmpty(String string, Object errorMessage) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return string;
    }
}
