// Stand-in for media3's MidiExtractor.
package androidx.media3.decoder.midi;

public final class MidiExtractor implements app.firebase.database.CallUpdateTask {
}
