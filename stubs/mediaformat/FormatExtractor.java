// Stand-in for a media3 format extractor.
package mediaformat;

public final class FormatExtractor implements app.firebase.database.CallUpdateTask {
}
