// Stand-in for the cloud speech service and its client SDK, which no machine here reaches.
// Only the members that com.tornenia.algobox2.pa calls are here; see README.md.
package com.microsoft.cognitiveservices.speech.audio;

/**
 * Where a recognizer takes its audio from.
 */
public final class AudioConfig {
    private final AudioInputStream stream;

    private AudioConfig(AudioInputStream stream) {
        this.stream = stream;
    }

    public static AudioConfig fromStreamInput(AudioInputStream stream) {
        return new AudioConfig(stream);
    }

    public AudioInputStream stream() {
        return stream;
    }

    /**
     * Empty here; the SDK frees native resources.
     */
    public void close() { }
}
