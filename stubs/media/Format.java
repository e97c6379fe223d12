// Stand-in for media3's Format.
package media;

public final class Format {
    public final String sampleMimeType;
    public final String codecs;

    public Format(FormatBuilder builder) {
        this.sampleMimeType = builder.sampleMimeType;
        this.codecs = builder.codecs;
    }
}
