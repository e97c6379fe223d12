// Stand-in for media3's ParserException: malformed input.
package parsing;

import java.io.IOException;

/**
 * Carries no contentIsMalformed or dataType, which media3's ParserException has.
 */
public final class ParseFailureException extends IOException {
    private ParseFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public static ParseFailureException create(String message, Throwable cause) {
        return new ParseFailureException(message, cause);
    }
}
