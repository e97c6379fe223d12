// Stand-in for WebRTC's org.webrtc.audio.JavaAudioDeviceModule: only its sample callback types.
package org.webrtc.audio;

public final class JavaAudioDeviceModule {
  public static final class AudioSamples {
    private final int audioFormat, channelCount, sampleRate;
    private final byte[] data;

    public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
      this.audioFormat = audioFormat;
      this.channelCount = channelCount;
      this.sampleRate = sampleRate;
      this.data = data;
    }

    public int getAudioFormat() { return audioFormat; }
    public int getChannelCount() { return channelCount; }
    public int getSampleRate() { return sampleRate; }
    public byte[] getData() { return data; }
  }

  /** Microphone samples, as recorded. */
  public interface SamplesReadyCallback {
    void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
  }

  /** Remote (playback) samples, as played out. */
  public interface PlaybackSamplesReadyCallback {
    void onWebRtcAudioTrackSamplesReady(AudioSamples samples);
  }

  private JavaAudioDeviceModule() {}
}
