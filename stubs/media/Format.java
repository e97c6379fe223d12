// Stand-in for media3's Format.
package media;

public final class Format {
    public final String sampleMimeType;

    public Format(FormatBuilder builder) {
        this.sampleMimeType = builder.sampleMimeType;
    }
}
