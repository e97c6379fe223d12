// Stand-in for media3's MimeTypes.normalizeMimeType.
package media;

public final class MimeTypes {
    private MimeTypes() {
    }

    public static String normalize(String mimeType) {
        // Null throws here and aliases stay unmapped; media3 returns null for null and maps known
        // aliases.
        return mimeType.toLowerCase(java.util.Locale.ROOT);
    }
}
