// Stand-in for a media3 container extractor.
package container;

public final class ContainerExtractor implements app.firebase.database.CallUpdateTask {
}
