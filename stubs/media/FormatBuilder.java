// Stand-in for media3's Format.Builder.
package media;

public final class FormatBuilder {
    public String sampleMimeType;
}
