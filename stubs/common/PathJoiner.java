// Stand-in for the registrars' failure helper: the exception for a value no branch handles.
package common;

public final class PathJoiner {
    public static IllegalStateException unexpected(Object value) {
        return new IllegalStateException("Unexpected value: " + value);
    }
}
