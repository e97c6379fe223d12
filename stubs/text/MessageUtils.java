// Stand-in for Kotlin's string helpers (kotlin.text.StringsKt) under their short name.
package text;

import kotlin.text.StringsKt;

public final class MessageUtils {
    private MessageUtils() {
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    /** The first n characters of text (all of it when shorter), as StringsKt.take. */
    public static String truncate(int n, String text) {
        return StringsKt.take(text, n);
    }
}
