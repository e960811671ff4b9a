// Stand-in for the cloud speech service and its client SDK, which no machine here reaches.
// Only the members that com.tornenia.algobox2.pa calls are here; see README.md.
package com.microsoft.cognitiveservices.speech.audio;

/**
 * The PCM format of the audio that a stream carries.
 */
public final class AudioStreamFormat {
    private AudioStreamFormat() { }

    /** The stand-in takes the audio as it comes, so the format is not kept. */
    public static AudioStreamFormat getWaveFormatPCM(long samplesPerSecond, short bitsPerSample, short channels) {
        return new AudioStreamFormat();
    }
}
