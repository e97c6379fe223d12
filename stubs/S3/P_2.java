// Stand-in for the Kotlin-generated hashCode helper: adds a nullable string's hash to a running result.
package S3;

public final class P_2 {
    private P_2() {}

    /** (hash of value, 0 for null, + result) * multiplier. */
    public static int g(String value, int result, int multiplier) {
        return ((value == null ? 0 : value.hashCode()) + result) * multiplier;
    }
}
