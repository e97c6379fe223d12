// Stand-in for Guava's index checks (Preconditions.checkElementIndex / checkPositionIndexes).
package support;

public final class Indexes {
    private Indexes() {
    }

    public static int checkIndex(int index, int size) {
        if (index < 0 || index >= size) {
            // A negative size with an index of 0 or more still gives this
            // IndexOutOfBoundsException; Guava's checkElementIndex throws IllegalArgumentException
            // "negative size" instead.
            throw new IndexOutOfBoundsException(index < 0 ? badIndexMessage("index", index, size)
                    : String.format("index (%s) must be less than size (%s)", index, size));
        }
        return index;
    }

    public static void checkRange(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            String message;
            if (start < 0 || start > size) {
                message = badIndexMessage("start index", start, size);
            } else if (end < 0 || end > size) {
                message = badIndexMessage("end index", end, size);
            } else {
                message = String.format("end index (%s) must not be less than start index (%s)", end, start);
            }
            throw new IndexOutOfBoundsException(message);
        }
    }

    public static String badIndexMessage(String desc, int index, int size) {
        if (index < 0) {
            return String.format("%s (%s) must not be negative", desc, index);
        }
        if (size < 0) {
            throw new IllegalArgumentException("negative size: " + size);
        }
        return String.format("%s (%s) must not be greater than size (%s)", desc, index, size);
    }
}
