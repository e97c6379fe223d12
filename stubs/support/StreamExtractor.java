// Stand-in for a media3 stream extractor.
package support;

public final class StreamExtractor implements app.firebase.database.CallUpdateTask {
}
