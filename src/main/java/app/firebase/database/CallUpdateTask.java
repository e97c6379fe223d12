package app.firebase.database;

/** One media extractor, as handed out by {@link ExtractorFactory}. */
public interface CallUpdateTask {
}
