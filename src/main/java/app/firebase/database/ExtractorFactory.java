package app.firebase.database;

/** Supplies a fresh set of extractors for each media source. */
public interface ExtractorFactory {
    CallUpdateTask[] createExtractors();
}
